/*
 * Shows a loan repayment schedule for the credit available in Misc over Misc's tenure.
 * setFixedFees fills in each fee as a rate times the credit and returns their sum.
 * showAmortisation then runs a month-by-month schedule on the credit plus those fees, adding one
 * row per month until the balance drops below 1, and sets the summary totals. After both have run,
 * onCreateView tells ActMain the step is cleared, and onActivityCreated marks the window secure.
 */
package zw.co.buydirect.buydirectpartners;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import zw.co.buydirect.buydirectpartners.model.Finance;

public class FrgAmotization extends Fragment {
	/**
	 * These rates are read once, when the fragment is constructed, so a later change in Misc is
	 * not seen by this instance.
	 */
	final double INTEREST_RATE = Misc.getINTEREST_RATE();
	final double CASH_RATE = Misc.getCASH_RATE();
	final double INSURANCE_RATE = Misc.getINSURANCE_RATE();
	final double ADMIN_FEES = Misc.getADMINISTRATION_FEE();
	final double BANK_RATE = Misc.getBANK_RATE();
	final double APPLICATION_FEE = Misc.getAPPLICATION_FEE();
    final double AGENT_COMMISSION = Misc.getAGENT_COMMISSION();
	final double REPAYMENT_FACTOR = Misc.getREPAYMENT_FACTOR();

	TextView loan_amount_tv, tenure_tv, total_loan_cost_tv,
			total_interest_tv, application_fee_tv, insurance_fees_tv,
    		agent_commission_tv, admin_fees_tv, monthly_installment_tv,
    		fixed_fees_tv, anual_interest_rate_tv;
	LinearLayout amort_table;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frgamortisation, container, false);

		// The fees are computed on the credit alone and then financed. For example, credit 1000
		// with fee rates adding to 0.10 gives fixedFees 100 and a schedule on 1100.
		double fixedFees = setFixedFees(view, Misc.getCreditAvailable(),Misc.getTenure());
		showAmortisation(view, fixedFees + Misc.getCreditAvailable(),Misc.getTenure(), fixedFees);

        ((ActMain) getActivity()).setClearedForNextStep();
		return view;
	}

	/**
	 * Each fee is the rate multiplied by returnAmount, and the sum of all four is returned. The
	 * percentage labels read Misc directly rather than these fields.
	 */
	private double setFixedFees(View view, double returnAmount, int tenure) {
		double insurance_fees = INSURANCE_RATE * returnAmount;
		double admin_fees = ADMIN_FEES * returnAmount;
        double agent_commission = AGENT_COMMISSION * returnAmount;
		double application_fees = APPLICATION_FEE * returnAmount;
		admin_fees_tv = (TextView) view.findViewById(R.id.admin_fees_tv);
        agent_commission_tv = (TextView) view.findViewById(R.id.agent_commission_tv);
		application_fee_tv = (TextView) view
				.findViewById(R.id.application_fee_tv);
		insurance_fees_tv = (TextView) view
				.findViewById(R.id.insurance_fees_tv);

		loan_amount_tv = (TextView) view.findViewById(R.id.loan_amount_tv);
		tenure_tv = (TextView) view.findViewById(R.id.tenure_tv);

		setAmount(admin_fees_tv, admin_fees);
        setAmount(agent_commission_tv, agent_commission);
		setAmount(application_fee_tv, application_fees);
		setAmount(insurance_fees_tv, insurance_fees);
		setAmount(loan_amount_tv, returnAmount);
		tenure_tv.setText(tenure + "");

        // "0.##" drops trailing zeros, so a rate of 0.035 displays as "3.5%" and 0.05 as "5%".
        DecimalFormat df = new DecimalFormat("0.##");

        ((TextView) view.findViewById(R.id.admin_fees_percentage)).setText(df.format(Misc.getADMINISTRATION_FEE() * 100f) + "%");
        ((TextView) view.findViewById(R.id.agent_commission_percentage)).setText(df.format(Misc.getAGENT_COMMISSION() * 100f) + "%");
        ((TextView) view.findViewById(R.id.insurance_fees_percentage)).setText(df.format(Misc.getINSURANCE_RATE() * 100f) + "%");
        ((TextView) view.findViewById(R.id.interest_rate_tv)).setText(df.format(Misc.getINTEREST_RATE() * 100f) + "%");
        ((TextView) view.findViewById(R.id.application_fees_percentage)).setText(df.format(Misc.getAPPLICATION_FEE() * 100f) + "%");

		return admin_fees + application_fees + insurance_fees
                + agent_commission;
	}

	private void showAmortisation(View view, double returnAmount, int tenure,
			double fixedFees) {
		fixed_fees_tv = (TextView) view.findViewById(R.id.fixed_fees_tv);
		monthly_installment_tv = (TextView) view
				.findViewById(R.id.monthly_installment);
		total_interest_tv = (TextView) view.findViewById(R.id.total_interest_tv);
		total_loan_cost_tv = (TextView) view
				.findViewById(R.id.total_loan_cost);

		amort_table = (LinearLayout) view.findViewById(R.id.amort_table);

		// The monthly rate is a twelfth of the annual one; for example, 0.24 becomes 0.02.
		double rate = INTEREST_RATE / 12;
		double remainingBalance = returnAmount;
		int period = 0;
		double totalLoanCost = 0, totalInterestFees = 0;
		amort_table.removeAllViews();
		// The cast truncates, so the loop stops once the balance is below 1. The row count depends
		// on the principal repaid each period rather than on a counter up to tenure.
		while ((int) remainingBalance > 0) {
			period++;
			double interest = remainingBalance * rate;
			// Interest uses the declining balance, but principal comes from ppmt over the whole
			// term on the original amount. Only its magnitude is kept, whatever its sign.
			double principal = Finance.ppmt(rate, period, tenure, returnAmount);
			principal = principal < 0 ? -principal : principal;
			Misc.myLog("Adding " + principal + " " + interest);
			// For example, principal 40, interest 22 and a factor of 1.1 give a repayment of 68.2.
			double repaymentAmount = (principal + interest) * REPAYMENT_FACTOR;
			Misc.myLog("Repayment Amount " + repaymentAmount);
			LayoutInflater lr = LayoutInflater.from(getActivity());
			View row = lr.inflate(R.layout.row_amortisation, amort_table, false);
			TextView balance_tv = (TextView) row.findViewById(R.id.balance_tv);
			TextView count_tv = (TextView) row.findViewById(R.id.count_tv);
			TextView principal_tv = (TextView) row
					.findViewById(R.id.principal_tv);
			double closing_balance = remainingBalance - principal;
			TextView interest_tv = (TextView) row
					.findViewById(R.id.interest_tv);
			TextView repayment_tv = (TextView) row
					.findViewById(R.id.repayment_tv);

			TextView closing_tv = (TextView) row.findViewById(R.id.closing_tv);

			count_tv.setText(period + "");
			setAmount(balance_tv, remainingBalance);
			setAmount(principal_tv, principal);
			setAmount(interest_tv, interest);
			setAmount(repayment_tv, repaymentAmount);
			// Clamping to 0 keeps the last row from showing a negative balance and ends the loop
			// on the next check.
			if (closing_balance < 0) {
				closing_balance = 0;
			}
			setAmount(closing_tv, closing_balance);

			amort_table.addView(row);
			remainingBalance = closing_balance;
			totalLoanCost += repaymentAmount;
			totalInterestFees += interest;
		}

		// This is the average of all repayments, not the value of any single row; for example, a
		// total of 1320 over 12 months gives 110.
		double monthlyInstallment = totalLoanCost / tenure;

		setAmount(fixed_fees_tv, fixedFees);
		setAmount(monthly_installment_tv, monthlyInstallment);
		setAmount(total_interest_tv, totalInterestFees);
		setAmount(total_loan_cost_tv, totalLoanCost);
	}

	@Override
	public void onResume() {
		super.onResume();
        // stepCount is static on ActMain and is reset to 1 each time this fragment resumes.
        ActMain.stepCount = 1;
	}

	/**
	 * Amounts of zero or less leave the TextView's existing text unchanged, so a zero fee or a
	 * zero closing balance keeps whatever the layout shows.
	 */
	private void setAmount(TextView tv, double amount) {
		if (amount > 0)
			tv.setText("$" + Misc.formatInputMoney(amount));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
			// displays.
			getActivity().getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

    private double getCashTotal() {
        return MyApplication.self.cart.getProductTotal(0);
    }

    /**
     * The cart total minus the part returned for product-total argument 0, which is what
     * getCashTotal returns.
     */
    private double getOtherTotal() {
        return MyApplication.self.cart.getTotal() - MyApplication.self.cart.getProductTotal(0);
    }

    private double getAllTotal() {
        return MyApplication.self.cart.getTotal();
    }
}
