/*
 * Shows one product's details: title, description with HTML removed, price with an optional
 * struck-through old price, an optional variety spinner built from a JSON list, brand and warranty
 * text, a picture, and computed monthly credit repayments. A product with id 0 switches the layout
 * to cash entry, where the typed amount becomes the cart quantity at unit price 1.0. When
 * nav_footer is set, Previous and Next walk the shared MyApplication.productIDsList with
 * wrap-around, query the product and brand again, and call reload, which repeats most of the setup
 * in onCreate for the new product. The added flag survives recreation and decides whether Back
 * returns RESULT_OK or RESULT_CANCELED.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zw.co.buydirect.buydirectpartners.model.Finance;

public class ActProductDetails extends BaseActivity{

	private Product product;
	private Brand brand;
	/**
	 * Decides in onCreateOptionsMenu whether the add-to-cart menu is inflated.
	 */
	private boolean canadd;
	private boolean added;
	Spinner variety_spinner;
	ArrayAdapter<Variety> spinnerAdapter;
	TextView variety_type_textview;
	/**
	 * Starts from the intent extras; loadPrevious and loadNext overwrite these with the prices in
	 * the newly loaded product record.
	 */
	private double product_price;
	private double discount_product_price;
	
	TextView credit_options_label_textview;

	private boolean showNav_footer;
	/**
	 * Index into MyApplication.productIDsList; getInt gives 0 when no "position" extra was passed.
	 */
	int current_item_position;
	int current_product_id;

	/**
	 * Set by adaptForCashloan and read by addToCart to pick the cash or the regular path.
	 */
	boolean isCash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actproductdetails);

		Bundle extras = getIntent().getExtras();
		product = extras.getParcelable("product");
		brand = extras.getParcelable("brand");
		canadd = extras.getBoolean("canadd");
		showNav_footer = extras.getBoolean("nav_footer");
		product_price = extras.getDouble("product_price");
		discount_product_price = extras.getDouble("discount_price");
		current_item_position = extras.getInt("position");
		current_product_id = product.id;

		// Must run before the price block: for a regular product it makes old_price visible, and
		// the block below then hides it again when there is no discount.
		adaptForCashloan();

		((TextView) findViewById(R.id.title)).setText(product.title);
		((TextView) findViewById(R.id.desc)).setText(removeTags(product.description));
		
		// The discount test reads product.discountPrice, but the prices shown are the two values
		// from the extras.
		if (product.discountPrice == 0) {
			((TextView) findViewById(R.id.price))
					.setText(Misc.formatMoney(product_price));
			findViewById(R.id.old_price).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.price))
					.setText(Misc.formatMoney(discount_product_price));
			TextView oldprice = ((TextView) findViewById(R.id.old_price));
			oldprice.setText(Misc.formatMoney(product_price));
			oldprice.setPaintFlags(oldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		variety_type_textview=(TextView) findViewById(R.id.variety_type_name);
		variety_spinner=(Spinner)findViewById(R.id.variety_spinner);
	
		// An empty string hides the variety views. Otherwise, a list such as
		// [{"id":3,"title":"Red"}] gives one spinner entry with id "3" and title "Red".
		if(product.varietylist.isEmpty()){
			
			variety_type_textview.setVisibility(View.GONE);
			variety_spinner.setVisibility(View.GONE);
		}else{
		try {
			JSONArray varietyJsonArray= new JSONArray(product.varietylist);
			if(varietyJsonArray.length()==0){
				
				variety_type_textview.setVisibility(View.GONE);
				variety_spinner.setVisibility(View.GONE);
				
				
			}else{
			variety_type_textview.setText(product.varietylabel);
			spinnerAdapter = new ArrayAdapter<Variety>(ActProductDetails.this,
					android.R.layout.simple_spinner_item, android.R.id.text1);
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			variety_spinner.setAdapter(spinnerAdapter);
			for(int i=0;i<varietyJsonArray.length();i++){
				JSONObject jsonObject= varietyJsonArray.optJSONObject(i);
				Variety variety= new Variety();
				// getString and getInt throw JSONException on a missing key; the empty catch then
				// stops the loop and keeps the entries added so far.
				variety.title=jsonObject.getString("title");
				variety.id=jsonObject.getInt("id") + "";
				spinnerAdapter.add(variety);
				
			}
			spinnerAdapter.notifyDataSetChanged();
		}} catch (JSONException e) {
			
		}
		}
		
		loadCreditOptions();
		
		// A null brand title falls back to the format string that has only the warranty.
		if(brand.title == null)
			((TextView) findViewById(R.id.brandAndWarranty)).setText(String.format(Locale.getDefault(), getString(R.string.Warranty), product.warranty));
		else
			((TextView) findViewById(R.id.brandAndWarranty)).setText(String.format(Locale.getDefault(), getString(R.string.BrandAndWarranty), brand.title, product.warranty));

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.ProductDetails);

		if (savedInstanceState != null) {
			// Restores added so that a rotated screen still reports an earlier add on Back.
			added = savedInstanceState.getBoolean("added");
		} else {
			added = false;
		}

		final int s = getResources().getDimensionPixelSize(R.dimen.proddetailspic);
		final CachedImageView pic = (CachedImageView) findViewById(R.id.pic);
		pic.setMax(s, s);
		pic.setDefaultImage(R.drawable.nophoto);
		pic.setCachedImage(product.getPicFile().getAbsolutePath());

		if (showNav_footer) {
			findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadPrevious();
				}
			});

			findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadNext();
				}
			});
		} else {
			findViewById(R.id.previous).setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.GONE);
		}

	}
/**
 * Decodes a fixed set of HTML entities, then removes tags, so "<b>Hi</b> &amp; bye" becomes "Hi &
 * bye". Each replacement runs over the whole string in the order written.
 */
public String removeTags(String word){
		
		word=word.replaceAll("\r", "");
		word=word.replaceAll("\n", "");
		word=word.replaceAll("\t", "");
		word=word.replaceAll("&#39;", "'");
		word=word.replaceAll("&quot;", "\"");
		// Must run before the separate "&bull;" and "&nbsp;" replacements, so that the pair
		// becomes one bullet line.
		word=word.replaceAll("&bull;&nbsp;", "\n•");
		word=word.replaceAll("&reg;", "®");
		// Decoding is a single pass: "&amp;quot;" ends as the literal "&quot;", because "&quot;"
		// was already handled.
		word=word.replaceAll("&amp;", "&");
		// A non-breaking space becomes a dash, not a space.
		word=word.replaceAll("&nbsp;", "-");
		word=word.replaceAll("&ordm;", "º");
		word=word.replaceAll("&rsquo;", "'");
		word=word.replaceAll("&trade;", "™");
		word=word.replaceAll("&ndash;", "–");
		word=word.replaceAll("&rdquo;", "”");
		word=word.replaceAll("&bull;", "\n•");
		

		
		// Each pass cuts from the first "<" through the next ">"; for "a<b>c<d", the first pass
		// gives "ac<d", and the second finds no ">" and stops, leaving "ac<d".
		int iL = 0;
		int iG = 0;
		int iBlock = 0;
		while (iBlock != -1) {
			iL = word.indexOf("<");
			iG = word.indexOf(">", iL);	
			
			if (iL != -1 && iG != -1) {
				String st1 = word.substring(0, iL);
				String st2 = word.substring(iG + 1, word.length());
				word = st1 + st2;
			} 
			// stop when no complete tag is left
			iBlock = (iG == -1) ? -1 : iL;
		}
		
		return word;
	}

	/**
	 * Steps back one place and wraps from the first entry to the last; with 5 entries, position 0
	 * becomes 4. productIDsList must not be empty.
	 */
	public void loadPrevious() {
		if (current_item_position == 0)
			current_item_position = MyApplication.productIDsList.size() - 1;
		else
			current_item_position--;
		current_product_id = MyApplication.productIDsList.get(current_item_position).id;

		
		// The joined product row holds product columns from index 0 and brand columns from
		// Product.dbcolumns.
		Cursor c = getContentResolver().query(Dataprovider.uri_products_full, null,
				Dataprovider.names[Dataprovider.TABLE_PRODUCTS] + "._id=?",
				new String[] { String.valueOf(current_product_id) }, null);

		if (c != null) {
			if (c.moveToNext()) {
				Product product = Product.loadFromCursor(c, 0);
				Brand brand = Brand.loadFromCursor(c, Product.dbcolumns);

				// Prices now come from the database record, not from the extras that opened the
				// screen.
				product_price = product.price;
				discount_product_price = product.discountPrice;
				this.product = product;
				this.brand = brand;
				reload();
			}
			c.close();
		}
	}

	/**
	 * Steps forward and wraps from the last entry to the first; with 5 entries, position 4 becomes
	 * 0.
	 */
	public void loadNext() {
		if (current_item_position == MyApplication.productIDsList.size() - 1)
			current_item_position = 0;
		else
			current_item_position++;
		current_product_id = MyApplication.productIDsList.get(current_item_position).id;

		Cursor c = getContentResolver().query(Dataprovider.uri_products_full, null,
				Dataprovider.names[Dataprovider.TABLE_PRODUCTS] + "._id=?",
				new String[] { String.valueOf(current_product_id) }, null);

		if (c != null) {
			if (c.moveToNext()) {
				Product product = Product.loadFromCursor(c, 0);
				Brand brand = Brand.loadFromCursor(c, Product.dbcolumns);

				product_price = product.price;
				discount_product_price = product.discountPrice;
				this.product = product;
				this.brand = brand;
				reload();
			}
			c.close();
		}
	}

	/**
	 * Product id 0 marks a cash entry. Both branches set the visibility of every toggled view, so
	 * reload can switch either way. cash_add_btn is made visible before checkAvailability runs, so
	 * a sold-out product shown earlier does not leave the button hidden. Each call replaces the
	 * click listener.
	 */
	private void adaptForCashloan() {
		if (product.id == 0) {
			findViewById(R.id.old_price).setVisibility(View.GONE);
			findViewById(R.id.brandAndWarranty).setVisibility(View.GONE);
			findViewById(R.id.scroll_section).setVisibility(View.GONE);
			findViewById(R.id.price).setVisibility(View.GONE);
			findViewById(R.id.cash_amount_et).setVisibility(View.VISIBLE);
			findViewById(R.id.cash_add_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.cash_label).setVisibility(View.VISIBLE);
			findViewById(R.id.cash_layout).setVisibility(View.VISIBLE);
			isCash = true;
			checkAvailability(product.soldout);
		} else {
			findViewById(R.id.old_price).setVisibility(View.VISIBLE);
			findViewById(R.id.brandAndWarranty).setVisibility(View.VISIBLE);
			findViewById(R.id.scroll_section).setVisibility(View.VISIBLE);
			findViewById(R.id.price).setVisibility(View.VISIBLE);
			findViewById(R.id.cash_amount_et).setVisibility(View.GONE);
			findViewById(R.id.cash_add_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.cash_label).setVisibility(View.GONE);
			findViewById(R.id.cash_layout).setVisibility(View.GONE);
			isCash = false;
			checkAvailability(product.soldout);
			
		}
		findViewById(R.id.cash_add_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aView) {
				ActProductDetails.this.addToCart();
			}
		});
	}

	/**
	 * Repeats the setup in onCreate for the current product, with three differences: the variety
	 * views are shown again, the default image is ic_launcher instead of nophoto, and the
	 * navigation listeners and action bar are left as they are.
	 */
	public void reload() {
		adaptForCashloan();

		((TextView) findViewById(R.id.title)).setText(product.title);
		((TextView) findViewById(R.id.desc)).setText(removeTags(product.description));
		
		if (product.discountPrice == 0) {
			((TextView) findViewById(R.id.price))
					.setText(Misc.formatMoney(product_price));
			findViewById(R.id.old_price).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.price))
					.setText(Misc.formatMoney(discount_product_price));
			TextView oldprice = ((TextView) findViewById(R.id.old_price)); 
			oldprice.setText(Misc.formatMoney(product_price));
			oldprice.setPaintFlags(oldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		variety_type_textview=(TextView) findViewById(R.id.variety_type_name);
		variety_spinner=(Spinner)findViewById(R.id.variety_spinner);
		if(product.varietylist.isEmpty()){
			
			variety_type_textview.setVisibility(View.GONE);
			variety_spinner.setVisibility(View.GONE);
		}else{
		try {
			JSONArray varietyJsonArray= new JSONArray(product.varietylist);
			if(varietyJsonArray.length()==0){
				
				variety_type_textview.setVisibility(View.GONE);
				variety_spinner.setVisibility(View.GONE);
				
				
			}else{
			// A product shown before may have hidden these.
			variety_type_textview.setVisibility(View.VISIBLE);
			variety_spinner.setVisibility(View.VISIBLE);
			variety_type_textview.setText(product.varietylabel);
			spinnerAdapter = new ArrayAdapter<Variety>(ActProductDetails.this,
					android.R.layout.simple_spinner_item, android.R.id.text1);
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			variety_spinner.setAdapter(spinnerAdapter);
			for(int i=0;i<varietyJsonArray.length();i++){
				JSONObject jsonObject= varietyJsonArray.optJSONObject(i);
				Variety variety= new Variety();
				variety.title=jsonObject.getString("title");
				variety.id=jsonObject.getInt("id") + "";
				spinnerAdapter.add(variety);
				
			}
			spinnerAdapter.notifyDataSetChanged();
		}} catch (JSONException e) {
			
		}
		}
		
		
		if(brand.title == null)
			((TextView) findViewById(R.id.brandAndWarranty)).setText(String.format(Locale.getDefault(), getString(R.string.Warranty), product.warranty));
		else
			((TextView) findViewById(R.id.brandAndWarranty)).setText(String.format(Locale.getDefault(), getString(R.string.BrandAndWarranty), brand.title, product.warranty));

		final int s = getResources().getDimensionPixelSize(R.dimen.proddetailspic);
		final CachedImageView pic = (CachedImageView) findViewById(R.id.pic);
		pic.setMax(s, s);
		pic.setDefaultImage(R.drawable.ic_launcher);
		pic.setCachedImage(product.getPicFile().getAbsolutePath());
		loadCreditOptions();
	}

	private void loadCreditOptions() {
		//credit options
		credit_options_label_textview=(TextView) findViewById(R.id.credit_options_label);
		LinearLayout credit_options_container_layout=(LinearLayout)findViewById(R.id.credit_options_container);
		// Previous/Next shows another product in this screen: start from an empty list.
		credit_options_container_layout.removeAllViews();
		credit_options_label_textview.setVisibility(View.VISIBLE);
		// Only these four exact spellings show credit options; any other value, such as "BOTH",
		// hides the label and leaves the cleared container empty.
		if(product.availableon.equals("both") || product.availableon.equals("Both") ||
				product.availableon.equals("Credit") || product.availableon.equals("credit")){
			//load credit options
			
		
		//calc the credit options for a particular product
		float INTEREST_RATE= Misc.getINTEREST_RATE();
		float insurance_rate  = Misc.getINSURANCE_RATE();
		float admin_fee  = Misc.getADMINISTRATION_FEE();
		float APPLICATION_FEE    = Misc.getAPPLICATION_FEE();
		
		String tenures = Misc.getTENURES();
		// A setting such as "6,12,24" gives three rows. Each piece must parse as an integer, or
		// parseInt throws.
		String[] tenureMonths = tenures.split(",") ;
			
			int number_of_credit_options= tenureMonths.length;
			
			
				for(int i=0;i<number_of_credit_options;i++){
					
					
					int tenure= Integer.parseInt(tenureMonths[i]);
					LinearLayout row_credit_option = (LinearLayout)getLayoutInflater().inflate(R.layout.row_credit_option, null);
					
					
					//get the credit options per product
					TextView amount_textView=(TextView) row_credit_option.findViewById(R.id.amount);
					TextView months_tv=(TextView) row_credit_option.findViewById(R.id.months);
					
					// Formats in US currency, so 45.5 prints as "$45.50" whatever the device
					// locale.
					NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
					float insurance = (float) product.price * insurance_rate;
					float admin = (float) product.price * admin_fee;
					// The principal is the product's regular price plus the application fee,
					// insurance and admin fee. With price 100, insurance rate 0.02, admin fee 0.01
					// and application fee 5, pmt is applied to 108 at the yearly rate divided by
					// 12. Math.abs removes any sign pmt returns, and the two factors together
					// multiply by about 1.04374.
					double amount_to_deduct= Finance.pmt(INTEREST_RATE/12, tenure,
							(float) product.price + APPLICATION_FEE + insurance + admin);
					amount_to_deduct= Math.abs(amount_to_deduct);
					// apply the fixed markup factors
					double monthly_repayment = amount_to_deduct * 1.01389 * 1.029444;
					amount_textView.setText(numberFormat.format(monthly_repayment));
					months_tv.setText(tenure +" months");
					
					//add new view
					credit_options_container_layout.addView(row_credit_option);
					
				}
				

		}else{credit_options_label_textview.setVisibility(View.GONE);}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps added across recreation; onCreate reads it back.
		outState.putBoolean("added", added);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar menu holds nothing of its own unless canadd is true.
		if (canadd)
			getMenuInflater().inflate(R.menu.menuaddtocart, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Only hides the add button; adaptForCashloan makes it visible again before each check.
	 */
	private void checkAvailability(int soldout) {
		if (soldout == 1)
			findViewById(R.id.cash_add_btn).setVisibility(View.GONE);
	}

	/**
	 * Both paths add to MyApplication.self.cart. The cash path checks the entered amount, and the
	 * regular path takes the selected variety if the spinner is showing.
	 */
	private void addToCart() {
		int quantity;
		if (isCash) {

			EditText e = (EditText) findViewById(R.id.cash_amount_et);
			// An empty field shows "Required"; text that parseInt rejects shows "Invalid amount".
			// Both cases return without adding.
			if (e.length() == 0) {
				e.setError("Required");
				return;
			} else {
				try {
					quantity = Integer.parseInt(e.getText().toString());
				} catch (Exception exception) {
					e.setError("Invalid amount");
					return;
				}
			}
			// Rejects amounts above the credit available and shows an alert instead.
			if(quantity > Misc.getCreditAvailable()){
				Misc.showAlertMessage(this, "Cannot proceed", getString(R.string.credit_exceed));
				return;
			}
			// With a unit price of 1.0, the entered amount travels as the quantity; this
			// overwrites price on this screen's product object.
			product.price = 1.0;
			MyApplication.self.cart.addWithQuantity(product, brand, "", "", quantity);
			Toast.makeText(this, getString(R.string.AddedToCart),Toast.LENGTH_SHORT).show();
			e.setText("");
		} else {
			// spinnerAdapter exists whenever the spinner is visible, because the variety block
			// built it for the current product.
			if(variety_spinner.getVisibility()==View.VISIBLE)
			MyApplication.self.cart.add(product, brand, spinnerAdapter.getItem(variety_spinner.getSelectedItemPosition()).id, spinnerAdapter.getItem(variety_spinner.getSelectedItemPosition()).title);
			else
				MyApplication.self.cart.add(product, brand,"", "");
			Toast.makeText(this, getString(R.string.AddedToCart),Toast.LENGTH_SHORT).show();
			// Only the regular path sets added, which onBackPressed turns into RESULT_OK.
			added = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			onBackPressed();
			return true;
		case android.R.id.home:
			
				onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(added ? RESULT_OK : RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyApplication.self.checkForCrashes();
		// The return value is discarded; the call is here to resize the picture on each resume.
		getScreenOrientation();
	}

/**
 * Sizes the picture by the display's shape. Portrait uses the full proddetailspic dimension, and
 * square or landscape uses half of it truncated to int; for 300px, that gives 300 or 150. Returns
 * the matching Configuration constant.
 */
public int getScreenOrientation() {
	Display disp = getWindowManager().getDefaultDisplay();
	int orientation;
	if (disp.getWidth() == disp.getHeight()) {
		orientation = Configuration.ORIENTATION_SQUARE;
		
		 int dimenspx = (int) (getResources().getDimension(R.dimen.proddetailspic)/2);
		 ImageView pic=(ImageView) findViewById(R.id.pic);
	     LayoutParams layoutParams = pic.getLayoutParams();
	     layoutParams.width = dimenspx;
	     layoutParams.height = dimenspx;
	     pic.requestLayout();
	} else {
		if (disp.getWidth() < disp.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
			
			 int dimenspx = (int) getResources().getDimension(R.dimen.proddetailspic);
			 ImageView pic=(ImageView) findViewById(R.id.pic);
		     LayoutParams layoutParams = pic.getLayoutParams();
		     layoutParams.width = dimenspx;
		     layoutParams.height = dimenspx;
		     pic.requestLayout();
		} else{
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			 int dimenspx = (int) (getResources().getDimension(R.dimen.proddetailspic)/2);
			 ImageView pic=(ImageView) findViewById(R.id.pic);
		     LayoutParams layoutParams = pic.getLayoutParams();
		     layoutParams.width = dimenspx;
		     layoutParams.height = dimenspx;
		     pic.requestLayout();}
	}
	return orientation;
}

}
