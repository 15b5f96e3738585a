/*
 * Shows the order-complete screen and, on first creation only, stores the checkout as a local
 * order through the content resolver. SaveTask reads the JSON strings and picture extras from the
 * launching Intent and inserts one orders row. It then adds one order_items row per cart line,
 * linked by the new order id, and clears the cart. The home button stays disabled until that save
 * finishes, except on recreation, and both it and the up arrow restart ActMain as a fresh task.
 * Back reports the completed flag, which starts true.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.security.SecureRandom;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActCheckoutComplete extends BaseActivity
{
	/**
	 * Starts true for a fresh screen and is restored on recreation; onBackPressed turns it into
	 * the result code.
	 */
	private boolean completed;
	Button homeBtn;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actcheckoutcomplete);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_white_24dp);
		actionBar.setTitle(R.string.OrderComplete);

		// A recreated screen was saved already; saving again would store the order twice.
		if (savedInstanceState == null)
			new SaveTask(this).execute();

		if (savedInstanceState != null)
			completed = savedInstanceState.getBoolean("completed");
		else
			completed = true;
		homeBtn=(Button) findViewById( R.id.home_button);
		// Disabled while the first save runs and enabled by onPostExecute; a recreated screen
		// starts no save, so it is enabled at once.
		homeBtn.setEnabled(savedInstanceState != null);
		homeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) {
				gotoMain();
			}
		});
	}

	private void gotoMain()
	{
		Intent intent = new Intent(this, ActMain.class);
		// CLEAR_TASK with NEW_TASK drops the whole checkout back stack, so back from ActMain
		// cannot return to these screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("completed", completed);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				gotoMain();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onBackPressed()
	{
		setResult(completed ? RESULT_OK : RESULT_CANCELED, null);
		super.onBackPressed();
	}

	@Override public void onResume()
	{
		super.onResume();
		MyApplication.self.checkForCrashes();
	}


	/**
	 * The constructor reads the Intent on the UI thread, doInBackground does the inserts off it,
	 * and onPostExecute runs back on the UI thread to close the dialog, clear the cart and enable
	 * the home button.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog progressdlg;
		private JSONObject payment_info;
		private JSONObject user;
		private JSONObject loan_application;
		private String payment_type;
		private String pic_photo;
		private String pic_signature;
		private String pic_agent_signature;
		private String pic_witness_signature;
		private String pic_natid;
		private String pic_wageslip;
		private String pic_residence;
		private String pic_employer_confirmation;
		private Activity context;

		public SaveTask(Activity context)
		{
			this.context = context;
			try
			{
				// A parse failure at any of the three replaces payment_info with an empty object
				// and leaves any later field unset.
				payment_info = new JSONObject(context.getIntent().getStringExtra("payment_info"));
				user = new JSONObject(context.getIntent().getStringExtra("user"));
				loan_application = new JSONObject(context.getIntent().getStringExtra("loan_application"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				payment_info = new JSONObject();
			}
			// Picture extras the caller did not send, as the cash and card form sends none, come
			// back null.
			pic_natid = context.getIntent().getStringExtra("pic_natid");
			pic_wageslip = context.getIntent().getStringExtra("pic_wageslip");
			pic_photo = context.getIntent().getStringExtra("pic_photo");
			pic_signature = context.getIntent().getStringExtra("pic_signature");
			pic_agent_signature = context.getIntent().getStringExtra("pic_agent_signature");
			pic_witness_signature = context.getIntent().getStringExtra("pic_witness_signature");
			pic_residence = context.getIntent().getStringExtra("pic_residence");
			pic_employer_confirmation = context.getIntent().getStringExtra("pic_employer_confirmation");
			payment_type = context.getIntent().getStringExtra("payment_type");
			progressdlg = Misc.MyProgressDialog(ActCheckoutComplete.this);

			Log.d("BWS", "Witness: " + pic_witness_signature);
		}

		@Override protected Boolean doInBackground(Void... params)
		{
			long date = new Date().getTime() + 7200000;//2 hours forward
			Cart cart = MyApplication.self.cart;

			ContentResolver resolver = context.getContentResolver();
			ContentValues cv = new ContentValues();

			// The order row holds buyer, payment and picture data plus the cart total, marked as
			// not yet submitted.
			cv.put("partner_id", MyApplication.self.user.partnerId);
			cv.put("payment_type", payment_type);
			cv.put("user", user.toString());
			cv.put("loan_application", loan_application.toString());
			cv.put("date", date);
			cv.put("amount", cart.getTotal());
			cv.put("payment_info", payment_info.toString());
			cv.put("pic_natid", pic_natid);
			cv.put("pic_wageslip", pic_wageslip);
			cv.put("pic_photo", pic_photo);
			cv.put("pic_employer_confirmation", pic_employer_confirmation);
			cv.put("signature", pic_signature);
			cv.put("agent_signature", pic_agent_signature);
			cv.put("witness_signature", pic_witness_signature);
			cv.put("pic_residence", pic_residence);
			cv.put("agent_id", MyApplication.self.user.id);
			cv.put("submitted", 0);
			try
			{
				// Loan orders get status 0 and any other method gets 4; if payment_info has no
				// method key, the exception leaves status out.
				cv.put("status", payment_info.getString("method").equals("loan") ? 0 : 4);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// 32 random bytes give a 64-character hex reference, because %02x writes each byte as
			// two digits: -1 becomes ff and 10 becomes 0a.
			byte[] token = new byte[32];
			new SecureRandom().nextBytes(token);
			String reference = "";
			for (int i = 0; i < token.length; i++)
				reference += String.format("%02x", token[i]);
			cv.put("reference", reference);


			Log.d("BWS", "-DB-");
			Log.d("BWS", cv.toString());
			// The new row's id is parsed from the last path segment of the returned Uri and links
			// every item row below.
			int order_id = Integer.valueOf(resolver.insert(Dataprovider.uri_orders, cv).getLastPathSegment());

			for (Cart.Item item : cart.items)
			{
				// The same ContentValues is reused, so it is cleared first to keep order columns
				// out of each item row.
				cv.clear();
				cv.put("order_id", order_id);
				cv.put("product_id", item.product.id);
				cv.put("quantity", item.quantity);
				cv.put("price", item.product.getDisplayPrice());
				cv.put("variety_id", item.variety_id);
				cv.put("partner_id", MyApplication.self.user.partnerId);
				resolver.insert(Dataprovider.uri_order_items, cv);
			}
			return true;
		}

		@Override protected void onPostExecute(Boolean ok)
		{
			try
			{
				// Any exception from closing the dialog is only logged, so the cart is still
				// cleared and the button still enabled.
				progressdlg.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (ok)
				MyApplication.self.cart.clear();
			homeBtn.setEnabled(true);
		}
	}

}
