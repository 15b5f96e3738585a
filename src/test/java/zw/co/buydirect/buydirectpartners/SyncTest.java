/*
 * Robolectric tests of syncing. Each test signs in through an AppTest helper (startMain or signIn)
 * and stores orders. It then either runs a sync from the main screen or calls the syncer directly.
 * Finally it checks the result in the rows behind the Dataprovider URIs, in the preferences, in
 * the picture directory and in the next activity started.
 */
package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SyncTest extends AppTest {

	/**
	 * Reads the submitted column of the order row whose _id matches. The row must exist: the
	 * result of moveToFirst is not checked, so a missing id makes getInt fail rather than return a
	 * default.
	 */
	private static int submitted(int orderId) {
		Cursor c = MyApplication.self.getContentResolver().query(Dataprovider.uri_orders, null, "_id=" + orderId, null, null);
		c.moveToFirst();
		int submitted = c.getInt(c.getColumnIndex("submitted"));
		c.close();
		return submitted;
	}

	@Test
	public void syncSendsOrdersAndFetchesTheCatalogueInPassesUntilNoneIsNewer() throws Exception {
		ActMain main = startMain();
		int cash = insertOrder("cash-ref", "cash");
		List<Integer> events = syncFromScreen(main);

		// The list is cut at the first 0, so events logged before it are ignored. From there the
		// exact sequence, repeats included, must match.
		assertEquals(Arrays.asList(0, 1, 2, 3, 3, 4, 5), events.subList(events.indexOf(0), events.size()));
		assertEquals("Sync done", ((TextView) shown(main).getView().findViewById(R.id.status)).getText().toString());
		assertEquals(1, submitted(cash));
		assertEquals(5, count(Dataprovider.uri_products, null));
		assertEquals(3, count(Dataprovider.uri_brands, "partner_id=7"));
		assertEquals(3, count(Dataprovider.uri_categorys, "partner_id=7"));
		// File.length() gives 0 for a file that does not exist as well as for an empty one, so
		// this catches both a missing and an empty picture.
		assertTrue(new File(MyApplication.self.prodPicsDir, "101").length() > 0);
		assertTrue(new File(MyApplication.self.prodPicsDir, "0").length() > 0);
		// Exactly one row: the sync must not add a second copy of an order that is already stored.
		assertEquals(1, count(Dataprovider.uri_orders, "reference='cash-ref'"));

		// The server kept the order: it comes back once the local copy is gone.
		MyApplication.self.getContentResolver().delete(Dataprovider.uri_orders, null, null);
		// The delete above had no selection, so every local order was removed. Any order found now
		// came from this sync.
		syncFromScreen(main);
		Cursor c = MyApplication.self.getContentResolver().query(Dataprovider.uri_orders, null, "reference='cash-ref'", null, null);
		assertTrue(c.moveToFirst());
		Order order = Order.loadFromCursor(c, 0);
		c.close();
		assertEquals(1, order.submitted);
		assertEquals("Jane Doe", order.payment_info.getString("firstname"));
		assertEquals(1, count(Dataprovider.uri_order_items, "order_id=" + order.id + " AND product_id=103"));
	}

	@Test
	public void aLoanOrderIsSentOnlyWithAllEightPictures() throws Exception {
		ActMain main = startMain();
		String[] pics = new String[8];
		for (int i = 0; i < 8; i++)
			pics[i] = picture("pic" + i + ".png");
		int whole = insertOrder("loan-whole", "loan", pics);
		// The whole order is inserted before slot 6 is cleared. The same array is then reused for
		// a second loan order with one of its eight pictures missing.
		pics[6] = null;
		int missing = insertOrder("loan-missing", "loan", pics);

		List<Integer> events = syncFromScreen(main);

		assertEquals(1, submitted(whole));
		assertEquals(0, submitted(missing));
		assertTrue(events.contains(Syncer.IListener.EVT_MISSING_FILES));
	}

	@Test
	public void aRefusedTokenSignsOut() throws Exception {
		ActMain main = startMain();
		int refused = insertOrder("refused", "cash");
		MyApplication.self.user.token = "unknown";
		syncFromScreen(main);
		assertEquals(0, submitted(refused));

		// The default true makes the check fail when the key was never written, not only when it
		// still reads true. The same holds for the null default on the next line.
		assertFalse(MyApplication.prefs.getBoolean("loggedIn", true));
		assertEquals("", MyApplication.prefs.getString("token", null));
		assertEquals(ActLogin.class.getName(), shadowOf(MyApplication.self).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void oldSubmittedOrdersAreListed() throws Exception {
		signIn();
		int old = insertOrder("old", "cash");
		int oldUnsent = insertOrder("old-unsent", "cash");
		int recent = insertOrder("recent", "cash");
		android.content.ContentValues cv = new android.content.ContentValues();
		// The L keeps the product in long: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, which is
		// above Integer.MAX_VALUE (2,147,483,647) and would wrap in int arithmetic.
		cv.put("date", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		cv.put("submitted", 1);
		MyApplication.self.getContentResolver().update(Dataprovider.uri_orders, cv, "_id=" + old, null);
		// Only the date is left in the values, so old-unsent gets the old date but keeps the
		// submitted value it was inserted with.
		cv.remove("submitted");
		MyApplication.self.getContentResolver().update(Dataprovider.uri_orders, cv, "_id=" + oldUnsent, null);
		// Only the submitted flag is left, so recent keeps its current date.
		cv.clear();
		cv.put("submitted", 1);
		MyApplication.self.getContentResolver().update(Dataprovider.uri_orders, cv, "_id=" + recent, null);

		// Only old is both submitted and dated 31 days back. old-unsent fails the first test and
		// recent fails the second.
		assertEquals(Arrays.asList(old), MyApplication.self.syncer.clearOldOrders());
	}
}
