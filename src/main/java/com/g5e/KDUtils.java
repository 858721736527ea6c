/*
 * Answers two questions about the display for a Context: its full size in pixels, read from the
 * window service's default display, and whether its configured screen-size class is large or
 * bigger.
 */
package com.g5e;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class KDUtils
{

	/**
	 * The metrics of the whole display, system bars included.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getRealMetrics(metrics);
		return metrics;
	}

	public static boolean isTabletDisplay(Context context)
	{
		// Masking keeps only the size bits, so LARGE and XLARGE pass while SMALL, NORMAL and
		// UNDEFINED fail.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
