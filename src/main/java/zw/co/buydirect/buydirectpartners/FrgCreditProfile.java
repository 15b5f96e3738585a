/*
 * Works out how much credit a user can get from gross and net salary, monthly expenditure, other
 * loan repayments and a chosen tenure. Saved values are loaded into the fields from
 * SharedPreferences, where -1 means "never saved". Every text edit or tenure choice runs
 * captureFields. captureFields first locks ActMain's next step, then validates each field and
 * stops at the first error it finds. Only when every check passes does it compute the credit, show
 * it with the monthly payment, save all inputs and unlock the next step. The window is marked
 * secure on supported platform versions.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.annotation.Select;

public class FrgCreditProfile extends Fragment {

	TextView creditTv;
	TextView monthlyPaymentTv;
	EditText netSalaryEt;
	EditText grossSalaryEt;
	EditText monthlyExpenditureEt;
	EditText otherLoanEt;
	Button calculateBtn;
	@Select
	private Spinner tenureSpinner;

	/**
	 * Recalculates after every change to any amount field, so the result always tracks the current
	 * input without the hidden button.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			captureFields();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.frgcreditprofile,container,false);
		creditTv = (TextView) view.findViewById(R.id.credit_tv);
		monthlyPaymentTv = (TextView) view.findViewById(R.id.monthly_payment_tv);
		grossSalaryEt = (EditText) view.findViewById(R.id.gross_salary_et);
		netSalaryEt = (EditText) view.findViewById(R.id.net_salary_et);
		monthlyExpenditureEt= (EditText) view.findViewById(R.id.expenditure_et);
		otherLoanEt = (EditText) view.findViewById(R.id.other_loan_et);
		calculateBtn = (Button) view.findViewById(R.id.calc_button);
		tenureSpinner = (Spinner) view.findViewById(R.id.tenure);
		// The button is hidden, but its listener is kept; calculation happens on edits and on
		// tenure selection instead.
		calculateBtn.setVisibility(View.GONE);
		calculateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureFields();
			}
		});

		creditTv.setText(Misc.formatMoney(Misc.getCreditAvailable()));
		// Divides by the saved tenure, which defaults to 1, so before any tenure is saved the
		// monthly payment equals the whole credit.
		monthlyPaymentTv.setText(Misc.formatMoney(Misc.getCreditAvailable()/getTenure()));

		// setAmount skips the -1 of a field never saved, so it stays empty and gets flagged Required;
		// a saved zero shows.
		setAmount(grossSalaryEt, getGross());
		setAmount(netSalaryEt, getNet());
		setAmount(monthlyExpenditureEt, getExpenditure());
		setAmount(otherLoanEt, getOtherLoan());

		String[] tenures = Misc.getTENURES().split(",");
		// Selects the spinner entry whose text equals the saved tenure; if none matches, the
		// spinner keeps its first entry.
		if(tenures.length>0){
			ArrayAdapter<String> tenuresAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,tenures);
			tenuresAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tenureSpinner.setAdapter(tenuresAdapter);
			String tenure = String.valueOf(getTenure());
			int selected = 0;
			for (String tnr: tenures) {
				if(tnr.equals(tenure)){
					tenureSpinner.setSelection(selected);
					break;
				}
				selected = selected+1;
			}
		}

		// Watchers are attached after the saved values are filled in, so loading them does not
		// itself trigger validation and saving.
		grossSalaryEt.addTextChangedListener(textWatcher);
		netSalaryEt.addTextChangedListener(textWatcher);
		monthlyExpenditureEt.addTextChangedListener(textWatcher);
		otherLoanEt.addTextChangedListener(textWatcher);
		tenureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				captureFields();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});
		setTheme(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActMain.stepCount = 0;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			Window window=getActivity().getWindow();
			// FLAG_SECURE keeps the screen's contents out of screenshots and non-secure displays.
			window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	private void setTheme(View rootView){
		if(MyApplication.self.user.primaryColor != null && !MyApplication.self.user.primaryColor.isEmpty()){
			// The stored colours are hex digits without a leading '#', which is prepended here;
			// Color.parseColor throws IllegalArgumentException on a malformed value.
			int primaryColor = Color.parseColor("#"+MyApplication.self.user.primaryColor);
			((TextView)rootView.findViewById(R.id.textView)).setTextColor(primaryColor);
			((TextView)rootView.findViewById(R.id.textView2)).setTextColor(primaryColor);
			((TextView)rootView.findViewById(R.id.textView3)).setTextColor(primaryColor);
			((TextView)rootView.findViewById(R.id.textView4)).setTextColor(primaryColor);
			creditTv.setTextColor(primaryColor);
			calculateBtn.setBackgroundColor(primaryColor);
		}
		if(MyApplication.self.user.secondaryColor != null && !MyApplication.self.user.secondaryColor.isEmpty()){
			int secondaryColor = Color.parseColor("#"+MyApplication.self.user.secondaryColor);
		}
	}


	private void captureFields(){
		// Locks the next step before validating, so any edit that leaves the form invalid blocks
		// progress until a full calculation succeeds again.
		if(getActivity() != null && getActivity() instanceof ActMain){
			((ActMain) getActivity()).setNOTClearedForNextStep();
		}
		float grossIncome, netIncome, monthlyExpenditure, otherLoan;
		// The checks run in a fixed order and return at the first failure, so only one field shows
		// an error at a time.
		if(grossSalaryEt.length() == 0){
			grossSalaryEt.setError("Required");
			return;
		}
		if(netSalaryEt.length() == 0){
			netSalaryEt.setError("Required");
			return;
		}
		if(monthlyExpenditureEt.length() == 0){
			monthlyExpenditureEt.setError("Required");
			return;
		}
		if(otherLoanEt.length() == 0){
			otherLoanEt.setError("Required");
			return;
		}
		try {
			grossIncome = Float.parseFloat(grossSalaryEt.getText().toString());
		} catch (Exception e) {
			grossSalaryEt.setError("Invalid amount");
			return;
		}
		try {
			netIncome = Float.parseFloat(netSalaryEt.getText().toString());
		} catch (Exception e) {
			netSalaryEt.setError("Invalid amount");
			return;
		}
		try {
			monthlyExpenditure = Float.parseFloat(monthlyExpenditureEt.getText().toString());
		} catch (Exception e) {
			monthlyExpenditureEt.setError("Invalid amount");
			return;
		}
		try {
			otherLoan = Float.parseFloat(otherLoanEt.getText().toString());
		} catch (Exception e) {
			otherLoanEt.setError("Invalid amount");
			return;
		}
		// Enforces gross ≥ net ≥ expenditure plus other loans, and gross ≥ expenditure.
		if(grossIncome < netIncome){
			netSalaryEt.setError("Cannot exceed gross income");
			return;
		}
		if(netIncome < monthlyExpenditure){
			monthlyExpenditureEt.setError("Annual expenditure cannot exceed annual net income");
			return;
		}
		if(grossIncome < monthlyExpenditure){
			monthlyExpenditureEt.setError("Annual expenditure cannot exceed annual net income");
			return;
		}
		if(netIncome < monthlyExpenditure + otherLoan){
			otherLoanEt.setError("Other loans cannot exceed net income less expenditure");
			return;
		}
		// The tenure comes from the spinner's text, so each entry in Misc.getTENURES() must parse
		// as an integer.
		calculateCreditAvailable(grossIncome, netIncome, monthlyExpenditure, otherLoan, Integer.parseInt(tenureSpinner.getSelectedItem().toString()));
	}


	private void calculateCreditAvailable(float grossIncome, float netIncome, float monthlyExpenditure, float otherLoan, int tenure){
		// Disposable income times the multiplier: net 1000 with expenditure 300 and other loans
		// 200 leaves 500, multiplied by Misc.getMAXCREDITMULTIPLYER(); the monthly figure is that
		// result divided by the integer tenure.
		float creditAvailable = (netIncome - (monthlyExpenditure + otherLoan))* Misc.getMAXCREDITMULTIPLYER();
		creditTv.setText(Misc.formatMoney(creditAvailable));
		monthlyPaymentTv.setText(Misc.formatMoney(creditAvailable/tenure));
		// Inputs are saved only after they pass validation, so an invalid edit never overwrites
		// the last good values.
		Misc.saveCreditAvailable(creditAvailable);
		saveNet(netIncome);
		saveGross(grossIncome);
		saveOtherLoan(otherLoan);
		saveExpenditure(monthlyExpenditure);
		saveTenure(tenure);
		if(getActivity() != null && getActivity() instanceof ActMain){
			((ActMain) getActivity()).setClearedForNextStep();
		}
	}

	private void setAmount(EditText et, float amount){
		// Negative amounts, including the -1 default, leave the field empty.
		if(amount >= 0){
			et.setText(Misc.formatInputMoney(amount));
		}
	}

	private void saveGross(float gross){
		SharedPreferences.Editor editor = MyApplication.prefs.edit();
		editor.putFloat("gross_salary", gross);
		// commit writes synchronously, so the value is stored before the next read of these
		// preferences.
		editor.commit();
	}

	private float getGross(){
		return MyApplication.prefs.getFloat("gross_salary", -1f);
	}

	private void saveNet(float net){
		SharedPreferences.Editor editor = MyApplication.prefs.edit();
		editor.putFloat("net_salary", net);
		editor.commit();
	}

	private float getNet(){
		return MyApplication.prefs.getFloat("net_salary", -1f);
	}

	private void saveExpenditure(float expenditure){
		SharedPreferences.Editor editor = MyApplication.prefs.edit();
		editor.putFloat("monthly_expenditure", expenditure);
		editor.commit();
		// Called once per successful calculation, so each valid change shows a single "Saved"
		// toast.
		Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
	}

	private float getExpenditure(){
		return MyApplication.prefs.getFloat("monthly_expenditure", -1f);
	}

	private void saveOtherLoan(float otherLoan){
		SharedPreferences.Editor editor = MyApplication.prefs.edit();
		editor.putFloat("other_loan", otherLoan);
		editor.commit();
	}

	private float getOtherLoan(){
		return MyApplication.prefs.getFloat("other_loan", -1f);
	}

	private void saveTenure(int tenure){
		SharedPreferences.Editor editor = MyApplication.prefs.edit();
		editor.putInt("tenure", tenure);
		editor.commit();
	}

	private int getTenure(){
		// Defaults to 1 when no tenure has been saved, which keeps the monthly-payment division
		// above from dividing by zero.
		return MyApplication.prefs.getInt("tenure", 1);
	}

}
