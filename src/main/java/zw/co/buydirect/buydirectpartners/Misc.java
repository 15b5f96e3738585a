package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers: the API calls, dates, form checks, money, streams and the rates kept in prefs.
 */
public class Misc {

	/**
	 * The server's date form, e.g. "2001-01-12T08:49:43". Syncer's tasks use it at once on their
	 * own threads, so its format and parse take turns.
	 */
	public static final SimpleDateFormat DBDateFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US) {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer to, FieldPosition position) {
			return super.format(date, to, position);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition position) {
			return super.parse(text, position);
		}
	};
	public static final SimpleDateFormat date_formater_short = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

	public static boolean stringCompare(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static Date parseDBdate(String s) throws ParseException {
		return DBDateFormater.parse(s);
	}

	public static void myLog(String s) {
		Log.d("BWS", s);
	}

	//********  API calls: each returns the reply as JSON, or null when the call or the parse fails  ********//

	public static JSONObject callApi(String url) {
		return toJson(call(url, null, null));
	}

	/**
	 * POSTs params, an already encoded form body such as "email=a%40b&pass=x".
	 */
	public static JSONObject callApi(String url, String params) {
		return toJson(call(url, "application/x-www-form-urlencoded", params.getBytes()));
	}

	public static JSONObject callApi(String url, JSONObject body) {
		return toJson(call(url, "application/json", body.toString().getBytes()));
	}

	public static JSONObject callApi(String url, MultipartEntity entity) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			entity.writeTo(out);
		} catch (IOException e) {
			return null;
		}
		return toJson(call(url, entity.getContentType().getValue(), out.toByteArray()));
	}

	public static JSONArray callApiList(String url) {
		try {
			return new JSONArray(call(url, null, null));
		} catch (Exception e) {
			return null;
		}
	}

	private static JSONObject toJson(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A GET when body is null, else a POST of body. Returns the reply's text, error replies
	 * included, or null when there is none.
	 */
	private static String call(String url, String contentType, byte[] body) {
		HttpURLConnection con = null;
		InputStream in = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(60000);
			con.setRequestProperty("Accept", "application/json");
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", contentType);
				OutputStream out = con.getOutputStream();
				out.write(body);
				out.close();
			}
			in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (in == null || !Stream2Stream(in, reply))
				return null;
			return reply.toString("UTF-8");
		} catch (Exception e) {
			myLog("call failed: " + url + " " + e);
			return null;
		} finally {
			safeCloseInputStream(in);
			safeCloseConn(con);
		}
	}

	//********  Streams  ********//

	/**
	 * Copies all of in to out; neither is closed. Returns false on a read or write error.
	 */
	public static boolean Stream2Stream(InputStream in, OutputStream out) {
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void safeCloseInputStream(InputStream in) {
		try {
			if (in != null) in.close();
		} catch (Exception e) {
		}
	}

	public static void safeCloseOutputStream(OutputStream out) {
		try {
			if (out != null) out.close();
		} catch (Exception e) {
		}
	}

	public static void safeCloseConn(HttpURLConnection con) {
		try {
			if (con != null) con.disconnect();
		} catch (Exception e) {
		}
	}

	//********  Screens  ********//

	/**
	 * An empty value marks its field and gives false; otherwise valid is passed on, so callers can
	 * thread one flag through every field.
	 */
	public static boolean validateField(boolean valid, Context ctx, String value, EditText field) {
		if (value.isEmpty()) {
			field.setError("Required");
			return false;
		}
		return valid;
	}

	/**
	 * Position 0 is the spinner's prompt label, so it counts as nothing chosen.
	 */
	public static boolean validateField(boolean valid, Context ctx, Spinner spinner) {
		if (spinner.getSelectedItemPosition() <= 0) {
			if (spinner.getSelectedView() instanceof TextView)
				((TextView) spinner.getSelectedView()).setError("Required");
			return false;
		}
		return valid;
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Shown at once; the caller cancels it.
	 */
	public static ProgressDialog MyProgressDialog(Context ctx) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setMessage("Please wait...");
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static void showAlertMessage(Context ctx, String title, String message) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showVersionInfo(Activity activity, TextView tv) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			tv.setText("Version " + info.versionName + " (" + info.versionCode + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//********  Money  ********//

	/**
	 * For display, e.g. "$1,234.50".
	 */
	public static String formatMoney(double amount) {
		return NumberFormat.getCurrencyInstance(Locale.US).format(amount);
	}

	/**
	 * For an input field, e.g. "1234.50", which Float.parseFloat reads back.
	 */
	public static String formatInputMoney(double amount) {
		return String.format(Locale.US, "%.2f", amount);
	}

	//********  Credit profile  ********//

	public static void saveCreditAvailable(float value) {
		saveFloat("credit_available", value);
	}

	public static float getCreditAvailable() {
		return MyApplication.prefs.getFloat("credit_available", 0);
	}

	/**
	 * The tenure in months that FrgCreditProfile saved, 1 until then.
	 */
	public static int getTenure() {
		return MyApplication.prefs.getInt("tenure", 1);
	}

	/**
	 * Clears the credit available and the fields FrgCreditProfile keeps.
	 */
	public static void deleteCreditProfile() {
		MyApplication.prefs.edit().remove("credit_available").remove("gross_salary").remove("net_salary")
				.remove("monthly_expenditure").remove("other_loan").remove("tenure").commit();
	}

	//********  Rates from config/list  ********//

	private static void saveFloat(String key, float value) {
		SharedPreferences.Editor editor = MyApplication.prefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void saveAPPLICATION_FEE(float value) { saveFloat("APPLICATION_FEE", value); }
	public static void saveADMINISTRATION_FEE(float value) { saveFloat("ADMINISTRATION_FEE", value); }
	public static void saveMINIMUM_ADMINISTRATION_FEE(float value) { saveFloat("MINIMUM_ADMINISTRATION_FEE", value); }
	public static void saveCABSFEE(float value) { saveFloat("CABSFEE", value); }
	public static void saveINSTALLMENT_FEE(float value) { saveFloat("INSTALLMENT_FEE", value); }
	public static void saveINSURANCE_RATE(float value) { saveFloat("INSURANCE_RATE", value); }
	public static void saveINTEREST_RATE(float value) { saveFloat("INTEREST_RATE", value); }
	public static void saveMARKUP(float value) { saveFloat("MARKUP", value); }
	public static void saveMAXCREDITMULTIPLYER(float value) { saveFloat("MAXCREDITMULTIPLYER", value); }
	public static void saveVAT(float value) { saveFloat("VAT", value); }
	public static void saveBANK_RATE(float value) { saveFloat("BANK_RATE", value); }
	public static void saveCASH_RATE(float value) { saveFloat("CASH_RATE", value); }
	public static void saveAGENT_COMMISSION(float value) { saveFloat("AGENT_COMMISSION", value); }

	public static void saveTENURES(String value) {
		MyApplication.prefs.edit().putString("TENURES", value).commit();
	}

	public static float getAPPLICATION_FEE() { return MyApplication.prefs.getFloat("APPLICATION_FEE", 0); }
	public static float getADMINISTRATION_FEE() { return MyApplication.prefs.getFloat("ADMINISTRATION_FEE", 0); }
	public static float getINSURANCE_RATE() { return MyApplication.prefs.getFloat("INSURANCE_RATE", 0); }
	public static float getINTEREST_RATE() { return MyApplication.prefs.getFloat("INTEREST_RATE", 0); }
	public static float getMAXCREDITMULTIPLYER() { return MyApplication.prefs.getFloat("MAXCREDITMULTIPLYER", 0); }
	public static float getBANK_RATE() { return MyApplication.prefs.getFloat("BANK_RATE", 0); }
	public static float getCASH_RATE() { return MyApplication.prefs.getFloat("CASH_RATE", 0); }
	public static float getAGENT_COMMISSION() { return MyApplication.prefs.getFloat("AGENT_COMMISSION", 0); }

	/**
	 * Comma-separated months, e.g. "12,24,36"; callers parse each entry.
	 */
	public static String getTENURES() {
		return MyApplication.prefs.getString("TENURES", "12,24,36");
	}

	/**
	 * The fixed markup factors that ActProductDetails applies to a monthly repayment.
	 */
	public static float getREPAYMENT_FACTOR() {
		return (float) (1.01389 * 1.029444);
	}
}
