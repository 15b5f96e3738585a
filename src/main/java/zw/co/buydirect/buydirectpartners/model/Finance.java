package zw.co.buydirect.buydirectpartners.model;

/**
 * Loan payments as the spreadsheet PMT and PPMT give them: negative for a positive present value.
 */
public class Finance {

	/**
	 * The payment per period that pays pv off in nper periods at rate; pv / nper when rate is 0.
	 */
	public static double pmt(double rate, int nper, double pv) {
		if (rate == 0)
			return -pv / nper;
		double growth = Math.pow(1 + rate, nper);
		return -pv * rate * growth / (growth - 1);
	}

	/**
	 * The principal part of payment per (1 to nper): the payment less the interest on the balance
	 * left after per - 1 payments.
	 */
	public static double ppmt(double rate, int per, int nper, double pv) {
		double payment = pmt(rate, nper, pv);
		if (rate == 0)
			return payment;
		double growth = Math.pow(1 + rate, per - 1);
		double balance = pv * growth + payment * (growth - 1) / rate;
		return payment + balance * rate;
	}
}
