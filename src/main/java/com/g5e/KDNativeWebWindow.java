/*
 * Shows HTML in a web view that reports page start, finish, errors and link navigation to a native
 * handle, and runs scripts whose results go back to native code. The modal constructor wraps the
 * web view in a dim, click-absorbing container with a border sized as a percentage of the screen,
 * optionally with a close button. realize and destroy add and remove that container rather than
 * the web view. The back key and the close button both pass a close URL to handleUrlLoad. A first
 * xpromo page is held back from drawing for about a second, and isReadyToShow stays false until a
 * frame is really drawn.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class KDNativeWebWindow extends WebView implements KDActivity.SplashDelayer
{

	private static Bitmap m_CloseButtonImage;

	/**
	 * Holds 0 when idle and 1 when armed by loadUrl, then the time in milliseconds of the first
	 * draw attempt, so onDraw uses it as both flag and timestamp.
	 */
	protected long m_IsXPHackNeeded;
	protected boolean m_IsRealized;
	protected long m_NativeHandle;
	protected String m_CloseButtonURL;

	/**
	 * The view actually added to the activity: the web view itself, or the Background container
	 * built by the modal constructor.
	 */
	protected View m_Background = this;

	@TargetApi(17)
	public KDNativeWebWindow(Context context)
	{
		super(context);

		this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT < 17)
			this.setBackgroundColor(Color.TRANSPARENT);

		WebSettings settings = this.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setDatabasePath(context.getDatabasePath("web").getParent());
		settings.setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= 16)
		{
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
		if (Build.VERSION.SDK_INT >= 17)
			settings.setMediaPlaybackRequiresUserGesture(false);

		if (KDUtils.isTabletDisplay(context))
			settings.setUserAgentString(settings.getUserAgentString().replaceFirst("\\)", " like Xoom\\)"));

		// Each page event is forwarded with the current handle; shouldOverrideUrlLoading returns
		// native's answer, so native decides which navigations the web view performs itself.
		this.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				KDNativeWebWindow.handlePageStarted(KDNativeWebWindow.this.m_NativeHandle);
			}

			public void onPageFinished(WebView view, String url)
			{
				KDNativeWebWindow.handlePageFinished(KDNativeWebWindow.this.m_NativeHandle);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				KDNativeWebWindow.handleReceivedError(KDNativeWebWindow.this.m_NativeHandle);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return KDNativeWebWindow.handleUrlLoad(KDNativeWebWindow.this.m_NativeHandle, url);
			}

		});

		this.addJavascriptInterface(this, "external");
	}

	public KDNativeWebWindow(Context context, long handle)
	{
		this(context);
		this.m_NativeHandle = handle;
	}

	public KDNativeWebWindow(Context context, long handle, int modal, String closebutton)
	{
		this(context, handle);

		DisplayMetrics metrics = KDUtils.getDisplayMetrics(context);
		this.m_Background = new Background(context);

		RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// modal is the percentage of the screen left as border, split evenly: with modal 20 on a
		// 1080 pixel wide screen each side gets 1080 * 20 / 200 = 108 pixels, so the page covers
		// 80 percent of the width.
		parameters.leftMargin = parameters.rightMargin = metrics.widthPixels * modal / 200;
		parameters.topMargin = parameters.bottomMargin = metrics.heightPixels * modal / 200;
		((ViewGroup) this.m_Background).addView(this, parameters);

		this.m_CloseButtonURL = closebutton;
		if (null != this.m_CloseButtonURL && this.m_CloseButtonURL.isEmpty())
			this.m_CloseButtonURL = null;

		if (null != this.m_CloseButtonURL)
		{
			if (null == KDNativeWebWindow.m_CloseButtonImage)
				KDNativeWebWindow.m_CloseButtonImage = KDNativeWebWindow.getClosePng(Math.round(metrics.density));

			ImageButton closeButton = new ImageButton(this.getContext());
			closeButton.setImageBitmap(KDNativeWebWindow.m_CloseButtonImage);
			closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			closeButton.setBackgroundDrawable(null);
			closeButton.setPadding(0, 0, 0, 0);
			closeButton.setFocusable(false);

			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					KDNativeWebWindow.handleUrlLoad(KDNativeWebWindow.this.m_NativeHandle, KDNativeWebWindow.this.m_CloseButtonURL);
				}
			});

			RelativeLayout.LayoutParams closeButtonParameters = new RelativeLayout.LayoutParams((MarginLayoutParams) parameters);
			closeButtonParameters.width = closeButtonParameters.height = Math.round(32 * metrics.density);

			// For a modal window each margin is pulled in by half the button size, so the button's
			// centre sits on the web view's top-left corner: at density 2 the button is 64 pixels
			// and a 108 pixel margin becomes 76.
			if (0 != modal)
			{
				closeButtonParameters.leftMargin -= closeButtonParameters.width / 2;
				closeButtonParameters.topMargin -= closeButtonParameters.height / 2;
				closeButtonParameters.rightMargin -= closeButtonParameters.width / 2;
				closeButtonParameters.bottomMargin -= closeButtonParameters.height / 2;
			}

			closeButtonParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			((ViewGroup) this.m_Background).addView(closeButton, closeButtonParameters);
		}
	}

	public void realize()
	{
		if (null != this.m_Background.getParent())
			throw new Error("Window already realized");

		KDNativeActivity.addContentView((Activity) this.getContext(), this.m_Background);
		this.requestFocus();
	}

	@Override
	public void destroy()
	{
		// The handle is cleared before detaching so callbacks during teardown carry 0; removing
		// the container detaches this view, and onDetachedFromWindow then runs the real WebView
		// destroy.
		this.m_NativeHandle = 0;

		if (this.hasFocus())
		{
			InputMethodManager manager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(this.getWindowToken(), 0, null);
		}
		KDNativeActivity.removeContentView((Activity) this.getContext(), this.m_Background);
		this.m_IsRealized = false;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		super.destroy();
	}

	public boolean setScrollingEnabled(boolean enabled)
	{
		this.setHorizontalScrollBarEnabled(enabled);
		this.setVerticalScrollBarEnabled(enabled);
		this.setOverScrollMode(enabled? View.OVER_SCROLL_IF_CONTENT_SCROLLS: View.OVER_SCROLL_NEVER);

		return enabled;
	}

	public void loadHtml(String html)
	{
		// A page that links to ui:close gains that URL as its close target when none was given, so
		// the back key follows it.
		if (null == this.m_CloseButtonURL && html.contains("href='ui:close'"))
			this.m_CloseButtonURL = "ui:close";

		if ("Amazon".equals(android.os.Build.MANUFACTURER) && "saturn".equals(android.os.Build.BOARD))
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		this.loadData(Uri.encode(html), "text/html;charset=UTF-8", null);
	}

	@TargetApi(19)
	public void runScript(String script, final long callback) throws InterruptedException
	{
		if (Build.VERSION.SDK_INT < 19)
		{
			StringBuilder code = new StringBuilder();
			code.append("javascript:");

			// With callback 42 the URL becomes javascript:try{external.onScriptResult(42,
			// eval('...'));}catch(e){console.log(e);external.onScriptResult(42, null);}, so a
			// throwing script still reports null.
			if (0 != callback)
				code.append("try{external.onScriptResult(" + callback + ", ");

			code.append("eval('");
			// Backslashes are doubled before quotes are escaped so the added escapes are not
			// doubled again, and newlines become spaces; a='x' turns into eval('a=\'x\'').
			code.append(script.replace("\\", "\\\\").replace('\n', ' ').replace("'", "\\'"));
			code.append("')");

			if (0 != callback)
				code.append(");}catch(e){console.log(e);external.onScriptResult(" + callback + ", null);}");

			// super.loadUrl bypasses this class's override, leaving the xpromo state untouched.
			super.loadUrl(code.toString());
		}
		else
		{
			ValueCallback<String> resultCallback = null;
			if (0 != callback)
			{
				resultCallback = new ValueCallback<String>() {
					public void onReceiveValue(String value)
					{
						KDNativeWebWindow.this.onScriptResult(callback, value);
					}
				};
			}

			this.evaluateJavascript(script, resultCallback);
		}
	}

	@Override
	public void loadUrl(String url)
	{
		// The hold is armed only before the first real draw and only for URLs ending in .html
		// under an xpromo/ directory; .../xpromo/a.html matches, .../xpromo/a.html?x=1 does not.
		// Any other non-null URL disarms it.
		if (null != url)
			this.m_IsXPHackNeeded = !this.m_IsRealized && url.matches(".*xpromo/.*\\.html$")?
				1:
				0;

		super.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// The back key-down is consumed so the web view does not navigate back itself; the
			// action happens on key-up.
			handled = true;
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			handled = KDNativeWebWindow.handleUrlLoad(this.m_NativeHandle, (null != this.m_CloseButtonURL)?
				this.m_CloseButtonURL:
				"ui:back");
			break;

		// Default behaviour
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}

		return handled;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (0 != this.m_IsXPHackNeeded)
		{
			// On the first draw after arming, 1 becomes the current time; every draw in the next
			// 1000 milliseconds only schedules another and returns without drawing.
			if (1 == this.m_IsXPHackNeeded)
				this.m_IsXPHackNeeded = System.currentTimeMillis();

			if (System.currentTimeMillis() - this.m_IsXPHackNeeded < 1000) // double buffer the first show
			{
				this.invalidate();
				return;
			}

			this.m_IsXPHackNeeded = 0; // make the second buffer visible
		}

		this.m_IsRealized = true;

		super.onDraw(canvas);
	}

	public boolean isReadyToShow()
	{
		// Ready once layout has settled, the view and all its ancestors are visible, and a real
		// frame has been drawn.
		return !this.isLayoutRequested() && this.isShown() && this.m_IsRealized;
	}

	private static class Background extends RelativeLayout implements KDActivity.SplashDelayer
	{

		private final ArrayList<ViewGroup> m_BlockedSiblings = new ArrayList<ViewGroup>();

		public Background(Context context)
		{
			super(context);
			this.setBackgroundColor(0xBF000000);

			// prevent the touch event from passing
			this.setClickable(true);
		}

		public boolean isReadyToShow()
		{
			// Ready only when every child that is a SplashDelayer is ready; the close button is
			// ignored, and an empty container counts as ready.
			boolean result = true;

			for (int i = 0; i != this.getChildCount(); ++i)
			{
				View view = this.getChildAt(i);
				if (view instanceof KDActivity.SplashDelayer)
				{
					KDActivity.SplashDelayer delayer = (KDActivity.SplashDelayer) view;
					if (!delayer.isReadyToShow())
					{
						result = false;
						break;
					}
				}
			}

			return result;
		}

		@Override
		protected void onAttachedToWindow()
		{
			super.onAttachedToWindow();

			if (this.getParent() instanceof ViewGroup)
			{
				ViewGroup parent = (ViewGroup) this.getParent();
				if (null != parent)
				{
					// Only siblings placed before this container in the parent are examined;
					// focusable groups among them get their descendants blocked so focus stays in
					// the modal window. Groups already blocking are skipped and not recorded.
					for (int i = 0; i != parent.getChildCount(); ++i)
					{
						View view = parent.getChildAt(i);
						if (view == this)
							break;

						if (view.hasFocusable() && view instanceof ViewGroup)
						{
							ViewGroup viewGroup = (ViewGroup) view;
							if (viewGroup.getDescendantFocusability() != ViewGroup.FOCUS_BLOCK_DESCENDANTS)
							{
								viewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
								this.m_BlockedSiblings.add(viewGroup);
							}
						}
					}
				}
			}
		}

		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();

			// Recorded groups are set to FOCUS_BEFORE_DESCENDANTS and the list emptied, so a later
			// attach records afresh.
			for (ViewGroup group : this.m_BlockedSiblings)
				group.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

			this.m_BlockedSiblings.clear();
		}

	}

	static native boolean handleUrlLoad(long handle, String url);

	static native void handlePageStarted(long handle);

	static native void handlePageFinished(long handle);

	static native void handleReceivedError(long handle);

	static native Bitmap getClosePng(int density);

	@JavascriptInterface
	public native void notify(String type);

	@JavascriptInterface
	public native void onScriptResult(long callback, String value);

}
