/*
 * Starts each of the three GameActivity variants under Robolectric and checks what their shared
 * KissEngineActivity base sets up: the content URL, which views are visible, the screen size, and
 * the order of native lifecycle calls. Lines logged under the "libgame", "PushManager", "Kiss" and
 * "Pushwoosh" tags are the record of calls, so each check clears ShadowLog before the step it
 * inspects. The push test clears a private static context by reflection so that no activity has
 * set up push when it starts.
 */
package com.gardeza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three GameActivity variants as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Returns, in logging order, the messages logged under tag, with one leading bracketed prefix
	 * and its space removed, so "[GameThread] X()" is compared as "X()". A message with no such
	 * prefix is kept as it is.
	 */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.equals(tag))
				messages.add(item.msg.replaceFirst("^\\[[^\\]]*\\] ", ""));
		return messages;
	}

	@Test
	public void eachVariantSetsUpTheEngineAndRunsItsKDContext() {
		for (Class<? extends KissEngineActivity> variant : Arrays.asList(
				com.g5e.royaltrouble.android.GameActivity.class,
				com.g5e.royaltrouble.android.full.GameActivity.class,
				com.g5e.royaltrouble2.android.GameActivity.class)) {
			// Cleared for each variant so that the count of three below sees only this variant's
			// start and stop, and not the lines left by earlier variants.
			ShadowLog.clear();
			ActivityController<? extends KissEngineActivity> controller = Robolectric.buildActivity(variant).setup();
			KissEngineActivity activity = controller.get();

			assertEquals("content://" + variant.getPackage().getName() + ".provider", activity.contentURL());
			assertEquals(View.VISIBLE, activity.gameView.getVisibility());
			assertEquals(View.GONE, activity.videoView.getVisibility());
			assertEquals(View.GONE, activity.subtitlesView.getVisibility());
			// This is the size the activity reports under Robolectric's default screen. The movie
			// test computes its expected margins from the same 320 by 470.
			assertEquals(320, activity.width);
			assertEquals(470, activity.height);

			// Pausing, stopping and destroying add only one native call, nativeOnStop. With
			// onCreate and onStart that gives exactly three libgame lines; no separate pause or
			// destroy line is expected.
			controller.pause().stop().destroy();
			List<String> calls = logs("libgame");
			assertEquals(3, calls.size());
			assertTrue(calls.get(0).startsWith("KDNativeContext.nativeOnCreate(" + variant.getName()));
			assertTrue(calls.get(1).startsWith("KDNativeContext.nativeOnStart("));
			assertTrue(calls.get(2).startsWith("KDNativeContext.nativeOnStop("));
			// This line is logged by PushManager.onStartup, which shows that every variant
			// registers push during setup.
			assertTrue(logs("PushManager").get(0).startsWith("registered "));
		}
	}

	@Test
	public void resultsReachTheKDContextThenTheEngine() {
		com.g5e.royaltrouble2.android.GameActivity activity =
				Robolectric.buildActivity(com.g5e.royaltrouble2.android.GameActivity.class).setup().get();
		// Cleared after setup so that libgame index 0 is the activity result and not a lifecycle
		// call.
		ShadowLog.clear();

		activity.onActivityResult(7, Activity.RESULT_OK, new Intent("picked"));
		activity.onRequestPermissionsResult(8, new String[] {"android.permission.CAMERA"}, new int[] {0});

		List<String> calls = logs("libgame");
		// 7 is the request code and -1 is Activity.RESULT_OK. They are passed on in that order,
		// before the intent's string form.
		assertTrue(calls.get(0).matches("KDNativeContext.nativeOnActivityResult\\(.*, 7, -1, Intent \\{ act=picked \\}\\)"));
		assertTrue(calls.get(1).endsWith(", 8, [android.permission.CAMERA], [0])"));
		// Index 1 of the whole, unfiltered log. The native result line sits at index 0, so the
		// engine's "Kiss" line coming next shows that the native context hears of the result
		// first.
		ShadowLog.LogItem engine = ShadowLog.getLogs().get(1);
		assertEquals("Kiss", engine.tag);
		assertEquals("onActivityResult: request 7, result -1", engine.msg);
	}

	@Test
	public void sendTagReachesPushOnlyAfterPushSetup() throws Exception {
		// As in a new process: push is not set up yet.
		Field context = com.g5e.royaltrouble.android.full.GameActivity.class.getDeclaredField("m_PushwooshContext");
		context.setAccessible(true);
		// Field.set takes a null instance for a static field, and the value written is also null.
		context.set(null, null);

		com.g5e.royaltrouble.android.full.GameActivity.sendTag("level", 3);
		assertTrue(logs("PushManager").isEmpty());
		// sendTag returns normally here; the refusal shows up only as a line under the Pushwoosh
		// tag, and nothing reaches PushManager.
		assertTrue(logs("Pushwoosh").get(0).contains("sendTags without a context"));

		Robolectric.buildActivity(com.g5e.royaltrouble.android.full.GameActivity.class).setup();
		com.g5e.royaltrouble.android.full.GameActivity.sendTag("level", 4);
		// Index 1 because index 0 is the "registered" line from setup. The Pushwoosh count staying
		// at one shows that the second call was not refused.
		assertEquals("sendTags {level=4}", logs("PushManager").get(1));
		assertEquals(1, logs("Pushwoosh").size());
	}
}
