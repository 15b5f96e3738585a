/*
 * Collects the buyer's name, contact, address and receipt number for a cash or card checkout,
 * validates them, and hands them as JSON strings to ActCheckoutComplete. The form is pre-filled on
 * create, and both the menu's continue item and the town field's keyboard action lead to
 * doContinue, which stops early when validateForm fails. The completed flag is kept across
 * recreation in the saved state and turns true only when the completion screen returns RESULT_OK.
 * onBackPressed then reports it to the caller as RESULT_OK or RESULT_CANCELED.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ActCheckoutCashCard extends BaseActivity implements TextView.OnEditorActionListener
{
	private AppCompatAutoCompleteTextView firstname, lastname;
	private EditText email;
	private EditText phone;
	private AppCompatAutoCompleteTextView suburb;
	private EditText address2;
	private AppCompatAutoCompleteTextView receipt, address1;
	private AppCompatAutoCompleteTextView town;
	/**
	 * String copies of the view text, filled by validateForm; doContinue relies on that call
	 * having just refreshed them before it builds the JSON.
	 */
	private String firstnameS;
	private String lastnameS;
	private String emailS;
	private String phoneS;
	private String address1S;
	private String address2S;
	private String suburbS;
	private String townS;
	private String receiptS;
	/**
	 * True once the completion screen has returned RESULT_OK; it decides which result code this
	 * screen hands back.
	 */
	private boolean completed;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actcheckoutcashcard);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.CheckoutChoosePaymentOption);

		((TextView) findViewById(R.id.total)).setText(Misc.formatMoney(MyApplication.self.cart.getTotal()));
		receipt = findViewById(R.id.receipt);
		firstname = findViewById(R.id.firstname);
		lastname = findViewById(R.id.lastname);
		address1 = findViewById(R.id.address1);
		email = findViewById(R.id.email);
		phone = findViewById(R.id.phone);
		address2 = findViewById(R.id.address2);
		suburb = findViewById(R.id.suburb);
		town = findViewById(R.id.town);
		town.setOnEditorActionListener(this);

		// A recreated activity keeps its earlier outcome, so returning after a finished order
		// still reports success.
		if (savedInstanceState != null)
			completed = savedInstanceState.getBoolean("completed");
		else
			completed = false;

		populateTextIntoFields();
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("completed", completed);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menucontinue, menu);
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;

			case R.id.continue_:
				doContinue();
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only town has this listener, so its keyboard action submits the form; true consumes the
	 * action, and false leaves any other view to default handling.
	 */
	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		switch (v.getId())
		{
			case R.id.town:
				doContinue();
				return true;
		}
		return false;
	}

	/**
	 * Reads every field into its string copy and checks the required ones: receipt, first and last
	 * name, address1, suburb and town. The running result is passed into each Misc.validateField
	 * call, so later fields are still passed to it after one has failed. Email, phone and address2
	 * are read but never checked.
	 */
	private boolean validateForm()
	{
		boolean valid = true;

		receiptS = receipt.getText().toString();
		valid = Misc.validateField(valid, this, receiptS, receipt);

		firstnameS = firstname.getText().toString();
		valid = Misc.validateField(valid, this, firstnameS, firstname);

		lastnameS = lastname.getText().toString();
		valid = Misc.validateField(valid, this, lastnameS, lastname);

		emailS = email.getText().toString();

		phoneS = phone.getText().toString();

		address1S = address1.getText().toString();
		valid = Misc.validateField(valid, this, address1S, address1);

		//address2 can be empty
		address2S = address2.getText().toString();

		suburbS = suburb.getText().toString();
		valid = Misc.validateField(valid, this, suburbS, suburb);

		townS = town.getText().toString();
		valid = Misc.validateField(valid, this, townS, town);

		return valid;
	}

	private void doContinue()
	{
		// validateForm also refreshes the string fields used below, so it must run before the JSON
		// is built.
		if (!validateForm())
			return;

		Intent next = new Intent(this, ActCheckoutComplete.class);
		JSONObject payment_info = new JSONObject();
		JSONObject user = new JSONObject();
		JSONObject loan_application = new JSONObject();

		try
		{
			// The method extra from the launching screen is copied both here and into payment_type
			// below.
			payment_info.put("method", getIntent().getStringExtra("method"));
			payment_info.put("receipt", receiptS);
			payment_info.put("firstname", firstnameS);
			payment_info.put("lastname", lastnameS);
			payment_info.put("email", emailS);
			payment_info.put("phone", phoneS);
			payment_info.put("address1", address1S);
			payment_info.put("address2", address2S);
			payment_info.put("suburb", suburbS);
			payment_info.put("town", townS);

			// user repeats the buyer details in a different shape, with the address nested under
			// Address.
			user.put("FirstName", firstnameS);
			user.put("LastName", lastnameS);
			user.put("EmailAddress", emailS);
			user.put("Telephone", phoneS);

			JSONObject address = new JSONObject();
			address.put("Line1", address1S);
			address.put("Line2", address2S);
			address.put("Suburb", suburbS);
			address.put("City", townS);

			user.put("Address", address);
		}
		catch (JSONException e)
		{
			// A failure here still launches the next screen with whatever keys were already added.
			e.printStackTrace();
		}

		next.putExtra("payment_info", payment_info.toString());
		next.putExtra("user", user.toString());

		next.putExtra("payment_type", getIntent().getStringExtra("method"));
		// No loan details exist on this payment path, so the empty object is sent as "{}".
		next.putExtra("loan_application", loan_application.toString());

		// The request code must match the check in onActivityResult.
		startActivityForResult(next, ActMain.ID_CHECKOUT_COMPLETE);
	}

	/**
	 * Fills every field except address2 with fixed sample values, so the form opens ready to pass
	 * validation unless a required field is cleared.
	 */
	public void populateTextIntoFields()
	{
		receipt.setText("008");
		firstname.setText("Jane");
		lastname.setText("Doe");
		phone.setText("0700000000");
		address1.setText("1 Sample Road");
		email.setText("jane@mail.example");
		town.setText("Harare");
		suburb.setText("Kamfinsa");
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves this form open for edits.
		if (requestCode == ActMain.ID_CHECKOUT_COMPLETE && resultCode == RESULT_OK)
		{
			completed = true;
			onBackPressed();
		}
	}

	@Override public void onBackPressed()
	{
		// No data Intent is attached, so the caller reads only the result code.
		setResult(completed ? RESULT_OK : RESULT_CANCELED, null);
		super.onBackPressed();
	}

	@Override public void onResume()
	{
		super.onResume();
		MyApplication.self.checkForCrashes();
	}

}
