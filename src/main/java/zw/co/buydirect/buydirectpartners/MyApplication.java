package zw.co.buydirect.buydirectpartners;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The application object: prefs, the signed-in user, the cart, the picture cache and the Syncer.
 */
public class MyApplication extends Application {

	public static MyApplication self;
	public static SharedPreferences prefs;
	public static ArrayList<ProductID> productIDsList = new ArrayList<>();

	public User user;
	public Cart cart;
	public Syncer syncer;
	/**
	 * Product pictures, in internal files; camera and signature pictures, where the camera app can
	 * write. Logout empties both.
	 */
	public File prodPicsDir;
	public File docsDir;

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prodPicsDir = getFilesDir();
		docsDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		cart = new Cart();
		new BmpCache(this);
		// Last: its constructor already stores the cash loan product and copies its picture.
		syncer = new Syncer(this);
	}

	/**
	 * Stand-in for the hook of a crash-report service that this app doesn't hold: it reports
	 * nothing.
	 */
	public void checkForCrashes() {
	}
}
