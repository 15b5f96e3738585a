/*
 * Robolectric tests of the loan wizard and its figures. Each test starts the main activity and
 * waits until Misc reports a positive agent commission. It then works the shown fragment by typing
 * into its fields and clicking next or previous. Finally it checks which fragment is shown, the
 * formatted texts on screen and the values Misc and ActMain hold.
 */
package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class WizardTest extends AppTest {

	/**
	 * Blocks until Misc gives a positive agent commission, so the figures checked below are not
	 * worked out from a zero value.
	 */
	private static ActMain withRates() throws Exception {
		ActMain main = startMain();
		waitFor(() -> Misc.getAGENT_COMMISSION() > 0);
		return main;
	}

	/**
	 * Only looks up views inside the fragment shown(main) returns. Setting text is enough to run
	 * the profile checks: errors appear after typing alone, with no click.
	 */
	private static void type(ActMain main, int id, String value) {
		((TextView) shown(main).getView().findViewById(id)).setText(value);
	}

	private static String text(ActMain main, int id) {
		return ((TextView) shown(main).getView().findViewById(id)).getText().toString();
	}

	/**
	 * With these figures the profile yields $2,400.00 of credit and $200.00 a month. Over a
	 * 12-month tenure that is 2400 / 12 = 200.
	 */
	private static void fillProfile(ActMain main) {
		type(main, R.id.gross_salary_et, "2000");
		type(main, R.id.net_salary_et, "1500");
		type(main, R.id.expenditure_et, "500");
		type(main, R.id.other_loan_et, "200");
	}

	@Test
	public void theLoanWizardStepsFromProfileToCheckout() throws Exception {
		ActMain main = withRates();
		MyApplication.self.cart.add(Syncer.getDefaultCashloanProduct(), new Brand(), "", "");
		main.findViewById(R.id.loan_layout).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.loan_wizard).getVisibility());
		assertTrue(shown(main) instanceof FrgCreditProfile);
		// With the profile still blank, next does not move on: the wizard stays on the credit
		// profile.
		main.findViewById(R.id.next_step_btn).performClick();
		assertTrue(shown(main) instanceof FrgCreditProfile);

		fillProfile(main);
		main.findViewById(R.id.next_step_btn).performClick();
		assertTrue(shown(main) instanceof FrgAmotization);
		main.findViewById(R.id.next_step_btn).performClick();
		assertTrue(shown(main) instanceof FrgProducts);
		main.findViewById(R.id.next_step_btn).performClick();
		assertTrue(shown(main) instanceof FrgCart);
		main.findViewById(R.id.prev_step_btn).performClick();
		assertTrue(shown(main) instanceof FrgProducts);
		// Two clicks from the products step: the first goes to the cart, the second leaves the
		// wizard and starts the checkout activity.
		main.findViewById(R.id.next_step_btn).performClick();
		main.findViewById(R.id.next_step_btn).performClick();
		assertEquals(ActCheckoutMethod.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCreditProfileWorksOutTheCreditAndFlagsBadFigures() throws Exception {
		ActMain main = withRates();
		main.findViewById(R.id.credit_profile).performClick();
		fillProfile(main);
		// This screen groups thousands ("$2,400.00"), whereas the amortisation screen shows
		// "$1000.00" without a separator.
		assertEquals("$2,400.00", text(main, R.id.credit_tv));
		assertEquals("$200.00", text(main, R.id.monthly_payment_tv));
		assertEquals(2400f, Misc.getCreditAvailable(), 0);
		assertEquals(12, Misc.getTenure());

		// A net salary of 2500 above the gross of 2000 is flagged. The last valid credit of 2400
		// is kept, and the application is no longer cleared.
		type(main, R.id.net_salary_et, "2500");
		assertNotNull(((TextView) shown(main).getView().findViewById(R.id.net_salary_et)).getError());
		assertEquals(2400f, Misc.getCreditAvailable(), 0);
		assertFalse(ActMain.isClearedForLoanApplication);
		type(main, R.id.net_salary_et, "1500");
		// Other loans of 1200 against a net salary of 1500 are flagged the same way, and the
		// credit again stays at 2400.
		type(main, R.id.other_loan_et, "1200");
		assertNotNull(((TextView) shown(main).getView().findViewById(R.id.other_loan_et)).getError());
		assertEquals(2400f, Misc.getCreditAvailable(), 0);
		assertFalse(ActMain.isClearedForLoanApplication);
		type(main, R.id.expenditure_et, "");
		assertEquals("Required", ((TextView) shown(main).getView().findViewById(R.id.expenditure_et)).getError().toString());
	}

	@Test
	public void theAmortisationTableRunsOverTheTenure() throws Exception {
		ActMain main = withRates();
		Misc.saveCreditAvailable(1000);
		// commit writes synchronously, so the tenure is in the preferences before the view is
		// opened.
		MyApplication.prefs.edit().putInt("tenure", 12).commit();
		main.gotoAmortisationView();
		assertEquals("$1000.00", text(main, R.id.loan_amount_tv));
		assertEquals("$80.00", text(main, R.id.fixed_fees_tv));
		assertEquals("24%", text(main, R.id.interest_rate_tv));
		LinearLayout table = (LinearLayout) shown(main).getView().findViewById(R.id.amort_table);
		assertEquals(12, table.getChildCount());
		// The first balance is the loan plus the fees: 1000 + 80 = 1080.
		assertEquals("$1080.00", ((TextView) table.getChildAt(0).findViewById(R.id.balance_tv)).getText().toString());
		// The first month's interest is 24% a year over 12 months on that balance: 1080 × 0.24 /
		// 12 = 21.60.
		assertEquals("$21.60", ((TextView) table.getChildAt(0).findViewById(R.id.interest_tv)).getText().toString());
		// There is one row per month of the 12-month tenure, and the rows count from 1, so the
		// last one reads 12.
		assertEquals("12", ((TextView) table.getChildAt(11).findViewById(R.id.count_tv)).getText().toString());
	}
}
