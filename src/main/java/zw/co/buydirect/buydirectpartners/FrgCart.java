/*
 * Shows the shared cart in MyApplication.self.cart as a list whose rows have plus and minus
 * buttons, and opens product details when a row is tapped. The fragment registers with the cart
 * and the syncer in onCreate and unregisters in onDestroy. A cart change or the end of a sync
 * refreshes the adapter, and that refresh also switches between the list and the empty-cart label.
 * The adapter keeps no copy of the cart: every count, row and click reads cart.items by position.
 * When the fragment resumes with a non-empty cart, it tells ActMain that the next step may
 * proceed.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class FrgCart extends Fragment implements Cart.IListener, AdapterView.OnItemClickListener, Syncer.IListener {

	private ListView listview;
	private TextView noitems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.self.cart.addListener(this);
		MyApplication.self.syncer.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.frgcart,container,false);
		listview=(ListView)view.findViewById(android.R.id.list);
		// Keeps the plus and minus buttons in each row from taking focus, so that taps on the rest
		// of the row still reach onItemClick.
		listview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		noitems=(TextView)view.findViewById(android.R.id.empty);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter constructor calls getActivity() for its inflater and thumbnail size, so it
		// can only be built once the activity is attached, which is the case here.
		listview.setAdapter(new MyAdapter(this));
		listview.setOnItemClickListener(this);
		// Must come after setAdapter, because onCartChanged casts and refreshes the list's
		// adapter; this first call also sets which of the list or the empty label shows.
		onCartChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		//if we have items in cart. We remove the lock for next screen
		if(MyApplication.self.cart.items != null && MyApplication.self.cart.items.size() > 0){
			if(getActivity() != null && getActivity() instanceof ActMain){
				((ActMain) getActivity()).setClearedForNextStep();
			}
		}
		// Records this screen as step 3 in ActMain's static stepCount each time it becomes
		// visible.
		ActMain.stepCount = 3;
	}

	@Override
	public void onDestroy() {
		MyApplication.self.cart.removeListener(this);
		MyApplication.self.syncer.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Activity act=getActivity();
		// The list position is used directly as an index into cart.items, which matches because
		// getCount returns that list's size.
		final Cart.Item item = MyApplication.self.cart.items.get(position);
		Intent intent=new Intent(act,ActProductDetails.class);
		intent.putExtra("product",item.product);
		intent.putExtra("brand",item.brand);
		intent.putExtra("canadd",true);
		intent.putExtra("product_price",item.product.price);
		intent.putExtra("discount_price",item.product.discountPrice);
		intent.putExtra("nav_footer",false);
		act.startActivity(intent);
	}

	@Override
	public void onCartChanged() {
		MyAdapter adapter=(MyAdapter)listview.getAdapter();
		// The adapter's overridden notifyDataSetChanged also shows or hides the list and the empty
		// label.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSyncEvent(final int event) {
		final Activity act=getActivity();
		// Sync events can arrive after the fragment has detached; with no activity there is
		// nothing to post to, so the event is dropped.
		if(act==null)
			return;
		// The refresh touches views, so it is posted to the UI thread. Only EVT_END triggers a
		// redraw; other events are ignored.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(event) {
					case EVT_END:
						MyAdapter adapter=(MyAdapter)listview.getAdapter();
						adapter.notifyDataSetChanged();
						break;
				}
			}
		});
	}

	private static class ViewHolder {
		public CachedImageView pic;
		public TextView title;
		public TextView brand;
		public ImageButton minus;
		public TextView qty;
		public ImageButton plus;
		public TextView total;
		/**
		 * Rewritten on every bind, so a recycled row's buttons act on the position that row
		 * currently shows and not on the one it was created for.
		 */
		public int pos;
	}

	private class MyAdapter extends BaseAdapter implements ListAdapter, View.OnClickListener {

		private LayoutInflater inflater;
		private int orderitemthumbpic;

		public MyAdapter(FrgCart frg) {
			Activity act=frg.getActivity();
			inflater=(LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			orderitemthumbpic=act.getResources().getDimensionPixelSize(R.dimen.orderitemthumbpic);
		}

		@Override
		public void notifyDataSetChanged() {
			// Exactly one of the list and the empty label is visible: the list when the cart has
			// items, the label when it has none.
			listview.setVisibility(MyApplication.self.cart.items.size() > 0 ? View.VISIBLE : View.GONE);
			noitems.setVisibility(MyApplication.self.cart.items.size() == 0 ? View.VISIBLE : View.GONE);
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return MyApplication.self.cart.items.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up through cart.items, never through the adapter, so getItem and
			// getItemId carry no data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;
			ViewHolder holder;
			if (convertView != null) {
				vg = (ViewGroup) convertView;
				// A recycled row already holds its ViewHolder and button listeners, so only the
				// data binding below runs again.
				holder=(ViewHolder)vg.getTag();
			}
			else {
				vg=(ViewGroup)inflater.inflate(R.layout.itemcartitem,parent,false);
				holder=new ViewHolder();
				vg.setTag(holder);
				holder.pic=(CachedImageView)vg.findViewById(R.id.pic);
				holder.pic.setMax(orderitemthumbpic,orderitemthumbpic);
				holder.pic.setDefaultImage(R.drawable.ic_launcher);
				holder.title=(TextView)vg.findViewById(R.id.title);
				holder.brand=(TextView)vg.findViewById(R.id.brand);
				holder.minus=(ImageButton)vg.findViewById(R.id.minus);
				holder.minus.setFocusable(false);
				holder.minus.setFocusableInTouchMode(false);
				holder.minus.setClickable(true);
				holder.qty=(TextView)vg.findViewById(R.id.qty);
				holder.plus=(ImageButton)vg.findViewById(R.id.plus);
				holder.plus.setFocusable(false);
				holder.plus.setFocusableInTouchMode(false);
				holder.plus.setClickable(true);
				holder.total=(TextView)vg.findViewById(R.id.total);
				holder.minus.setOnClickListener(this);
				// Each button's tag points back to its row, and the row's tag is its holder;
				// onClick follows this chain to find the cart position.
				holder.minus.setTag(vg);
				holder.plus.setOnClickListener(this);
				holder.plus.setTag(vg);
			}
			holder.pos=position;
			Cart.Item item=MyApplication.self.cart.items.get(position);
			holder.title.setText(item.product.title);
			holder.brand.setText(item.brand.title);
			holder.qty.setText(String.valueOf(item.quantity));
			holder.total.setText(Misc.formatMoney(item.getTotal()));
			holder.pic.setCachedImage(item.product.getPicFile().getAbsolutePath());
			// The minus button shows a delete icon when the next press will remove the line, that
			// is at quantity 1, or when the product id is 0.
			holder.minus.setImageResource(item.quantity > 1 && item.product.id!=0 ? R.drawable.qty_minus : R.drawable.qty_delete);
			// Lines whose product id is 0 hide the quantity controls entirely.
			if(MyApplication.self.cart.items.get(position).product.id == 0){
				vg.findViewById(R.id.quantity_manipulator).setVisibility(View.GONE);
			} else {
				vg.findViewById(R.id.quantity_manipulator).setVisibility(View.VISIBLE);
			}
			return vg;
		}

		@Override
		public void onClick(View v) {
			// Follows button to row to holder to find which cart line was pressed.
			final ViewGroup vg=(ViewGroup)v.getTag();
			ViewHolder holder=(ViewHolder)vg.getTag();
			Cart.Item item=MyApplication.self.cart.items.get(holder.pos);
			switch(v.getId()) {
				case R.id.plus:
					item.quantity++;
					break;
				case R.id.minus:
					item.quantity--;
					break;
			}
			// A line that reaches quantity 0 is removed from items and productsList at the same
			// index, which keeps the two lists aligned. For example, minus on a line of quantity 1
			// gives 0, the line is dropped, and the rows after it move up one place.
			if(item.quantity == 0){
				MyApplication.self.cart.items.remove(holder.pos);
				MyApplication.self.cart.productsList.remove(holder.pos);
			} else if(item.product.id == 0){
				MyApplication.self.cart.items.remove(holder.pos);
				MyApplication.self.cart.productsList.remove(holder.pos);
			}
			// Listeners include this fragment, whose onCartChanged redraws the list with the new
			// quantities and totals.
			MyApplication.self.cart.notifyListeners();
		}
	}

}
