/*
 * A surface view that native code renders into, forwarding touch, hover, pointer, joystick, key
 * and text input, window focus and surface loss to a native handle. realize installs it as the
 * activity's content and returns the surface holder; destroy zeroes the handle, after which every
 * forwarded event carries 0. Soft keyboard state is tracked through a result receiver, and
 * isReadyToShow waits for a surface and at least one native swap.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback, KDActivity.SplashDelayer
{

	/**
	 * Receives the outcome of each show or hide request and updates m_IsKeyboardShown through a
	 * handler on the constructing thread.
	 */
	protected ResultReceiver m_KeyboardResultReceiver;
	protected boolean m_IsKeyboardShown;
	protected long m_NativeHandle;

	private KDNativeWindow(Context context)
	{
		super(context);
		this.setFocusableInTouchMode(true);

		//create a ResultReceiver to receive updates with regards to the available Android software keyboard
		this.m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				// Any result other than the two hidden ones counts as shown, so RESULT_SHOWN and
				// RESULT_UNCHANGED_SHOWN both set true.
				if ((InputMethodManager.RESULT_HIDDEN != resultCode) && (InputMethodManager.RESULT_UNCHANGED_HIDDEN != resultCode))
					KDNativeWindow.this.m_IsKeyboardShown = true;
				else
					KDNativeWindow.this.m_IsKeyboardShown = false;
			}
		};

		this.getHolder().addCallback(this);
	}

	public KDNativeWindow(Context context, long handle)
	{
		this(context);
		this.m_NativeHandle = handle;
	}

	public SurfaceHolder realize()
	{
		KDNativeActivity activity = (KDNativeActivity) this.getContext();
		// With no fixed orientation the view fills the parent; otherwise it is sized to the
		// display's pixel metrics at the time of the call.
		if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ||
			activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
		{
			activity.setContentView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT | Gravity.RIGHT | Gravity.BOTTOM));
		}
		else
		{
			DisplayMetrics metrics = KDUtils.getDisplayMetrics(activity);
			activity.setContentView(this, new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
		}
		this.requestFocus();

		// If the window already has focus, native is told so now rather than waiting for a change.
		if (this.hasWindowFocus())
			this.onWindowFocusChanged(true);

		return this.getHolder();
	}

	public void destroy()
	{
		this.m_NativeHandle = 0;
	}

	public void setSize(int width, int height)
	{
		// Fixes the surface buffer size, which the system scales to the view's size.
		this.getHolder().setFixedSize(width, height);
	}

	public void showKeyboard(boolean shown)
	{
		InputMethodManager manager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (shown)
			manager.showSoftInput(this, 0, this.m_KeyboardResultReceiver);
		else
			manager.hideSoftInputFromWindow(this.getWindowToken(), 0, this.m_KeyboardResultReceiver);
	}

	public boolean isKeyboardShown()
	{
		return this.m_IsKeyboardShown;
	}

	public void surfaceCreated(SurfaceHolder holder) {}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		nativeOnSurfaceDestroyed(this.m_NativeHandle);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// The pointer class is checked first, so a source that is both pointer and joystick goes
		// to the pointer path; other sources get the default handling.
		return ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)?
			KDNativeWindow.nativeOnPointerEvent(this.m_NativeHandle, event):
			((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)?
				KDNativeWindow.nativeOnJoystickEvent(this.m_NativeHandle, event):
				super.onGenericMotionEvent(event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return KDNativeWindow.nativeOnPointerEvent(this.m_NativeHandle, event);
	}

	@Override
	public boolean onHoverEvent(MotionEvent event)
	{
		return KDNativeWindow.nativeOnPointerEvent(this.m_NativeHandle, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The raw key is always sent first and only its result decides the return value; the extra
		// events below are side effects.
		boolean result = KDNativeWindow.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), event.getKeyCode(), event);

		switch (event.getKeyCode())
		{
		// Gamepad A is also sent as ENTER and B as BACK.
		case KeyEvent.KEYCODE_BUTTON_A:
			KDNativeWindow.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
			break;

		case KeyEvent.KEYCODE_BUTTON_B:
			KDNativeWindow.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
			break;

		// Enter and Delete produce '\n' and '\b' character events; other keys send their Unicode
		// character only when getUnicodeChar returns nonzero.
		case KeyEvent.KEYCODE_ENTER:
			KDNativeWindow.nativeOnCharEvent(this.m_NativeHandle, '\n', event);
			break;

		case KeyEvent.KEYCODE_DEL:
			KDNativeWindow.nativeOnCharEvent(this.m_NativeHandle, '\b', event);
			break;

		default:
			int unichar = event.getUnicodeChar();
			if (0 != unichar)
				KDNativeWindow.nativeOnCharEvent(this.m_NativeHandle, unichar, event);
			break;
		}

		// A key native left unhandled is offered again as a gamepad event.
		if (!result)
			result = KDNativeWindow.nativeOnGamepadEvent(this.m_NativeHandle, event.getAction(), event.getKeyCode(), event);
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = KDNativeWindow.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), event.getKeyCode(), event);

		// Key-up sends no character events, so each typed character is delivered once, on
		// key-down.
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_BUTTON_A:
			KDNativeWindow.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
			break;

		case KeyEvent.KEYCODE_BUTTON_B:
			KDNativeWindow.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
			break;

		default:
			break;
		}

		if (!result)
			result = KDNativeWindow.nativeOnGamepadEvent(this.m_NativeHandle, event.getAction(), event.getKeyCode(), event);
		return result;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		// Key code 0 carries a string of characters; each is sent as its own character event and
		// the event is reported unhandled.
		if (0 == keyCode)
		{
			String chars = event.getCharacters();
			for (int i = 0; i < chars.length(); ++i)
				KDNativeWindow.nativeOnCharEvent(this.m_NativeHandle, chars.charAt(i), event);
		}

		return false;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.inputType |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.inputType |= EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

		return new BaseInputConnection(this, false) {

			private final KeyEvent delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			private final KeyEvent delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

			// Deletions the input method requests as text edits become a DEL down and up, which
			// onKeyDown reports to native as '\b'; both events are built once and reused.
			@Override
			public boolean deleteSurroundingText(int before, int after)
			{
				KDNativeWindow.this.onKeyDown(KeyEvent.KEYCODE_DEL, this.delKeyDownEvent);
				KDNativeWindow.this.onKeyUp(KeyEvent.KEYCODE_DEL, this.delKeyUpEvent);
				return super.deleteSurroundingText(before, after);
			}

		};
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);

		KDNativeWindow.nativeOnFocusChanged(this.m_NativeHandle, hasWindowFocus);
	}

	public boolean isReadyToShow()
	{
		// Ready only when the holder has a surface and native reports a swap count above 0.
		return (null != this.getHolder().getSurface()) && (0 < KDNativeWindow.nativeGetSwapCount(this.m_NativeHandle));
	}

	static native boolean nativeOnKeyEvent(long handle, int type, int key, Object event);

	static native boolean nativeOnCharEvent(long handle, int chr, Object event);

	static native boolean nativeOnPointerEvent(long handle, MotionEvent event);

	static native boolean nativeOnJoystickEvent(long handle, MotionEvent event);

	static native boolean nativeOnGamepadEvent(long handle, int type, int key, Object event);

	static native void nativeOnFocusChanged(long handle, boolean focus);

	static native void nativeOnSurfaceDestroyed(long handle);

	static native int nativeGetSwapCount(long handle);

}
