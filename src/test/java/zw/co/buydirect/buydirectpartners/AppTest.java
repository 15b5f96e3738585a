package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import partnerapi.PartnerApi;

/**
 * Runs each test in the app as the manifest starts it, with the partner API stand-in answering on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startStub() throws Exception {
		// Once a JVM: the stand-in outlives the sandboxes that Robolectric makes.
		if (System.getProperty("stub.running") == null) {
			new PartnerApi(new File("stubs")).start(8443, System.getProperty("stub.keystore"), "changeit");
			System.setProperty("stub.running", "yes");
		}
		ActMain.stepCount = 0;
	}

	/** Idles the main looper until the condition holds, while background work goes on. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the dialog shown last, as a user does. */
	static void answer(int which) {
		((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in at the stand-in as the app does, keeping the session in prefs. */
	static User signIn(String email, String pass) throws Exception {
		JSONObject reply = Misc.callApi("https://api.shop.example:8443/api/v2/authenticate", "email=" + email + "&pass=" + pass);
		MyApplication.self.user = User.fromJson(reply.getJSONObject("user"));
		MyApplication.prefs.edit().putBoolean("loggedIn", true).commit();
		return MyApplication.self.user;
	}

	static User signIn() throws Exception {
		return signIn("agent@partner.example", "secret1");
	}

	static int count(android.net.Uri uri, String selection) {
		Cursor c = MyApplication.self.getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static Product product(int id) {
		Cursor c = MyApplication.self.getContentResolver().query(Dataprovider.uri_products_full, null, "products._id=" + id, null, null);
		c.moveToFirst();
		Product p = Product.loadFromCursor(c, 0);
		c.close();
		return p;
	}

	static Brand brand(int id) {
		Cursor c = MyApplication.self.getContentResolver().query(Dataprovider.uri_products_full, null, "products._id=" + id, null, null);
		c.moveToFirst();
		Brand b = Brand.loadFromCursor(c, Product.dbcolumns);
		c.close();
		return b;
	}

	/** Stores an unsent order of one item as the checkout does; pics are the eight picture paths. */
	static int insertOrder(String reference, String paymentType, String... pics) {
		ContentValues cv = new ContentValues();
		cv.put("partner_id", MyApplication.self.user.partnerId);
		cv.put("agent_id", MyApplication.self.user.id);
		cv.put("payment_type", paymentType);
		cv.put("payment_info", "{\"method\":\"" + paymentType + "\",\"firstname\":\"Jane\",\"lastname\":\"Doe\"}");
		cv.put("user", "{\"FirstName\":\"Jane\",\"LastName\":\"Doe\",\"Telephone\":\"0700000000\"}");
		cv.put("loan_application", "{}");
		cv.put("date", System.currentTimeMillis());
		cv.put("amount", 200.0);
		cv.put("submitted", 0);
		cv.put("status", 4);
		cv.put("reference", reference);
		String[] columns = {"pic_natid", "pic_wageslip", "pic_photo", "signature", "agent_signature", "witness_signature", "pic_residence", "pic_employer_confirmation"};
		for (int i = 0; i < pics.length; i++)
			cv.put(columns[i], pics[i]);
		int id = Integer.parseInt(MyApplication.self.getContentResolver().insert(Dataprovider.uri_orders, cv).getLastPathSegment());
		cv.clear();
		cv.put("order_id", id);
		cv.put("product_id", 103);
		cv.put("quantity", 1);
		cv.put("price", 200.0);
		cv.put("variety_id", "1");
		cv.put("partner_id", MyApplication.self.user.partnerId);
		MyApplication.self.getContentResolver().insert(Dataprovider.uri_order_items, cv);
		return id;
	}

	/** A picture file in docsDir, as the camera or the signature screen leaves one. */
	static String picture(String name) throws Exception {
		File file = new File(MyApplication.self.docsDir, name);
		java.nio.file.Files.copy(new File("stubs/pics/103.png").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return file.getAbsolutePath();
	}

	/** ActMain as a signed-in agent reaches it. */
	static ActMain startMain() throws Exception {
		signIn();
		ActMain main = org.robolectric.Robolectric.buildActivity(ActMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static android.support.v4.app.Fragment shown(ActMain main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragmentholder);
	}

	/** The sync as the sync screen runs it, waiting for its end; returns the events after its start. */
	static java.util.List<Integer> syncFromScreen(ActMain main) throws Exception {
		final java.util.List<Integer> events = java.util.Collections.synchronizedList(new java.util.ArrayList<Integer>());
		Syncer.IListener listener = new Syncer.IListener() {
			public void onSyncEvent(int what) {
				events.add(what);
			}
		};
		MyApplication.self.syncer.addListener(listener);
		main.gotoSync();
		shown(main).getView().findViewById(R.id.start_sync).performClick();
		waitFor(() -> events.contains(Syncer.IListener.EVT_END));
		MyApplication.self.syncer.removeListener(listener);
		return events;
	}
}
