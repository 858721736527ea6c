/*
 * A plain stand-in for the push SDK's PushManager: no registry serves that SDK, and the push
 * service is not rebuilt. It has only the members that the game calls: registering keeps the ids
 * and logs them, and sending tags logs the tags that would be sent.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class PushManager {
	private static final String TAG = "PushManager";

	private final String appId;
	private final String senderId;

	public PushManager(Context context, String appId, String senderId) {
		this.appId = appId;
		this.senderId = senderId;
	}

	public void onStartup(Context context) {
		Log.i(TAG, "registered " + context.getPackageName() + " as app " + appId + ", sender " + senderId);
	}

	/**
	 * listener would hear of the result; the game passes none.
	 */
	public static void sendTags(Context context, Map<String, Object> tags, Object listener) {
		if (context == null)
			throw new IllegalStateException("sendTags without a context: push is not set up");
		Log.i(TAG, "sendTags " + tags);
	}
}
