/*
 * Tests sign-in on ActLogin. Covered cases: the first start storing the cash loan product and its
 * icon, a good sign-in opening ActMain and saving the session, and a refused sign-in showing the
 * server's message. Also covered are an empty field being flagged and a user JSON without a token
 * being rejected. typeIn builds a fresh login screen and fills in both fields.
 */
package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

	@Test
	public void theAppStartsWithTheCashLoanProductStored() throws Exception {
		ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();

		assertTrue(login.getApplication() instanceof MyApplication);
		// On start the app stores product 0, titled Cash Loan, and copies the bundled icon into
		// prodPicsDir under the name 0; the test waits for both.
		waitFor(() -> count(Dataprovider.uri_products, "_id=0") == 1);
		assertEquals("Cash Loan", product(0).title);
		byte[] icon = java.nio.file.Files.readAllBytes(new File("src/main/assets/data/cash_icon.png").toPath());
		waitFor(() -> Arrays.equals(icon, java.nio.file.Files.readAllBytes(new File(MyApplication.self.prodPicsDir, "0").toPath())));
	}

	private static ActLogin typeIn(String email, String password) {
		ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
		((TextView) login.findViewById(R.id.email)).setText(email);
		((TextView) login.findViewById(R.id.password)).setText(password);
		return login;
	}

	@Test
	public void signingInOpensTheMainScreen() throws Exception {
		ActLogin login = typeIn("agent@partner.example", "secret1");
		login.findViewById(R.id.login).performClick();

		// Sign-in finishes in the background, so the test peeks without consuming until ActMain
		// starts, and only then takes the intent.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(ActMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The saved session holds loggedIn, the last email, partner 7 and a 36-character token.
		assertTrue(MyApplication.prefs.getBoolean("loggedIn", false));
		assertEquals("agent@partner.example", MyApplication.prefs.getString("last_user_to_log_in", ""));
		assertEquals(7, MyApplication.self.user.partnerId);
		assertEquals(36, MyApplication.self.user.token.length());

		// The saved session goes straight on, with the last email filled in.
		ActLogin again = Robolectric.buildActivity(ActLogin.class).setup().get();
		// A new login screen starts ActMain at once from the saved prefs, and User.fromPrefs gives
		// back the same token.
		assertEquals(ActMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MyApplication.self.user.token, User.fromPrefs().token);
		assertEquals("agent@partner.example", ((TextView) again.findViewById(R.id.email)).getText().toString());
	}

	@Test
	public void aRefusalShowsTheServersMessageAndAnEmptyFieldIsFlagged() throws Exception {
		ActLogin login = typeIn("agent@partner.example", "wrong");
		// The keyboard's done action on the password field submits the form just as the button
		// does.
		login.onEditorAction((TextView) login.findViewById(R.id.password), EditorInfo.IME_ACTION_DONE, null);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		// A refusal leaves no user and no saved session.
		assertNull(MyApplication.self.user);
		assertFalse(MyApplication.prefs.getBoolean("loggedIn", false));

		ActLogin empty = typeIn("", "secret1");
		empty.findViewById(R.id.login).performClick();
		// Only the empty email is flagged; the password field has no error, and no screen starts.
		assertNotNull(((TextView) empty.findViewById(R.id.email)).getError());
		assertNull(((TextView) empty.findViewById(R.id.password)).getError());
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	@Test
	public void aUserObjectWithoutItsTokenIsRefused() throws Exception {
		// A user object without its token yields null.
		assertNull(User.fromJson(new org.json.JSONObject("{\"id\":3,\"partnerId\":7}")));
	}
}
