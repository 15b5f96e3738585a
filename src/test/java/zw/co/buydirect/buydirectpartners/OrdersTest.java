/*
 * Follows an order from the orders list to its items and then to a read-only product screen. One
 * order is inserted for a second agent, with an extra cash entry, and its list row is checked. The
 * intent each click starts is then used to build the next screen.
 */
package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrdersTest extends AppTest {

	/**
	 * Reads the text of a TextView inside a row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void ordersOpenTheirItemsAndReadOnlyDetails() throws Exception {
		// The second agent, whose orders no other test sends.
		signIn("second@partner.example", "secret2");
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		syncFromScreen(main);
		int id = insertOrder("one", "cash");
		// A cash entry beside the phone: product 0, its amount as quantity.
		ContentValues cash = new ContentValues();
		cash.put("order_id", id);
		cash.put("product_id", 0);
		// Quantity 250 at a price of 1.0 is what makes the cash row show $250.00.
		cash.put("quantity", 250);
		cash.put("price", 1.0);
		cash.put("partner_id", MyApplication.self.user.partnerId);
		MyApplication.self.getContentResolver().insert(Dataprovider.uri_order_items, cash);
		main.gotoHome();
		main.findViewById(R.id.orders_layout).performClick();
		ListView orders = (ListView) shown(main).getView().findViewById(android.R.id.list);
		// The list loads in the background, so the test waits for its single row.
		waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
		View row = orders.getAdapter().getView(0, null, orders);
		assertEquals("Jane Doe", text(row, R.id.name));
		assertEquals("Paid", text(row, R.id.status));
		assertEquals("Unsynced", text(row, R.id.sync_status));
		assertEquals("$200.00", text(row, R.id.total));

		orders.performItemClick(null, 0, orders.getAdapter().getItemId(0));
		Intent opened = shadowOf(main).getNextStartedActivity();
		ActOrderItems items = Robolectric.buildActivity(ActOrderItems.class, opened).setup().get();
		ListView list = (ListView) items.findViewById(android.R.id.list);
		// The phone and the cash entry come back in no fixed order, so the phone's index is found
		// by title and the cash row is the other index.
		waitFor(() -> list.getAdapter().getCount() == 2);
		int phone = "Phone 5".equals(text(list.getAdapter().getView(0, null, list), R.id.title)) ? 0 : 1;
		View item = list.getAdapter().getView(phone, null, list);
		assertEquals("Phone 5", text(item, R.id.title));
		assertEquals("Savanna Mobile", text(item, R.id.brand));
		assertEquals("1 x", text(item, R.id.qty));
		View cashRow = list.getAdapter().getView(1 - phone, null, list);
		// The cash row hides its quantity and shows the amount as its price.
		assertEquals(View.GONE, cashRow.findViewById(R.id.qty).getVisibility());
		assertEquals("$250.00", text(cashRow, R.id.price));
		// When the cash row is passed in as a reused view for the phone row, the quantity must
		// show again, so each bind has to set visibility both ways.
		assertEquals(View.VISIBLE, list.getAdapter().getView(phone, cashRow, list).findViewById(R.id.qty).getVisibility());

		list.performItemClick(null, phone, list.getAdapter().getItemId(phone));
		Intent details = shadowOf(items).getNextStartedActivity();
		// Items opened from a saved order carry canadd false, and the product screen then offers
		// no done action.
		assertFalse(details.getBooleanExtra("canadd", true));
		ActProductDetails product = Robolectric.buildActivity(ActProductDetails.class, details).setup().get();
		assertEquals("Phone 5", ((TextView) product.findViewById(R.id.title)).getText().toString());
		assertNull(shadowOf(product).getOptionsMenu().findItem(R.id.action_done));
	}
}
