/*
 * Returns the pixel width or height of the context's default display. On API level 13
 * (HONEYCOMB_MR2) and later it reads a Point filled by Display.getSize; on older releases it falls
 * back to the deprecated getWidth/getHeight.
 */
package si.pd.copatibility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class Commons {

	@SuppressLint("NewApi")
	public static int getScreenWidth(Context ctx) {
		int width;
		Display display = ((WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// SuppressLint("NewApi") silences the lint warning for getSize, which is only reached when
		// this runtime SDK check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else
			width = display.getWidth(); // Deprecated

		return width;
	}

	@SuppressLint("NewApi")
	public static int getScreenHeight(Context ctx) {
		int height;
		Display display = ((WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Same version split as getScreenWidth, taking the y coordinate instead of x.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		} else
			height = display.getHeight(); // Deprecated

		return height;
	}
}
