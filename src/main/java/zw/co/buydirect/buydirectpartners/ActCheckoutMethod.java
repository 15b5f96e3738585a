/*
 * Shows the cart total and lets the user pick a payment route, then opens a checkout form and
 * reports back whether checkout finished. alignWithCart reads each cart product's availableon
 * value to decide which option views are visible. onClick checks the cart against the chosen route
 * again before starting ActCheckoutCashCard or ActCheckoutLoan for a result. The completed flag is
 * set when that form returns RESULT_OK and is kept across recreation through the saved-state
 * bundle. onBackPressed turns the flag into this activity's own result, and both the home button
 * and a successful form go through it.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActCheckoutMethod extends BaseActivity implements View.OnClickListener {
	/**
	 * True once a checkout form has reported success; onBackPressed turns it into RESULT_OK for
	 * the caller, otherwise RESULT_CANCELED.
	 */
	private boolean completed;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actcheckoutmethod);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(R.string.CheckoutChoosePaymentOption);

		((TextView) findViewById(R.id.total)).setText(Misc.formatMoney(MyApplication.self.cart.getTotal()));
		findViewById(R.id.cash).setOnClickListener(this);
		findViewById(R.id.card).setOnClickListener(this);
		findViewById(R.id.loan).setOnClickListener(this);

		// Restoring the flag after recreation keeps a finished checkout from being reported as
		// cancelled.
		if (savedInstanceState != null) {
			completed = savedInstanceState.getBoolean("completed");

		} else {
			completed = false;
		}


		alignWithCart();

	}
	private void alignWithCart(){
		List<String> availability = new ArrayList<String>();
		// Only contains is used on this list, so duplicate values are harmless; an empty cart
		// gives an empty list and falls through to the last else.
		for (Product product: MyApplication.self.cart.productsList) {
			availability.add(product.availableon);
		}
		// Every case currently offers only the loan option
		if (availability.contains("Cash")) {
			findViewById(R.id.loan).setVisibility(View.VISIBLE);
			findViewById(R.id.cash).setVisibility(View.GONE);
			findViewById(R.id.card).setVisibility(View.GONE);
		} else { // cart contains Credit items just give the option of paying with credit
			if (availability.contains("Credit")) {
				findViewById(R.id.loan).setVisibility(View.VISIBLE);
				findViewById(R.id.cash).setVisibility(View.GONE);
				findViewById(R.id.card).setVisibility(View.GONE);
			} else {
				findViewById(R.id.loan).setVisibility(View.VISIBLE);
				findViewById(R.id.cash).setVisibility(View.GONE);
				findViewById(R.id.card).setVisibility(View.GONE);
			}
		}

	}//End alignWithCart

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("completed",completed);
	}

	@Override public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return (true);
		}
		return (super.onOptionsItemSelected(menuitem));
	}

	/**
	 * Cash and card both open ActCheckoutCashCard and differ only in the "method" extra. All
	 * routes use ID_CHECKOUT_FORM, which onActivityResult matches.
	 */
	@Override public void onClick(View clickedview) {
		switch (clickedview.getId()) {
			case R.id.cash:
			case R.id.card:
				Intent intent = new Intent(this,ActCheckoutCashCard.class);
				switch (clickedview.getId()) {
					case R.id.cash:
						if(cartIsClearForCashOrCardPayment()){
							intent.putExtra("method","cash");
							startActivityForResult(intent, ActMain.ID_CHECKOUT_FORM);
						}else{
							displayAlert("Error","One of the items in your cart is only available via credit");
							return;
						}//End ifCashOrCardPayment

						break;
					case R.id.card:
						if(cartIsClearForCashOrCardPayment()){
							intent.putExtra("method","card");
							startActivityForResult(intent, ActMain.ID_CHECKOUT_FORM);
						}else{
							displayAlert("Error","One of the items in your cart is only available via credit");
							return;
						}//End ifCashOrCardPayment
						break;
				}
				break;
			case R.id.loan:
				/*Check if the total cart is > the available credit.*/
				if(MyApplication.self.cart.getTotal() > Misc.getCreditAvailable() ) {
					Misc.showAlertMessage(this,"Cannot proceed",getString(R.string.credit_exceed));
					return;
				}
				if(cartIsClearForLoan()){
					intent = new Intent(this,ActCheckoutLoan.class);
					intent.putExtra("method","loan");
					startActivityForResult(intent, ActMain.ID_CHECKOUT_FORM);
				}else{
					displayAlert("Error","One of the items in your cart is only available via cash/card payments only");
					return;
				}
				break;
		}
	}

	/**
	 * Returns false as soon as any product's availableon equals exactly "Credit" or "credit"; any
	 * other value or casing passes, and an empty cart returns true.
	 */
	public boolean cartIsClearForCashOrCardPayment(){
		for (Product product: MyApplication.self.cart.productsList) {
			if(product.availableon.equals("Credit") || product.availableon.equals("credit"))
				return false;
		}
		return true;
	}//End IfClearForCash
	/**
	 * Mirror of the cash check: exactly "Cash" or "cash" blocks the loan route, and an empty cart
	 * returns true.
	 */
	public boolean cartIsClearForLoan(){
		for (Product product: MyApplication.self.cart.productsList) {
			if(product.availableon.equals("Cash") || product.availableon.equals("cash"))
				return false;
		}
		return true;
	}//End ifClearForLoan

	/**
	 * The OK listener has no body; pressing the button only dismisses the dialog.
	 */
	public void displayAlert(String title, String message){
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	@Override protected void onActivityResult(int requestcode,int resultcode,Intent resultdata) {
		super.onActivityResult(requestcode,resultcode,resultdata);
		switch(requestcode) {
			case ActMain.ID_CHECKOUT_FORM:
				// Only RESULT_OK marks the checkout complete and closes this screen; a cancelled
				// form leaves the user here to choose again.
				if(resultcode == RESULT_OK) {
					completed = true;
					onBackPressed();
				}
				break;
		}
	}

	@Override public void onBackPressed() {
		// setResult has to run before super.onBackPressed finishes the activity; no result data is
		// attached.
		setResult(completed?RESULT_OK:RESULT_CANCELED,null);
		super.onBackPressed();
	}

	@Override public void onResume() {
		super.onResume();
		// Runs on every resume, including each return from a checkout form.
		MyApplication.self.checkForCrashes();
	}

}
