/*
 * Lists the categories that belong to the current user's partner, loaded from
 * Dataprovider.uri_categorys through a CursorLoader filtered by partner_id and sorted by title.
 * Tapping a row reads that category by its _id and asks ActMain to open a product list filtered by
 * category_id. When a sync ends, the loader is restarted so the list re-queries. The loader
 * callbacks swap cursors into a CursorAdapter and switch between the list and the empty label.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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

public class FrgCategorys extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, Syncer.IListener {

	private ListView listview;
	private TextView noitems;
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.self.syncer.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.frgbrandorcat,container,false);
		listview=(ListView)view.findViewById(android.R.id.list);
		noitems=(TextView)view.findViewById(android.R.id.empty);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new MyAdapter(getActivity(),null,0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		// Started only after the adapter exists, because onLoadFinished swaps its cursor straight
		// into that adapter.
		getLoaderManager().initLoader(0,null,this);
	}

	@Override
	public void onStart() {
		super.onStart();
		MyApplication.self.syncer.addListener(this);
	}

	@Override
	public void onDestroy() {
		MyApplication.self.syncer.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final ContentResolver cr=getActivity().getContentResolver();
		Uri uri=Dataprovider.uri_categorys;
		// For a CursorAdapter the id passed in is the row's _id column, so this reloads exactly
		// the tapped category.
		Cursor cursor=cr.query(uri,null,"_id=?",new String[]{String.valueOf(id)},null);
		if(cursor!=null) {
			if(cursor.moveToNext()) {
				Category category = Category.loadFromCursor(cursor);
				Bundle args = new Bundle();
				// qsel and qselargs carry a selection and its arguments, so the products screen
				// shows only this category's products.
				args.putString("qsel", "category_id=?");
				args.putStringArray("qselargs", new String[]{String.valueOf(id)});
				((ActMain)getActivity()).gotoProductsGroup(String.format(getString(R.string.xProducts),category.title),"singlecategory", args);
			}
			// Closed whether or not a matching row was found.
			cursor.close();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The partner id is concatenated into the selection, so only that partner's categories
		// appear, ordered by the "title" column.
		return new CursorLoader(getActivity(),Dataprovider.uri_categorys,null,"partner_id="+MyApplication.self.user.partnerId,null,"title");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
		// Exactly one of the list and the empty label shows, depending on whether the query
		// returned any rows.
		listview.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
		noitems.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		adapter.swapCursor(null);
	}

	private static class ViewHolder {
		public TextView title;
	}

	private static class MyAdapter extends CursorAdapter {

		private LayoutInflater inflater;

		public MyAdapter(Context context, Cursor cursor, int flags) {
			super(context, cursor, flags);
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View vg=inflater.inflate(R.layout.itemcat,parent,false);
			ViewHolder holder=new ViewHolder();
			holder.title=(TextView)vg.findViewById(R.id.title);
			vg.setTag(holder);
			return vg;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Each row is rebuilt from the cursor's current position, and only its title is shown.
			Category category = Category.loadFromCursor(cursor);
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.title.setText(category.title);
		}
	}

	@Override
	public void onSyncEvent(final int event) {
		final Activity act=getActivity();
		if(act==null)
			return;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(event) {
					case EVT_END:
						// Runs on the UI thread and re-runs the query, so categories changed by
						// the sync appear; other events are ignored.
						getLoaderManager().restartLoader(0,null,FrgCategorys.this);
						break;
				}
			}
		});
	}

}
