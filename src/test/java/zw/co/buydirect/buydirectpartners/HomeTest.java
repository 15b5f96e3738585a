/*
 * Checks the main screen: its tiles and version text, the rates fetched in the background, the
 * partner colour, the upgrade prompt, signing out, and leaving with a non-empty cart. Each test
 * starts ActMain through startMain, then waits on MyApplication state or on the latest dialog,
 * because the fetches and checks finish later.
 */
package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

	@Test
	public void homeShowsTheTilesAndVersionAndFetchesTheRates() throws Exception {
		ActMain main = startMain();

		assertTrue(shown(main) instanceof FrgHome);
		assertEquals("Version 1.0 (1)", ((TextView) main.findViewById(R.id.buildTv)).getText().toString());
		// Only the commission is waited on; once it reads 0.02, the other rates are read straight
		// away.
		waitFor(() -> Misc.getAGENT_COMMISSION() == 0.02f);
		assertEquals(0.24f, Misc.getINTEREST_RATE(), 0);
		assertEquals(3f, Misc.getMAXCREDITMULTIPLYER(), 0);
		assertEquals(0.03f, Misc.getINSURANCE_RATE(), 0);
		assertEquals("12,24,36", Misc.getTENURES());

		// Tapping the orders tile replaces the shown fragment with FrgOrders.
		main.findViewById(R.id.orders_layout).performClick();
		assertTrue(shown(main) instanceof FrgOrders);

		// As a pager hints a page that it has not attached yet.
		FrgHome page = new FrgHome();
		// These hints reach a fragment that was never attached, so handling them must not need its
		// activity or views.
		page.setMenuVisibility(true);
		page.setUserVisibleHint(true);
	}

	@Test
	public void thePartnerColourIsAppliedAndANewerServerVersionAsksForAnUpgrade() throws Exception {
		ActMain main = startMain();
		// The cast fails unless the toolbar background is a plain colour.
		assertEquals(0xFF1565C0, ((ColorDrawable) main.getWindow().getDecorView().findViewById(R.id.toolbar).getBackground()).getColor());
		// Gives the background version check time to run, so the test can show that no dialog
		// appears while the installed version is current.
		Thread.sleep(1000);
		waitFor(() -> true);
		assertNull(ShadowDialog.getLatestDialog());

		// With the installed versionCode set to 0, the server's version counts as newer. Starting
		// another screen runs the check again, and it then shows an AlertDialog.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 0;
		Robolectric.buildActivity(ActCheckoutMethod.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
		assertEquals("Please upgrade your app to the latest version via the Google Play Store",
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void signingOutBlanksTheSessionAndFiles() throws Exception {
		ActMain main = startMain();
		// One file in docsDir and one nested folder in prodPicsDir show that signing out clears
		// both trees but keeps the two top folders.
		File pic = new File(MyApplication.self.docsDir, "left.jpg");
		pic.createNewFile();
		File kept = new File(MyApplication.self.prodPicsDir, "kept/left.jpg");
		kept.getParentFile().mkdir();
		kept.createNewFile();
		main.findViewById(R.id.logout_layout).performClick();
		// Confirms the sign-out dialog.
		answer(DialogInterface.BUTTON_POSITIVE);

		// The prefs are overwritten with blank values rather than removed: loggedIn false, an
		// empty token and partnerId 0.
		assertFalse(MyApplication.prefs.getBoolean("loggedIn", true));
		assertEquals("", MyApplication.prefs.getString("token", null));
		assertEquals(0, MyApplication.prefs.getInt("partnerId", -1));
		assertFalse(pic.exists());
		assertFalse(kept.getParentFile().exists());
		assertTrue(MyApplication.self.prodPicsDir.isDirectory() && MyApplication.self.docsDir.isDirectory());
		assertEquals(ActLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void leavingWithAFullCartAsksFirst() throws Exception {
		ActMain main = startMain();
		MyApplication.self.cart.add(product(0), brand(0), "", "");
		// With an item in the cart, back asks for confirmation first; the screen finishes only
		// after the positive answer.
		main.onBackPressed();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(main.isFinishing());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
