/*
 * Shows the agent's orders in a ListView fed by a CursorLoader over Dataprovider.uri_orders. The
 * fragment registers with the shared syncer in onCreate and unregisters in onDestroy, so it keeps
 * receiving sync events while its view is torn down and rebuilt. A finished sync restarts loader
 * 0, onLoadFinished swaps the new cursor into the adapter and switches between the list and the
 * empty label. A tap re-reads that single row by _id and hands the Order to ActOrderItems.
 * MyAdapter renders each row, mapping numeric status codes to labels and reading the customer name
 * and phone from the order's payment_info JSON.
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
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;

/**
 * Lists the current agent's orders, newest first. The list reloads on EVT_END, and tapping a
 * row opens its items.
 */
public class FrgOrders extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, Syncer.IListener {
	/**
	 * The list and empty label are found in onCreateView; the adapter is created in
	 * onActivityCreated.
	 */
	private ListView listview;
	private TextView noitems;
	
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration in onCreate is paired with removeListener in onDestroy; events arriving
		// with no activity are ignored in onSyncEvent.
		MyApplication.self.syncer.addListener(this);
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frgorders, container, false);
        listview = (ListView) v.findViewById(android.R.id.list);
        noitems = (TextView)v.findViewById(android.R.id.empty);
        return v;
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Flags 0 turn off auto-requery and content-observer registration; fresh data arrives only
        // through the loader.
        adapter = new MyAdapter(getActivity(), null, 0);
        listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		// initLoader reuses an existing loader 0, for example after a configuration change;
		// restartLoader in onSyncEvent forces a new query.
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
        // id is the row's _id supplied by the CursorAdapter, so the query returns at most that one
        // order.
        Cursor cursor = res.query(Dataprovider.uri_orders, null,
                "_id=?", new String[]{String.valueOf(id)}, null);
        if (cursor == null)
            return;
        try {
            if (cursor.moveToNext()) {
				// Order columns start at index 0 of the full row.
				Order order = Order.loadFromCursor(cursor, 0);
            	Intent i = new Intent(act, ActOrderItems.class);
            	// The order travels as an extra, so Order has to be Serializable or Parcelable.
            	i.putExtra("order", order);
    			act.startActivity(i);
			}
        } finally {
            // Closing in finally releases the cursor even if loading the order or starting the
            // activity throws.
            cursor.close();
        }
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
		Activity activity = getActivity();
		// The selection is built from the current user's ids, so a user must be set when the
		// loader is created; for partnerId 3 and id 17 it reads "partner_id=3 AND agent_id=17".
		User user = MyApplication.self.user;
        cursorLoader = new CursorLoader(activity, Dataprovider.uri_orders,
                null, "partner_id=" +
				user.partnerId + " AND agent_id=" + user.id, null, "date desc");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes it.
        adapter.swapCursor(data);
		// With 0 rows the list is hidden and the empty label shown; with 1 or more it is the other
		// way round.
		listview.setVisibility(data.getCount()>0 ? View.VISIBLE : View.GONE);
		noitems.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor it handed out.
        adapter.swapCursor(null);
    }

	@Override
	public void onSyncEvent(final int event) {
		Activity act = getActivity();
		if (act == null)
			return;

		// Sync events may arrive off the main thread, and restartLoader has to run on it. Only
		// EVT_END triggers a reload.
		act.runOnUiThread(new Runnable() {
			public void run() {
				// A fragment detached meanwhile has no loaders to restart.
				if (event == EVT_END && isAdded())
					getLoaderManager().restartLoader(0, null, FrgOrders.this);
			}
		});
	}

    private static class MyAdapter extends CursorAdapter {
    	private LayoutInflater inflater;
    	
		public MyAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			// The inflater is obtained once and reused for every new row.
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
    	
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
	        // Views are created only when there is no recycled row; bindView fills both new and
	        // recycled ones.
	        View view = inflater.inflate(R.layout.itemorder, viewGroup, false);

	        ViewHolder holder = new ViewHolder();
	        holder.name = (TextView)view.findViewById(R.id.name);
	        holder.date = (TextView)view.findViewById(R.id.date);
	        holder.total = (TextView)view.findViewById(R.id.total);
			holder.sync_status = (TextView)view.findViewById(R.id.sync_status);
			holder.status = (TextView)view.findViewById(R.id.status);
			holder.phone = (TextView)view.findViewById(R.id.phone);

	        view.setTag(holder);
	        return view;
	    }

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	    	// Each bind builds a fresh Order from the cursor's current row, starting at column 0.
	    	Order order = Order.loadFromCursor(cursor, 0);

			ViewHolder holder = (ViewHolder)view.getTag();
			try {
				// getString throws when firstname or lastname is missing, and the fallback text is
				// shown instead.
				holder.name.setText(order.payment_info.getString("firstname") + " " + order.payment_info.getString("lastname"));
			} catch (JSONException e) {
				holder.name.setText("Name not provided");
			}

			holder.date.setText(Misc.date_formater_short.format(order.date));
	    	holder.total.setText(Misc.formatMoney(order.amount));
			// The status is turned into its decimal text before matching, so status 4 becomes "4"
			// and shows Paid; codes such as 17 or 20 reach the default branch.
			switch (String.valueOf(order.status)) {
				case "0": holder.status.setText("Pending");
					break;
				case "1": holder.status.setText("Cancelled");
					break;
				case "2": holder.status.setText("Created not paid");
					break;
				case "3": holder.status.setText("Awaiting redirect");
					break;
				case "4": holder.status.setText("Paid");
					break;
				case "5": holder.status.setText("Failed");
					break;
				case "6": holder.status.setText("Initiated");
					break;
				case "7": holder.status.setText("Shipped");
					break;
				case "8": holder.status.setText("Processing");
					break;
				case "9": holder.status.setText("Refunded");
					break;
				case "10": holder.status.setText("Denied");
					break;
				case "11": holder.status.setText("Pending subscriber validation");
					break;
				case "12": holder.status.setText("Created but not paid");
					break;
				case "13": holder.status.setText("Awaiting settlement of purchase");
					break;
				case "14": holder.status.setText("Awaiting confirmation");
					break;
				case "15": holder.status.setText("Pending HR approval");
					break;
				case "16": holder.status.setText("HR declined");
					break;
				case "50": holder.status.setText("Pending processing");
					break;
				case "99": holder.status.setText("Error");
					break;
				// A status not listed leaves no text from a recycled row.
				default: holder.status.setText("");
					break;
			}
			switch (String.valueOf(order.submitted)) {
				case "0": holder.sync_status.setText("Unsynced");
					break;
				case "1": holder.sync_status.setText("Synced");
					break;
			}

			try {
				// A missing phone clears the field so a recycled row does not keep the previous
				// number.
				holder.phone.setText(order.payment_info.getString("phone"));
			} catch (JSONException e) {
				holder.phone.setText("");
			}
	    }
	    
		/**
		 * Holds the views looked up once in newView so bindView can reuse them without further
		 * findViewById calls.
		 */
		private static class ViewHolder {
			public TextView name;
	        public TextView date;
	        public TextView total;
	        public TextView status;
			public TextView sync_status;
			public TextView phone;
	    }
	}
}
