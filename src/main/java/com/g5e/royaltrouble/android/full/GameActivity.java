/*
 * Runs the game activity on KissEngineActivity, starting a KDNativeContext ahead of the engine's
 * onCreate and stopping it ahead of the engine's onDestroy. After engine setup it registers with
 * PushManager and stores the activity in a static field that the static sendTag method uses as its
 * context. That field stays null if registration has not yet succeeded. Results from started
 * activities go to the KDNativeContext, then the superclass.
 */
package com.g5e.royaltrouble.android.full;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.arellomobile.android.push.PushManager;
import com.g5e.KDNativeContext;
import com.gardeza.engine.KissEngineActivity;

import java.util.HashMap;
import java.util.Map;

public class GameActivity extends KissEngineActivity {
	/**
	 * Written only once push startup succeeds; read by sendTag.
	 */
	private static KissEngineActivity m_PushwooshContext = null;

    public KDNativeContext g5;

    public GameActivity() {
    	super(true, false);
    	Log.d("GameActivity", "##########    GameActivity constructor     ##########");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Log.v("GameActivity", "onCreate");

	    Log.d("GameActivity", "############ XPROMO: KDNativeContext()");

	    // Started before super.onCreate, so it is already running during engine setup.
	    g5 = new KDNativeContext(this);
	    g5.start();

	    super.setPackageName("com.g5e.royaltrouble.android.full");

		super.onCreate(savedInstanceState);

		try {
			String PUSHWOOSH_APPLICATION_ID = "YOUR_PUSHWOOSH_APP_ID";
			String PUSHWOOSH_SENDER_ID = "YOUR_GCM_SENDER_ID";
			Log.v("GameActivity", "Trying to register for pushwoosh - PUSHWOOSH_APPLICATION_ID "+PUSHWOOSH_APPLICATION_ID+" PUSHWOOSH_SENDER_ID "+PUSHWOOSH_SENDER_ID);
			final PushManager pushManager = new PushManager(this, PUSHWOOSH_APPLICATION_ID, PUSHWOOSH_SENDER_ID);

			pushManager.onStartup(this);
			m_PushwooshContext = this;
		} catch (Throwable t) {
			Log.e("Pushwoosh", t.toString());
		}
	}

	@Override
	protected void onDestroy() {
		g5.stop();

		super.onDestroy();
	}

	/**
	 * Sends a single tag through PushManager using the stored static context; errors are logged
	 * and dropped.
	 */
	public static void sendTag(String _name, Object _value) {
		try {
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put(_name, _value);
			PushManager.sendTags(m_PushwooshContext, tags, null);
		} catch (Throwable t) {
			Log.e("Pushwoosh", t.toString());
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded to g5 first, then to the engine.
		g5.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
    }
}
