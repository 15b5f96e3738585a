/*
 * Shows products in a grid through a CursorLoader over Dataprovider.uri_products_full, sorted by
 * title and optionally filtered by a selection and arguments taken from the fragment's arguments.
 * Each finished load rebuilds MyApplication.productIDsList, pairing every product id with its grid
 * position, then rewinds the cursor and hands it to the adapter. A tap re-reads the joined product
 * and brand row and starts ActProductDetails for a result through the activity. Like the orders
 * list, the fragment listens to the shared syncer from onCreate to onDestroy and reloads when a
 * sync ends; on resume it sets the step counter and may mark the step cleared.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class FrgProducts extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, Syncer.IListener {
	private GridView listview;
	private TextView noitems;
	
	private MyAdapter adapter;
    /**
     * Both stay null when no arguments are given, and the loader then uses no selection and
     * returns every product.
     */
    private String qsel;
	private String[] qselargs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.self.syncer.addListener(this);
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frgproducts, container, false);
        listview = (GridView) v.findViewById(android.R.id.list);
        noitems = (TextView)v.findViewById(android.R.id.empty);
        return v;
    }

	@Override
	public void onResume() {
		super.onResume();
		// The next step is cleared only when the cart holds at least one item and the host is an
		// ActMain.
		if (MyApplication.self.cart.items != null && MyApplication.self.cart.items.size() > 0) {
			if (getActivity() != null && getActivity() instanceof ActMain) {
				((ActMain)getActivity()).setClearedForNextStep();
			}
		}

		// Products are step 2, while FrgHome resets the counter to 0.
		ActMain.stepCount = 2;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
				
		// The selection must be read before initLoader below, because onCreateLoader uses these
		// fields.
		Bundle args = getArguments();
		if (args != null) {
			qsel = args.getString("qsel");
			qselargs = args.getStringArray("qselargs");
		}
        adapter = new MyAdapter(getActivity(), null, 0);
        listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
	public void onDestroy() {
    	MyApplication.self.syncer.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        Activity act = getActivity();
    	ContentResolver res = act.getContentResolver();

        Cursor cursor = res.query(Dataprovider.uri_products_full, null,
                Dataprovider.names[Dataprovider.TABLE_PRODUCTS] + "._id=?", new String[]{String.valueOf(id)}, null);
        if (cursor == null)
            return;
        try {
            if (cursor.moveToNext()) {
				Product product = Product.loadFromCursor(cursor, 0);
				// Brand columns follow the product's, so they start at offset Product.dbcolumns;
				// if a product has 10 columns, the brand starts at index 10.
				Brand brand = Brand.loadFromCursor(cursor, Product.dbcolumns);
            	Intent intent = new Intent(act, ActProductDetails.class);
            	intent.putExtra("product", product);
            	intent.putExtra("brand", brand);
				intent.putExtra("canadd", true);
				intent.putExtra("product_price", product.price);
				intent.putExtra("discount_price", product.discountPrice);
				// The grid position matches the position stored for this product in
				// productIDsList.
				intent.putExtra("position", position);
				intent.putExtra("nav_footer", true);
    			// Started from the activity, so ID_PRODUCTDETAILS is delivered to the activity's
    			// onActivityResult, not to this fragment.
    			act.startActivityForResult(intent, ActMain.ID_PRODUCTDETAILS);
			}
        } finally {
            cursor.close();
        }
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
		Activity activity = getActivity();

		cursorLoader = new CursorLoader(activity, Dataprovider.uri_products_full,
				null, qsel, qselargs, "title");
		return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	int i = 0;
		try {
			// A new list is made on every load, so entries from an earlier filter do not remain.
			MyApplication.productIDsList = new ArrayList<>();
			// Reading starts from the cursor's current position; the rewind below puts a cursor
			// that is delivered again back before its first row.
			while (data.moveToNext()) {
				Product product = Product.loadFromCursor(data, 0);
				ProductID productID = new ProductID();
				productID.id = product.id;
				// Positions follow cursor order, so the third product by title gets position 2.
				productID.position = i;
				MyApplication.productIDsList.add(productID);
				i++;
			}
		} finally {
			// The loader owns the cursor and the adapter still uses it; only rewind it.
        	data.moveToPosition(-1);
		}

		// The adapter gets the rewound cursor; swapCursor leaves closing it to the loader.
		adapter.swapCursor(data);
		listview.setVisibility(data.getCount()>0 ? View.VISIBLE : View.GONE);
		noitems.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

	@Override
	public void onSyncEvent(final int event) {
		Activity act = getActivity();
		if (act == null)
			return;

		act.runOnUiThread(new Runnable() {
			public void run() {
				// Only EVT_END reloads; other sync events are ignored.
				if (event == EVT_END)
					getLoaderManager().restartLoader(0, null, FrgProducts.this);
			}
		});
	}
	
    private static class MyAdapter extends CursorAdapter {
    	private LayoutInflater inflater;
		private int prodthumbpic;
    	
		public MyAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// The thumbnail size is read once in pixels and applied to every new cell.
			this.prodthumbpic = context.getResources().getDimensionPixelSize(R.dimen.prodthumbpic);
		}
    	
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
	        View view = inflater.inflate(R.layout.itemproduct, viewGroup, false);

	        ViewHolder holder = new ViewHolder();
	        holder.pic = (CachedImageView)view.findViewById(R.id.pic);
			// The same value is used as maximum width and height, so thumbnails are bounded by a
			// square.
			holder.pic.setMax(prodthumbpic, prodthumbpic);
			// nophoto is shown while no cached image is available.
			holder.pic.setDefaultImage(R.drawable.nophoto);
	        holder.title = (TextView)view.findViewById(R.id.title);
	        holder.brand = (TextView)view.findViewById(R.id.brand);
	        holder.price = (TextView)view.findViewById(R.id.price);

	        view.setTag(holder);
	        return view;
	    }

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	    	Product product = Product.loadFromCursor(cursor, 0);
			// The same column offsets as in onItemClick apply here.
			Brand brand = Brand.loadFromCursor(cursor, Product.dbcolumns);

	    	ViewHolder holder = (ViewHolder)view.getTag();
	    	holder.title.setText(product.title);
	    	holder.price.setText(Misc.formatMoney(product.getDisplayPrice()));
			holder.brand.setText(brand.title);
			// The image is loaded from the absolute path of the product's picture file.
			holder.pic.setCachedImage(product.getPicFile().getAbsolutePath());
	    }
	    
		private static class ViewHolder {
			public CachedImageView pic;
	        public TextView title;
	        public TextView price;
	        public TextView brand;
	    }
	}
}
