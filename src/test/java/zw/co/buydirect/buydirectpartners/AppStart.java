/*
 * Boots the app under Robolectric as a device launch would: the launcher intent comes from the
 * package manager, its activity is built and brought up, and the visible view tree is printed as
 * an indented outline. It asserts nothing.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (not a test of the suite): the stand-in up, MyApplication made from the manifest, the
 * launcher activity started, and what its screen shows printed.
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = MyApplication.self.getPackageManager().getLaunchIntentForPackage(MyApplication.self.getPackageName());
		// The class is loaded by name from the launch intent, so whichever activity the manifest
		// marks as launcher is the one started; setup runs it through create, start and resume.
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println(MyApplication.self.getClass().getSimpleName() + " started " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		print(screen.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE returns before any recursion, so its whole subtree is left
		// out of the outline.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"" + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
