package zw.co.buydirect.buydirectpartners;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in agent. It is kept in prefs under the keys that logout blanks.
 */
public class User {

	public int id;
	public int partnerId;
	public String token;
	/**
	 * Hex colours without '#'.
	 */
	public String primaryColor;
	public String secondaryColor;

	private static final String[] texts = {"firstName", "lastName", "email", "phone", "company", "primaryColor", "secondaryColor", "logo", "title"};

	/**
	 * Builds the user from the sign-in reply's user object and saves it in prefs. Returns null
	 * when the object lacks the id, the partner id or the token.
	 */
	public static User fromJson(JSONObject json) {
		try {
			SharedPreferences.Editor editor = MyApplication.prefs.edit();
			editor.putInt("id", json.getInt("id"));
			editor.putInt("partnerId", json.getInt("partnerId"));
			editor.putString("token", json.getString("token"));
			for (String key : texts) {
				editor.putString(key, json.optString(key));
			}
			editor.commit();
			return fromPrefs();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static User fromPrefs() {
		User user = new User();
		user.id = MyApplication.prefs.getInt("id", 0);
		user.partnerId = MyApplication.prefs.getInt("partnerId", 0);
		user.token = MyApplication.prefs.getString("token", "");
		user.primaryColor = MyApplication.prefs.getString("primaryColor", "");
		user.secondaryColor = MyApplication.prefs.getString("secondaryColor", "");
		return user;
	}
}
