/*
 * Shows the brands of the signed-in partner in a list backed by a CursorLoader over
 * Dataprovider.uri_brands. The loader starts once the list and adapter exist, and onSyncEvent
 * restarts it after a sync. A tap reads the tapped brand back by _id and opens the products screen
 * filtered to that brand_id. The syncer listener is added in onCreate and removed in onDestroy.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the current partner's brands by title and reloads when the syncer reports EVT_END.
 */
public class FrgBrands extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, Syncer.IListener {
	
	private ListView listview;
	private MyAdapter adapter;
	private TextView noitems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sync events can arrive while no view or activity exists, which is why onSyncEvent checks
		// getActivity first.
		MyApplication.self.syncer.addListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frgbrandorcat, container, false);
		
		listview = (ListView) view.findViewById(android.R.id.list);
		noitems = (TextView) view.findViewById(android.R.id.empty);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter starts without a cursor; onLoadFinished supplies one. This happens here
		// because listview only exists after onCreateView.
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id passed in is the row's _id taken by CursorAdapter, so this query returns at most
		// one brand, used only for its title.
		Cursor cursor = getActivity().getContentResolver().query(Dataprovider.uri_brands, null, "_id=?", new String[]{String.valueOf(id)}, null);
		
		if (cursor != null) {
			if (cursor.moveToNext()) {
				Brand b = Brand.loadFromCursor(cursor, 0);
				
				Bundle bundle = new Bundle();
				// The selection and its arguments travel under "qsel" and "qselargs", together
				// with the "singlebrand" tag, for gotoProductsGroup to use.
				bundle.putString("qsel", "brand_id=?");
				bundle.putStringArray("qselargs", new String[]{String.valueOf(id)});
				
				((ActMain) getActivity()).gotoProductsGroup(String.format(getString(R.string.xProducts), b.title), "singlebrand", bundle);
			}
			cursor.close();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The partner id is read when the loader is created, so a restartLoader call picks up the
		// current user's id. Rows are sorted by title.
		CursorLoader loader = new CursorLoader(getActivity(), Dataprovider.uri_brands, null, "partner_id=" + MyApplication.self.user.partnerId, null, "title");
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
		// The list and the empty-text view are toggled together so exactly one of them is visible.
		listview.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
		noitems.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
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
			
			@Override
			public void run() {
				// Only EVT_END restarts the loader; other events are ignored. The restart runs on
				// the UI thread because of runOnUiThread.
				if (event == EVT_END)
					getLoaderManager().restartLoader(0, null, FrgBrands.this);
			}
		});
	}
	
	private static class MyAdapter extends CursorAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context, Cursor cursor, int flags) {
			super(context, cursor, flags);
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.itembrand, parent, false);
			
			ViewHolder vh = new ViewHolder();
			vh.title = (TextView) view.findViewById(R.id.title);
			
			view.setTag(vh);
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Builds the Brand from the cursor's current row the same way onItemClick does.
			Brand b = Brand.loadFromCursor(cursor, 0);
			
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.title.setText(b.title);
		}
		
		/**
		 * Holds the title view found in newView so bindView can set the text without another
		 * findViewById.
		 */
		private static class ViewHolder {
			public TextView title;
		}
	}
}
