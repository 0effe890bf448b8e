/*
 * Converts dp to pixels from the display metrics of the given context, rounding to the nearest
 * pixel.
 */
package com.cd.ll.game.common.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp 换算为像素，以及屏幕尺寸。
 */
public class UtilDPI {

	public static int getInt(Context context, int dp) {
		// Example: 3 dp at density 1.5 is 4.5; adding 0.5 gives 5.0, so 5 pixels.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 按纵向实际 dpi 换算 */
	public static int getIntY(Context context, int dp) {
		// Example: 10 dp with a ydpi of 320 is 10 × 320 / 160 = 20 pixels.
		return (int) (dp * context.getResources().getDisplayMetrics().ydpi
				/ DisplayMetrics.DENSITY_DEFAULT + 0.5f);
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
}
