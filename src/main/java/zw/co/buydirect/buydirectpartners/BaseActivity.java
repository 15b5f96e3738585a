/*
 * Base screen that, on every resume, tints the action bar and, on Lollipop and later, the status
 * bar with the signed-in user's primary colour, then asks the server for the latest app version.
 * CheckVersionTask fetches the version number off the main thread. Back on the main thread, it
 * compares that number with the installed version code and shows a blocking upgrade message when
 * the installed one is older. The upgrade dialog is kept in a field so a repeat check does not
 * stack a second one.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    private AlertDialog upgradeDialog;

    protected void onCreate(Bundle savedInstanceState,String screenTitle, int logoType) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Any failure here is swallowed so the screen still resumes, for example when there is no
        // user yet or Color.parseColor rejects the colour string.
        try {
            // The stored colour has no leading hash; one is prepended, so a value like ff5722
            // becomes #ff5722.
            if (MyApplication.self.user.primaryColor != null && !MyApplication.self.user.primaryColor.isEmpty())
                setActionBarColor("#" + MyApplication.self.user.primaryColor);
        } catch (Exception e){
            //do nothing
        }
    }

    public void setActionBarColor(String actionBarColor) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(actionBarColor)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(actionBarColor));
        }
        // The version check runs only from here, so it happens only when a colour was applied.
        new CheckVersionTask().execute();
    }

    class CheckVersionTask extends AsyncTask<String,Void,Integer> {
        private Exception exception;

        protected Integer doInBackground(String... APIs) {
            Log.d("BWS", "RESUME: check app version");
            try {
                JSONObject o = Misc.callApi("https://appserver.example:8443/api/v2/appversion");
                // A reply without a Version field yields 0, which never triggers the prompt
                // because the installed code would have to be below zero.
                return o.optInt("Version", 0);

            } catch (Exception e) {
                return -1;
            }
        }

        protected void onPostExecute(Integer serverVersion) {
            Log.d("BWS", "Server version: " + serverVersion);
            // Stays 0 if the package lookup fails, so any positive server version then prompts.
            int versionCode = 0;
            try {
                versionCode = BaseActivity.this.getApplicationContext().getPackageManager()
                        .getPackageInfo(BaseActivity.this.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // -1 means the check failed, so no prompt is shown. The dialog cannot be cancelled and
            // has no buttons; a finishing screen, or one that shows it already, gets none.
            if (serverVersion > -1 && versionCode < serverVersion && !isFinishing() && (upgradeDialog == null || !upgradeDialog.isShowing()))
                upgradeDialog = new AlertDialog.Builder(BaseActivity.this).setMessage("Please upgrade your app to the latest version via the Google Play Store").setCancelable(false).show();
        }
    }

}
