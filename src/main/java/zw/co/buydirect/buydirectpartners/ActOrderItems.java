/*
 * Lists the items of the order passed in the "order" intent extra, with the order total shown
 * above a list that a CursorLoader fills from the joined order-item query. MyAdapter reads the
 * order item, its product and its brand from consecutive column ranges of one cursor row. Tapping
 * a row runs the same joined query for that item on the UI thread and opens the product details
 * screen in read-only mode, with the price stored on the order item. A row whose product id is 0
 * shows a cash amount and no quantity.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class ActOrderItems extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private ListView listview;
	private Order order;
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order must be present, because its amount sets the total and its id selects the rows
		// for the loader.
		order = getIntent().getParcelableExtra("order");

		setContentView(R.layout.actorderitems);

		// set UI
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.OrderItems);

		((TextView) findViewById(R.id.total))
				.setText(Misc.formatMoney(order.amount));

		listview = (ListView) findViewById(android.R.id.list);
		adapter = new MyAdapter(ActOrderItems.this, null, 0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(ActOrderItems.this);

		// init loader
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns RESULT_OK with no data and closes the screen.
			setResult(RESULT_OK, null);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id is the row _id that CursorAdapter reports, so this selects the single order item
		// that was tapped.
		Cursor c = getContentResolver().query(
				Dataprovider.uri_order_items_full,
				null,
				Dataprovider.names[Dataprovider.TABLE_ORDER_ITEMS] + "._id=?",
				new String[] { String.valueOf(id) }, null);
		if (c != null) {
			if (c.moveToNext()) {
				OrderItem orderitem = OrderItem.loadFromCursor(c, 0);
				// The joined row holds order item columns first, then product, then brand; for
				// example, if OrderItem.dbcolumns were 5 and Product.dbcolumns were 10, the
				// product would start at column 5 and the brand at column 15.
				Product product = Product.loadFromCursor(c,
						OrderItem.dbcolumns);
				Brand brand = Brand.loadFromCursor(c, OrderItem.dbcolumns
						+ Product.dbcolumns);
				Intent intent = new Intent(ActOrderItems.this,
						ActProductDetails.class);
				intent.putExtra("product", product);
				intent.putExtra("brand", brand);
				// canadd false keeps the add-to-cart menu out, and nav_footer false hides Previous
				// and Next; no "position" is passed.
				intent.putExtra("canadd", false);
				// The price recorded on the order item is shown, not the product's current price.
				intent.putExtra("product_price", orderitem.price);
				intent.putExtra("discount_price", product.discountPrice);
				intent.putExtra("nav_footer",  false);
				startActivity(intent);
			}
			c.close();
		}
	}

	/* Cursor Loader stuff */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loads only the rows whose order_id matches this order, sorted by product title.
		return new CursorLoader(ActOrderItems.this,
				Dataprovider.uri_order_items_full, null,
				Dataprovider.names[Dataprovider.TABLE_ORDER_ITEMS] + ".order_id=?",
				new String[] { String.valueOf(order.id) },
				Dataprovider.names[Dataprovider.TABLE_PRODUCTS] + ".title");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor hands the old cursor back without closing it; the loader closes the cursors
		// it owns.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/************** private classes *********************************/
	private static class MyAdapter extends CursorAdapter {

		private LayoutInflater inflater;
		/**
		 * The thumbnail size in pixels is read once here and used as both maximum dimensions in
		 * newView.
		 */
		private int orderitemthumbpic;

		public MyAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Resources r = context.getResources();
			orderitemthumbpic = r.getDimensionPixelSize(R.dimen.orderitemthumbpic);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// newView runs only for new rows; the ViewHolder stored in the tag lets bindView reuse
			// the views without findViewById.
			View v = inflater.inflate(R.layout.itemorderitem, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.pic = (CachedImageView) v.findViewById(R.id.pic);
			holder.pic.setMax(orderitemthumbpic, orderitemthumbpic);
			holder.pic.setDefaultImage(R.drawable.ic_launcher);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.brand = (TextView) v.findViewById(R.id.brand);
			holder.qty = (TextView) v.findViewById(R.id.qty);
			holder.price = (TextView) v.findViewById(R.id.price);
			v.setTag(holder);
			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			OrderItem orderitem = OrderItem.loadFromCursor(c, 0);
			Product product = Product.loadFromCursor(c, OrderItem.dbcolumns);
			Brand brand = Brand.loadFromCursor(c, OrderItem.dbcolumns
					+ Product.dbcolumns);

			ViewHolder holder = (ViewHolder) v.getTag();
			holder.title.setText(product.title);
			holder.brand.setText(brand.title);
			holder.qty.setText(String.valueOf(orderitem.quantity) + " x");
			holder.price.setText(Misc.formatMoney(orderitem.price));
			holder.pic.setCachedImage(product.getPicFile().getAbsolutePath());
			// Product id 0 marks a cash entry whose quantity field holds the amount: for a
			// quantity of 250, the price column shows formatMoney(250) and the "x" quantity is
			// hidden.
			if(product.id == 0){
				holder.qty.setVisibility(View.GONE);
				holder.price.setText(Misc.formatMoney(orderitem.quantity));
			} else {
				holder.qty.setVisibility(View.VISIBLE);
			}
		}

		private static class ViewHolder {
			public CachedImageView pic;
			public TextView title;
			public TextView brand;
			public TextView qty;
			public TextView price;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyApplication.self.checkForCrashes();
	}
}
