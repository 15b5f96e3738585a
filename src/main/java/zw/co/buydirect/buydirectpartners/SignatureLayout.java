/*
 * Collects a hand-drawn signature. Touches on the pad extend one shared Path, and onDraw paints it
 * with the same Paint that save later uses to render it into a bitmap. The signed flag records
 * whether any touch has reached the pad since the last Clear. The file's path goes back through
 * setResult, so only a caller that started the activity for a result receives it.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The signature screen's content: an area that draws the finger's strokes, Clear and Save. Save
 * writes the drawing to a PNG file in docsDir and finishes the activity with its path in "path".
 */
public class SignatureLayout extends LinearLayout {

	private final Activity activity;
	/**
	 * Shared by the pad's onDraw, its touch handler, Clear and save; every stroke since the last
	 * Clear is held in this one path.
	 */
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Set by any touch on the pad and reset by Clear; save checks it so that a blank pad is never
	 * written.
	 */
	private boolean signed;
	private final View pad;

	public SignatureLayout(Activity activity) {
		super(activity);
		this.activity = activity;
		setOrientation(VERTICAL);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);

		pad = new View(activity) {
			@Override
			protected void onDraw(Canvas canvas) {
				canvas.drawPath(path, paint);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// A down event starts a new subpath so separate strokes are not joined by a line;
				// every other action, move and up included, extends the current stroke.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					path.moveTo(event.getX(), event.getY());
				else
					path.lineTo(event.getX(), event.getY());
				signed = true;
				invalidate();
				// Returning true claims the gesture, so the pad keeps receiving the move and up
				// events that follow a down.
				return true;
			}
		};
		pad.setBackgroundColor(Color.WHITE);
		// Zero height with weight 1 gives the pad all the height that the button row leaves.
		addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(activity);
		addView(buttons);
		Button clear = new Button(activity);
		clear.setText("Clear");
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				path.reset();
				signed = false;
				pad.invalidate();
			}
		});
		buttons.addView(clear);
		Button save = new Button(activity);
		save.setText("Save");
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		buttons.addView(save);
	}

	private void save() {
		if (!signed) {
			Toast.makeText(activity, "Please sign first", Toast.LENGTH_SHORT).show();
			return;
		}
		// The bitmap takes the pad's current size so the path's view coordinates land where they
		// were drawn; the white fill keeps the PNG from having a transparent background.
		Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
		File file = new File(MyApplication.self.docsDir, "SIG_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			// On failure the activity stays open with its drawing intact, so the user can press
			// Save again.
			Toast.makeText(activity, "The signature could not be saved", Toast.LENGTH_SHORT).show();
			return;
		}
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
		activity.finish();
	}
}
