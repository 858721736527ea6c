/*
 * Hosts a native-owned window whose one content view is inflated from a layout in an external
 * asset package, and reports clicks on it to native code. loadAsync builds a context over that
 * package on a worker thread and inflates res/layout/index.xml into a view. It then posts the
 * content swap and a success callback to the main queue, and any failure reports a nonzero code
 * instead. Child views are found by their tag for caption and visibility properties.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;

public class KDNativeUIWindow extends FrameLayout implements View.OnClickListener, ViewGroup.OnHierarchyChangeListener
{

	public static final int KD_WINDOWPROPERTY_SIZE = 0x42;
	public static final int KD_WINDOWPROPERTY_VISIBILITY = 0x43;
	public static final int KD_WINDOWPROPERTY_FOCUS = 0x44;
	public static final int KD_WINDOWPROPERTY_CAPTION = 0x45;


	/**
	 * Native pointer sent with each click; destroy sets it to 0, so any later report carries 0.
	 */
	protected long m_NativeHandle;

	public KDNativeUIWindow(Context context, long handle)
	{
		super(context);
		this.m_NativeHandle = handle;
		this.setOnHierarchyChangeListener(this);
	}

	public void realize()
	{
		// A window can be realized only once; a second call while it is still attached throws.
		if (null != this.getParent())
			throw new Error("Window already realized");

		KDNativeActivity.addContentView((Activity) this.getContext(), this);
		this.requestFocus();
	}

	public void destroy() throws Exception
	{
		// The handle is cleared first so clicks during teardown are not tied to the native object;
		// clearing the content last closes the loaded layout's asset manager.
		this.m_NativeHandle = 0;
		KDNativeActivity.removeContentView((Activity) this.getContext(), this);
		this.setContentView(null);
	}

	public void loadAsync(final String pathname, final long callback)
	{
		AsyncTask.execute(new Runnable() {

			public void run()
			{
				try
				{
					KDNativeUIWindow.this.load(pathname, callback);
				}
				catch (Throwable exception)
				{
					exception.printStackTrace();
					// Any throwable from building the context or inflating reports code 18, sent
					// from the worker thread rather than the main queue.
					KDNativeUIWindow.handleLoadCallback(callback, 18);
				}
			}
		});
	}

	public int getChildPropertyi(final String name, final int property)
	{
		switch (property)
		{
		default:
			throw new KDNativeError(0x1F);
		}
	}

	public void setChildPropertyi(final String name, final int property, final int value)
	{
		switch (property)
		{
		default:
			throw new KDNativeError(0x1F);
		}
	}

	public String getChildPropertyc(final String name, final int property)
	{
		// The named child must exist and, for the caption, be a TextView, since it is cast without
		// a check.
		View child = this.findViewWithTag(name);
		switch (property)
		{

		case KD_WINDOWPROPERTY_CAPTION:
			return ((TextView) child).getText().toString();

		default:
			throw new KDNativeError(0x1F);
		}
	}

	public void setChildPropertyc(final String name, final int property, final String value)
	{
		View child = this.findViewWithTag(name);
		switch (property)
		{

		case KD_WINDOWPROPERTY_CAPTION:
			((TextView) child).setText(value);
			break;

		default:
			throw new KDNativeError(0x1F);
		}
	}

	public boolean getChildPropertyb(final String name, final int property)
	{
		View child = this.findViewWithTag(name);
		switch (property)
		{
		case KD_WINDOWPROPERTY_VISIBILITY:
			return (child.getVisibility() == View.VISIBLE);

		default:
			throw new KDNativeError(0x1F);
		}
	}

	public void setChildPropertyb(final String name, final int property, final boolean value)
	{
		View child = this.findViewWithTag(name);
		switch (property)
		{
		case KD_WINDOWPROPERTY_VISIBILITY:
			// false maps to INVISIBLE, which hides the child but keeps its layout space.
			child.setVisibility(value? View.VISIBLE: View.INVISIBLE);
			break;

		default:
			throw new KDNativeError(0x1F);
		}
	}

	public void onClick(View view)
	{
		// The content description serves as the action string; clickable views without one send
		// nothing.
		CharSequence action = view.getContentDescription();
		if (null != action)
			KDNativeUIWindow.handleChildClicked(this.m_NativeHandle, action.toString());
	}

	public void onChildViewAdded(View parent, View child)
	{
		if (child.isClickable())
			child.setOnClickListener(this);

		// The listener is set only on this window and fires for its direct children, so walking
		// into each added group gives every clickable view of an inflated tree this listener.
		if (child instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) child;
			for (int i = 0; i != group.getChildCount(); ++i)
				this.onChildViewAdded(group, group.getChildAt(i));
		}
	}

	public void onChildViewRemoved(View parent, View child)
	{

	}

	private View getContentView()
	{
		return this.getChildAt(0);
	}

	private void setContentView(View view)
	{
		View oldView = this.getContentView();
		if (null != oldView)
		{
			// Each loaded layout owns its asset manager, which is closed here when the content is
			// removed or replaced by a view from another context.
			if (null == view || view.getContext() != oldView.getContext())
				oldView.getContext().getAssets().close();
			this.removeView(oldView);
		}

		if (null != view)
			this.addView(view);
	}

	private void load(Context context, String fileName, final long callback) throws IOException
	{
		XmlResourceParser parser = context.getAssets().openXmlResourceParser(fileName);

		try
		{
			// With attachToRoot false the root gets FrameLayout params from this window without
			// being added; adding waits for the main queue.
			final View view = LayoutInflater.from(context).inflate(parser, this, false);
			KDNativeContext.dispatchMainQueue.post(new Runnable() {
				public void run()
				{
					KDNativeUIWindow.this.setContentView(view);
					KDNativeUIWindow.handleLoadCallback(callback, 0);
				}
			});
		}
		finally
		{
			parser.close();
		}
	}

	private void load(String path, final long callback) throws Exception
	{
		ContextImpl context = new ContextImpl(this.getContext(), path);
		try
		{
			this.load(context, "res/layout/index.xml", callback);
		}
		catch (Exception exception)
		{
			// No view owns the new asset manager yet, so it is closed here before the exception
			// goes on to loadAsync.
			context.getAssets().close();
			throw exception;
		}
	}

	private class ContextImpl extends ContextThemeWrapper
	{

		private final Resources m_Resources;

		public ContextImpl(Context baseContext, String path) throws Exception
		{
			super(baseContext, 0);

			// addAssetPath is fetched by reflection and made accessible; it returns a cookie, and
			// 0 means the path was not added, which aborts the load.
			Method method = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
			method.setAccessible(true);

			AssetManager assets = AssetManager.class.newInstance();
			int cookie = (Integer) method.invoke(assets, path);
			if (0 == cookie)
				throw new NullPointerException();

			this.m_Resources = new Resources(assets, baseContext.getResources().getDisplayMetrics(), baseContext.getResources().getConfiguration());
		}

		@Override
		public Resources getResources()
		{
			return this.m_Resources;
		}

		@Override
		public AssetManager getAssets()
		{
			return this.getResources().getAssets();
		}

	}

	static native void handleChildClicked(long handle, String action);

	static native void handleLoadCallback(long handle, int code);

}
