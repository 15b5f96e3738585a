/*
 * Activity whose whole content view is a SignatureLayout built with this activity.
 */
package zw.co.buydirect.buydirectpartners;

import android.os.Bundle;

public class SignatureActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(new SignatureLayout(this));
	}
	
}
