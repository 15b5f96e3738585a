package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The sync screen: a button that starts the Syncer and a line that follows its events.
 */
public class FrgSync extends Fragment implements Syncer.IListener {

	private TextView status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.self.syncer.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frgsync, container, false);
		status = (TextView) view.findViewById(R.id.status);
		view.findViewById(R.id.start_sync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.self.syncer.start();
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		MyApplication.self.syncer.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Events arrive on several threads; the status line is set on the UI thread.
	 */
	@Override
	public void onSyncEvent(final int event) {
		final Activity act = getActivity();
		if (act == null)
			return;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status != null)
					status.setText(act.getResources().getStringArray(R.array.SyncEvents)[event]);
			}
		});
	}
}
