/*
 * Drives the catalogue screens against the partner API that AppTest starts, after a sync has
 * filled the product tables and the rates in prefs. The tests check list filtering by credit,
 * cash, brand, category and search; the details screen's prices, credit options and cart adds; and
 * the cash loan's check against the credit available.
 */
package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CatalogueTest extends AppTest {

	private static ActMain synced() throws Exception {
		ActMain main = startMain();
		syncFromScreen(main);
		// Besides the sync's end event, the test waits until prefs hold a nonzero agent
		// commission, so the synced rates are stored before any screen prices products with them.
		waitFor(() -> Misc.getAGENT_COMMISSION() > 0);
		return main;
	}

	/** The list of the screen shown, once its loader has delivered. */
	private static AdapterView<?> list(ActMain main, int rows) throws Exception {
		AdapterView<?> list = (AdapterView<?>) shown(main).getView().findViewById(android.R.id.list);
		// Loaders deliver on their own, so the test waits for the exact row count; a count that
		// never arrives fails at the timeout.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static String title(AdapterView<?> list, int position) {
		// Each row is built anew with no recycled view, so reading a title does not need the list
		// to be laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void productsShowAllCreditOrCashOnes() throws Exception {
		ActMain main = synced();
		main.gotoHome();
		main.findViewById(R.id.products_layout).performClick();
		AdapterView<?> all = list(main, 5);
		assertEquals("Cash Loan", title(all, 0));
		CachedImageView pic = (CachedImageView) all.getAdapter().getView(1, null, all).findViewById(R.id.pic);
		// Pictures load in the background; the row's image becomes a BitmapDrawable only once its
		// file has been read.
		waitFor(() -> pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		assertEquals(5, MyApplication.productIDsList.size());

		main.findViewById(R.id.browse_credit).performClick();
		list(main, 4);
		main.findViewById(R.id.browse_cash).performClick();
		AdapterView<?> cash = list(main, 3);
		assertEquals("Fridge 300l", title(cash, 0));
	}

	@Test
	public void brandsAndCategoriesLeadToTheirProducts() throws Exception {
		ActMain main = synced();
		main.findViewById(R.id.browse_brands).performClick();
		AdapterView<?> brands = list(main, 3);
		assertEquals("Baobab Home", title(brands, 1));
		brands.performItemClick(null, 1, brands.getAdapter().getItemId(1));
		AdapterView<?> products = list(main, 2);
		assertEquals("Fridge 300l", title(products, 0));
		assertEquals("Baobab Home products", main.getSupportActionBar().getTitle());

		main.findViewById(R.id.browse_cats).performClick();
		AdapterView<?> categories = list(main, 3);
		assertEquals("Phones", title(categories, 1));
		categories.performItemClick(null, 1, categories.getAdapter().getItemId(1));
		assertEquals("Phone 5", title(list(main, 1), 0));
	}

	@Test
	public void searchMatchesTitleDescriptionAndBrand() throws Exception {
		ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class);
		signIn();
		ActMain main = controller.setup().get();
		syncFromScreen(main);
		// newIntent hands the search to the running ActMain; "dual sim" and "acme" appear in no
		// title, so they match only through description and brand.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fridge"));
		assertEquals("Fridge 300l", title(list(main, 1), 0));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dual sim"));
		assertEquals("Phone 5", title(list(main, 1), 0));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "acme"));
		assertEquals("Smart TV 43in", title(list(main, 1), 0));
	}

	/** The details screen that tapping the grid's row of that title opens. */
	private static ActProductDetails details(ActMain main, AdapterView<?> grid, String title) {
		int position = 0;
		while (!title(grid, position).equals(title))
			position++;
		grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
		// Robolectric records the started intent rather than starting the activity, so the details
		// screen is built from that intent here.
		Intent opened = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ActProductDetails.class, opened).setup().get();
	}

	private static String text(ActProductDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowPricesCreditOptionsAndAddToTheCart() throws Exception {
		ActMain main = synced();
		main.findViewById(R.id.browse_all).performClick();
		AdapterView<?> grid = list(main, 5);
		ActProductDetails tv = details(main, grid, "Smart TV 43in");

		assertEquals("Smart TV 43in", text(tv, R.id.title));
		assertEquals("Full HD & smart apps", text(tv, R.id.desc));
		assertEquals("$450.00", text(tv, R.id.price));
		assertEquals("$500.00", text(tv, R.id.old_price));
		assertEquals("Brand: Acme Electronics, warranty: 12 months", text(tv, R.id.brandAndWarranty));
		LinearLayout options = (LinearLayout) tv.findViewById(R.id.credit_options_container);
		assertEquals(3, options.getChildCount());
		assertEquals("$51.82", ((TextView) options.getChildAt(0).findViewById(R.id.amount)).getText().toString());
		assertEquals("36 months", ((TextView) options.getChildAt(2).findViewById(R.id.months)).getText().toString());
		tv.findViewById(R.id.cash_add_btn).performClick();
		// A second add of the same product raises the first item's quantity to 2 instead of adding
		// a new item.
		tv.findViewById(R.id.cash_add_btn).performClick();
		assertEquals(1, MyApplication.self.cart.items.size());
		assertEquals(2, MyApplication.self.cart.items.get(0).quantity);

		tv.findViewById(R.id.next).performClick();
		// Next moves through the products in place; options is the same container, now showing
		// Phone 5's options.
		tv.findViewById(R.id.next).performClick();
		assertEquals("Phone 5", text(tv, R.id.title));
		assertEquals("$20.73", ((TextView) options.getChildAt(0).findViewById(R.id.amount)).getText().toString());
		((Spinner) tv.findViewById(R.id.variety_spinner)).setSelection(1);
		tv.findViewById(R.id.cash_add_btn).performClick();
		// Spinner position 1 is the variety with id "2", titled "White".
		assertEquals("2", MyApplication.self.cart.items.get(1).variety_id);
		assertEquals("White", MyApplication.self.cart.items.get(1).variety_title);
		tv.onBackPressed();
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(tv).getResultCode());

		// This product's cash add button is GONE, so it cannot be put in the cart.
		ActProductDetails soldOut = details(main, grid, "Microwave 20l");
		assertEquals("Microwave 20l", text(soldOut, R.id.title));
		assertEquals(View.GONE, soldOut.findViewById(R.id.cash_add_btn).getVisibility());
	}

	@Test
	public void aCashLoanAmountIsCheckedAgainstTheCreditAvailable() throws Exception {
		ActMain main = synced();
		main.findViewById(R.id.browse_all).performClick();
		ActProductDetails cash = details(main, list(main, 5), "Cash Loan");
		assertEquals(View.VISIBLE, cash.findViewById(R.id.cash_amount_et).getVisibility());
		assertEquals(View.GONE, cash.findViewById(R.id.price).getVisibility());

		((TextView) cash.findViewById(R.id.cash_amount_et)).setText("250");
		cash.findViewById(R.id.cash_add_btn).performClick();
		// With no credit available saved yet, 250 is refused with a dialog and the cart stays
		// empty.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(MyApplication.self.cart.items.isEmpty());

		Misc.saveCreditAvailable(300);
		cash.findViewById(R.id.cash_add_btn).performClick();
		// After 300 is saved, the amount becomes the item's quantity and the cart total comes to
		// 250.
		assertEquals(250, MyApplication.self.cart.items.get(0).quantity);
		assertEquals(250.0, MyApplication.self.cart.getTotal(), 0.001);
	}

	@Test
	public void tagsAndEntitiesAreStrippedFromDescriptions() throws Exception {
		// Built with new rather than by Robolectric; only removeTags is called.
		ActProductDetails details = new ActProductDetails();
		assertEquals("Big\n•Fast-®", details.removeTags("<b>Big</b>&bull;&nbsp;Fast&nbsp;&reg;\r\n"));
		// Only one entity layer is decoded: "&amp;quot;" becomes "&quot;", not a quote.
		assertEquals("a &quot; b", details.removeTags("a &amp;quot; b"));
		// A lone '<' that starts no tag is kept as text.
		assertEquals("x < y", details.removeTags("x < y"));
	}
}
