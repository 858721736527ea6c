package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * The activity that native code drives: it runs a KDNativeContext for its whole life, and its
 * static helpers place the runtime's windows over the content of any activity.
 */
public class KDNativeActivity extends KDActivity
{

	protected KDNativeContext m_Context;

	public static void addContentView(Activity activity, View view)
	{
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static void removeContentView(Activity activity, View view)
	{
		ViewGroup parent = (ViewGroup) view.getParent();
		if (null != parent)
			parent.removeView(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.m_Context = new KDNativeContext(this);
		this.m_Context.start();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		this.m_Context.stop();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		this.m_Context.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

}
