/*
 * Signs a user in against an authentication endpoint and opens ActMain on success. If preferences
 * already flag loggedIn, the user is rebuilt from preferences and ActMain is started straight
 * away, while the form is still set up. Both the login button and the password field's editor
 * action call startLogin, which validates the two fields, hides the keyboard and runs LoginTask
 * off the main thread. Its onPostExecute either stores the user and the loggedIn flag, or shows
 * the server's message or a generic failure toast.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ActLogin extends AppCompatActivity implements TextView.OnEditorActionListener,View.OnClickListener {
	private AppCompatAutoCompleteTextView email,password;
	/**
	 * Snapshots of the field text taken by validateForm; onPostExecute reads emailS to remember
	 * the last user.
	 */
	private String emailS,passwordS;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actlogin);

		if (MyApplication.prefs.getBoolean("loggedIn",false)) {
			MyApplication.self.user = User.fromPrefs();
			startActivity(new Intent(this,ActMain.class));
		}

		email = (AppCompatAutoCompleteTextView) findViewById(R.id.email);
		password = (AppCompatAutoCompleteTextView) findViewById(R.id.password);
		password.setOnEditorActionListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		// Prefills the email field with the address saved by the last successful login.
		if(MyApplication.prefs.getString("last_user_to_log_in", "")!=null && !MyApplication.prefs.getString("last_user_to_log_in", "").equals("") ) {
			email.setText(MyApplication.prefs.getString("last_user_to_log_in", ""));
		}
	}

	/**
	 * Any editor action on the password field, whatever its action id or key, starts login and
	 * consumes the event.
	 */
	@Override public boolean onEditorAction(TextView textview,int id,KeyEvent key) {
		switch(textview.getId()) {
			case R.id.password:
				startLogin();
				return(true);
		}
		return(false);
	}

	@Override public void onClick(View view) {
		switch(view.getId()) {
			case R.id.login:
				startLogin();
				break;
		}
	}

	/**
	 * The flag is passed through each validateField call, so the result is false if either field
	 * fails, and both fields are still checked.
	 */
	private boolean validateForm() {
		boolean areinputsvalid = true;
		emailS = email.getText().toString();
		areinputsvalid = Misc.validateField(areinputsvalid,ActLogin.this,emailS,email);
		passwordS = password.getText().toString();
		areinputsvalid = Misc.validateField(areinputsvalid,ActLogin.this,passwordS,password);
		return(areinputsvalid);
	}

	private void startLogin() {
		if(!validateForm()) return;
		Misc.hideKeyboard(ActLogin.this);
		new LoginTask(emailS, passwordS).execute((Void)null);
	}

	private class LoginTask extends AsyncTask<Void,Void,JSONObject> {
		private String email,password;
		private ProgressDialog progressdlg;

		public LoginTask(String email, String password) {
			this.email = email;
			this.password = password;
			progressdlg = Misc.MyProgressDialog(ActLogin.this);
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			String fullurl = "https://api.shop.example:8443/api/v2/authenticate";
			// Uri.encode percent-encodes each value so characters such as & or = in the password
			// cannot split the form body.
			String params = "email=" + Uri.encode(email) + "&pass=" + Uri.encode(password);
			return (Misc.callApi(fullurl, params));
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			try {
				// Wrapped so that a failure while closing the dialog does not skip handling the
				// response.
				progressdlg.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared first so that a failed attempt leaves no earlier user in place.
			MyApplication.self.user = null;
			try {
				// A missing success key makes getBoolean throw, which the catch turns into the
				// generic toast; a null result from User.fromJson also ends there.
				if(response != null && response.getBoolean("success") && response.has("user")) {
					MyApplication.self.user = User.fromJson(response.getJSONObject("user"));
					if(MyApplication.self.user != null) {
						SharedPreferences.Editor editor = MyApplication.prefs.edit();
						editor.putBoolean("loggedIn",true);
						editor.putString("last_user_to_log_in",emailS);
						editor.commit();
						startActivity(new Intent(ActLogin.this,ActMain.class).putExtra("from","login"));
						return;
					}
				} else if(response != null && response.has("message")) {
					Toast.makeText(ActLogin.this, response.getString("message"), Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a null response, a parse error, a null user, or a response with neither
			// success plus user nor a message.
			Toast.makeText(ActLogin.this,getString(R.string.FailedSignIn),Toast.LENGTH_SHORT).show();
		}
	}
}
