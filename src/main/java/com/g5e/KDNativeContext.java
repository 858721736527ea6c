package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The Java side of the native KD runtime of one activity: its life and results go to the native
 * side.
 */
public class KDNativeContext
{

	static
	{
		System.loadLibrary("game");
	}

	/**
	 * Runs what the runtime hands to the main thread.
	 */
	public static final Handler dispatchMainQueue = new Handler(Looper.getMainLooper());

	protected final Activity m_Activity;

	public KDNativeContext(Activity activity)
	{
		this.m_Activity = activity;
		KDNativeContext.nativeOnCreate(activity);
	}

	public void start()
	{
		KDNativeContext.nativeOnStart(this.m_Activity);
	}

	public void stop()
	{
		KDNativeContext.nativeOnStop(this.m_Activity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		KDNativeContext.nativeOnActivityResult(this.m_Activity, requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		KDNativeContext.nativeOnRequestPermissionsResult(this.m_Activity, requestCode, permissions, grantResults);
	}

	static native void nativeOnCreate(Activity activity);

	static native void nativeOnStart(Activity activity);

	static native void nativeOnStop(Activity activity);

	static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	static native void nativeOnRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

}
