package com.g5e;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

/**
 * The activity base of the KD runtime. Its splash stays over the content until the content is
 * set and every content view that is a SplashDelayer is ready to show.
 */
public class KDActivity extends Activity
{

	public interface SplashDelayer
	{
		boolean isReadyToShow();
	}

	private static final int SPLASH_CHECK_DELAY = 100;

	protected View m_Splash;
	private final Handler m_Handler = new Handler();

	private final Runnable m_SplashCheck = new Runnable() {
		public void run()
		{
			if (KDActivity.this.isContentReadyToShow())
				KDActivity.this.hideSplash();
			else
				KDActivity.this.m_Handler.postDelayed(this, SPLASH_CHECK_DELAY);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A plain placeholder over the whole window, above the content frame, so that
		// setContentView does not take it away.
		this.m_Splash = new View(this);
		this.m_Splash.setBackgroundColor(0xFF1A237E);
		((ViewGroup) this.getWindow().getDecorView()).addView(this.m_Splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.m_Handler.post(this.m_SplashCheck);
	}

	@Override
	protected void onDestroy()
	{
		this.m_Handler.removeCallbacks(this.m_SplashCheck);
		super.onDestroy();
	}

	protected boolean isContentReadyToShow()
	{
		ViewGroup content = (ViewGroup) this.findViewById(android.R.id.content);
		if (0 == content.getChildCount())
			return false;

		for (int i = 0; i != content.getChildCount(); ++i)
		{
			View view = content.getChildAt(i);
			if (view instanceof SplashDelayer && !((SplashDelayer) view).isReadyToShow())
				return false;
		}
		return true;
	}

	protected void hideSplash()
	{
		((ViewGroup) this.m_Splash.getParent()).removeView(this.m_Splash);
	}

}
