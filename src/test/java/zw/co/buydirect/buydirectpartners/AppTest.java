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

	/** Runs a whole sync through the Syncer and waits for its end. */
	static void sync() throws Exception {
		final boolean[] ended = {false};
		Syncer.IListener listener = new Syncer.IListener() {
			public void onSyncEvent(int what) {
				if (what == EVT_END) ended[0] = true;
			}
		};
		MyApplication.self.syncer.addListener(listener);
		MyApplication.self.syncer.start();
		waitFor(() -> ended[0]);
		MyApplication.self.syncer.removeListener(listener);
	}

	static int insertOrder(ContentValues values) {
		return Integer.parseInt(MyApplication.self.getContentResolver().insert(Dataprovider.uri_orders, values).getLastPathSegment());
	}
}
