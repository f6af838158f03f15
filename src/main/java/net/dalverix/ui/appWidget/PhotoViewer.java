/*
 * show resolves the relative path against external storage and has decode size the picture in two
 * passes. The first pass reads only the dimensions and picks a power-of-two sample size; the
 * second decodes the pixels at that size. The bitmap then becomes the only view of a new
 * full-screen Dialog. decode reads the activity's display metrics, so it needs a live activity.
 * Missing storage, a missing file or an unreadable image only logs, and nothing is shown.
 */
package net.dalverix.ui.appWidget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;

import net.dalverix.util.Debug;
import net.dalverix.util.UIUtils;

/**
 * Shows a chat picture from its file full screen on black; a tap closes it. The picture is scaled
 * down while decoding so that it fits the screen.
 */
public class PhotoViewer {

	private static final String TAG = PhotoViewer.class.getSimpleName();
	/**
	 * Owns each dialog and supplies the screen size that decode samples against.
	 */
	private final Activity activity;

	public PhotoViewer(Activity activity) {
		this.activity = activity;
	}

	/** path is relative to the SD card, as chat pictures are stored (BitmapUtil.loadBitmap). */
	public void show(String path) {
		File sd = UIUtils.getSDPath();
		Bitmap bitmap = sd == null ? null : decode(new File(sd, path).getPath());
		if (bitmap == null) {
			Debug.e(TAG, "cannot decode " + path);
			return;
		}
		// Each call builds a new dialog and keeps no reference to it, so only the tap below or the
		// Back key closes it.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView imageView = new ImageView(activity);
		imageView.setBackgroundColor(Color.BLACK);
		// FIT_CENTER scales the sampled bitmap up or down to fill the screen while keeping its
		// aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass fills in only the size; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A missing or non-image file leaves the size unset (not positive), which ends the decode
		// here.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int sample = 1;
		// Doubles the sample while half the current decoded size would still reach the screen in
		// either dimension. Example: a 4000x3000 picture on a 1080x1920 screen gives 2000 >= 1080,
		// so sample becomes 2. Then 1000 and 750 are both below, so 2 is kept and the picture
		// decodes at 2000x1500.
		while (options.outWidth / (sample * 2) >= dm.widthPixels
				|| options.outHeight / (sample * 2) >= dm.heightPixels) {
			sample *= 2;
		}
		// Fresh options turn inJustDecodeBounds off, so this pass decodes the pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
