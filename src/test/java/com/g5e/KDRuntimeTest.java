/*
 * Robolectric tests that build a KDNativeActivity and create each KD window type the way the
 * native side does. Each test drives its window through Android input and view calls, then checks
 * which native calls it made by reading logs("libgame"). The log is cleared after setup, so each
 * test sees only its own calls; the last test checks the splash that KDActivity keeps over the
 * content.
 */
package com.g5e;

import static com.gardeza.engine.GameActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The KD runtime's windows, each created as the native side creates it, in a KDNativeActivity. */
@RunWith(RobolectricTestRunner.class)
public class KDRuntimeTest {
	private KDNativeActivity activity;
	private ViewGroup content;

	@Before
	public void startActivity() {
		// setup runs create, start, postCreate, resume and visible, so the native context has
		// started and the splash check has been posted before each test.
		activity = Robolectric.buildActivity(KDNativeActivity.class).setup().get();
		content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Clearing here drops the calls made while the activity started, so the assertions on
		// logs("libgame") count only the test's own calls.
		ShadowLog.clear();
	}

	/**
	 * Polls every 10 ms, running the main looper's pending tasks each time, until the given call
	 * is logged; the assertion fails the test once 10 seconds have passed.
	 */
	private static void idleUntilLogged(String call) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !logs("libgame").contains(call); Thread.sleep(10)) {
			assertTrue("waiting for " + call, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void nativeWindowRealizesAndHandsInputToNative() {
		// 7 comes back as the first argument of every native call logged below.
		KDNativeWindow window = new KDNativeWindow(activity, 7);
		assertNotNull(window.realize());
		// realize puts the window straight into the content frame.
		assertSame(window, content.getChildAt(0));
		window.setSize(64, 48);

		window.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		window.onKeyUp(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
		window.onKeyDown(KeyEvent.KEYCODE_Q, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
		// Each key gives three calls in order: a key event, then a second key event or a char
		// event, then a gamepad event; the middle argument is 0 for down and 1 for up, and the
		// third argument is the Android key code for the first and last call.
		assertEquals(Arrays.asList(
				"KDNativeWindow.nativeOnKeyEvent(7, 0, 96)", "KDNativeWindow.nativeOnKeyEvent(7, 0, 66)", "KDNativeWindow.nativeOnGamepadEvent(7, 0, 96)",
				"KDNativeWindow.nativeOnKeyEvent(7, 1, 97)", "KDNativeWindow.nativeOnKeyEvent(7, 1, 4)", "KDNativeWindow.nativeOnGamepadEvent(7, 1, 97)",
				"KDNativeWindow.nativeOnKeyEvent(7, 0, 45)", "KDNativeWindow.nativeOnCharEvent(7, 113)", "KDNativeWindow.nativeOnGamepadEvent(7, 0, 45)"),
				logs("libgame"));

		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		window.showKeyboard(true);
		assertTrue(shadowOf(manager).isSoftInputVisible());
		// The test plays the input method's answer itself; isKeyboardShown follows the result code
		// once the main looper has run the receiver.
		window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(window.isKeyboardShown());
		window.showKeyboard(false);
		window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_UNCHANGED_HIDDEN, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(window.isKeyboardShown());

		// Robolectric's surface holder has no surface: not ready to show yet.
		assertFalse(window.isReadyToShow());
	}

	@Test
	public void uiWindowLoadsALayoutPackageAndServesItsChildren() throws Exception {
		KDNativeUIWindow window = new KDNativeUIWindow(activity, 5);
		window.realize();
		assertSame(window, content.getChildAt(0));

		// The package at target/ui.apk must exist and hold views tagged title and play; the load
		// callback reports 99 back as its first argument.
		window.loadAsync(new File("target/ui.apk").getAbsolutePath(), 99);
		idleUntilLogged("KDNativeUIWindow.handleLoadCallback(99, 0)");

		// Child properties are addressed by the child's tag and a KD property constant.
		assertEquals("Title", window.getChildPropertyc("title", KDNativeUIWindow.KD_WINDOWPROPERTY_CAPTION));
		window.setChildPropertyc("title", KDNativeUIWindow.KD_WINDOWPROPERTY_CAPTION, "Royal");
		assertEquals("Royal", window.getChildPropertyc("title", KDNativeUIWindow.KD_WINDOWPROPERTY_CAPTION));
		assertTrue(window.getChildPropertyb("play", KDNativeUIWindow.KD_WINDOWPROPERTY_VISIBILITY));
		window.setChildPropertyb("play", KDNativeUIWindow.KD_WINDOWPROPERTY_VISIBILITY, false);
		assertFalse(window.getChildPropertyb("play", KDNativeUIWindow.KD_WINDOWPROPERTY_VISIBILITY));

		window.findViewWithTag("play").performClick();
		// The click is reported with the window's handle 5 and the action ui:play.
		assertTrue(logs("libgame").contains("KDNativeUIWindow.handleChildClicked(5, ui:play)"));
		// A clickable child with no content description names no action.
		int calls = logs("libgame").size();
		window.findViewWithTag("title").performClick();
		assertEquals(calls, logs("libgame").size());

		try {
			// A boolean read of a caption property throws KDNativeError instead of returning a
			// default, and the test pins its code.
			window.getChildPropertyb("title", KDNativeUIWindow.KD_WINDOWPROPERTY_CAPTION);
			fail();
		} catch (KDNativeError error) {
			assertEquals(0x1F, error.code);
		}

		window.loadAsync(new File("target/no-such.apk").getAbsolutePath(), 100);
		// A missing file still gets a callback with its token 100, but with result 18.
		idleUntilLogged("KDNativeUIWindow.handleLoadCallback(100, 18)");

		// destroy takes the window back out of the content frame.
		window.destroy();
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void modalWebWindowHasItsCloseButtonAndTalksToNative() throws InterruptedException {
		// With a url argument the window becomes modal: it sits inside a background layout with a
		// close button, and both a click on that button and the back key report the given url.
		KDNativeWebWindow window = new KDNativeWebWindow(activity, 3, 10, "ui:close");
		window.realize();
		RelativeLayout background = (RelativeLayout) content.getChildAt(0);
		assertSame(background, window.getParent());
		assertEquals(0xBF000000, ((ColorDrawable) background.getBackground()).getColor());
		assertEquals(16, ((RelativeLayout.LayoutParams) window.getLayoutParams()).leftMargin);
		assertEquals(23, ((RelativeLayout.LayoutParams) window.getLayoutParams()).topMargin);

		// The close button is the background's second child.
		ImageButton close = (ImageButton) background.getChildAt(1);
		assertEquals(32, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
		close.performClick();
		window.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		window.loadHtml("<p>Hi</p>");
		// loadHtml passes the markup URL-encoded, as the expected data shows.
		assertEquals("%3Cp%3EHi%3C%2Fp%3E", shadowOf(window).getLastLoadData().data);
		window.runScript("1+1", 42);
		assertEquals("1+1", shadowOf(window).getLastEvaluatedJavascript());
		// The test fires the script callback itself with "2", which reaches native as
		// onScriptResult with the token 42 that was given to runScript.
		shadowOf(window).getLastEvaluatedJavascriptCallback().onReceiveValue("2");

		// Only the last three calls are checked: the close button, the back key, then the script
		// result.
		assertEquals(Arrays.asList("KDNativeWebWindow.handleUrlLoad(3, ui:close)",
				"KDNativeWebWindow.handleUrlLoad(3, ui:close)", "KDNativeWebWindow.onScriptResult(42, 2)"),
				logs("libgame").subList(logs("libgame").size() - 3, logs("libgame").size()));

		window.destroy();
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void plainWebWindowBackGivesUiBackUntilThePageHasACloseLink() {
		// Without a url argument the window goes into the content frame directly, with no
		// background.
		KDNativeWebWindow window = new KDNativeWebWindow(activity, 4);
		window.realize();
		assertSame(window, content.getChildAt(0));

		// Back reports ui:back while the page has no close link, and ui:close once the loaded HTML
		// has an anchor to ui:close.
		window.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		window.loadHtml("<a href='ui:close'>Close</a>");
		window.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// loadUrl reports nothing to native, while a link that the WebViewClient overrides is
		// reported, as the expected list shows.
		window.loadUrl("file:///android_asset/page.html");
		shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "ui:buy");

		assertEquals(Arrays.asList("KDNativeWebWindow.handleUrlLoad(4, ui:back)",
				"KDNativeWebWindow.handleUrlLoad(4, ui:close)", "KDNativeWebWindow.handleUrlLoad(4, ui:buy)"), logs("libgame"));
		assertEquals("file:///android_asset/page.html", shadowOf(window).getLastLoadedUrl());
	}

	@Test
	public void splashStaysUntilTheContentIsReadyToShow() {
		// A one-element array, so the local class can read the flag and the test can flip it.
		final boolean[] ready = {false};
		class Delayer extends View implements KDActivity.SplashDelayer {
			Delayer() {
				super(activity);
			}

			public boolean isReadyToShow() {
				return ready[0];
			}
		}

		assertNotNull(activity.m_Splash.getParent());
		// The splash check posts itself again every 100 ms, so a second of idling runs it about
		// ten times.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNotNull(activity.m_Splash.getParent()); // no content yet

		// A Delayer as the only content view keeps the splash up while its isReadyToShow returns
		// false.
		activity.setContentView(new Delayer());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNotNull(activity.m_Splash.getParent());

		ready[0] = true;
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Once the flag is set, the next check removes the splash from the decor view.
		assertNull(activity.m_Splash.getParent());
	}
}
