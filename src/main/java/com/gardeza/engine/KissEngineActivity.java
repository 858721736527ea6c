package com.gardeza.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.g5e.KDUtils;

/**
 * The engine's activity: the game view, with the movie's video and subtitles over it, and the
 * engine's own game thread.
 */
public class KissEngineActivity extends Activity {
	static {
		System.loadLibrary("game");
	}

	/** Screen size in pixels and its aspect, width / height. */
	public int width;
	public int height;
	public float aspect;

	/** The movie playing, if any: it takes keys, pause and resume first. */
	public KissEngineMovie movie;
	public VideoView videoView;
	public TextView subtitlesView;

	/** A plain placeholder: the renderer is the native engine. */
	protected View gameView;

	private String packageName;
	private HandlerThread gameThread;
	private Handler gameHandler;

	/** Both are the renderer's settings, which belong to the native engine. */
	public KissEngineActivity(boolean useDepthBuffer, boolean useStencilBuffer) {
	}

	/** The build's own package, which names its content provider. */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/** The content:// base under which the provider serves the game's files. */
	public String contentURL() {
		return "content://" + packageName + ".provider";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = KDUtils.getDisplayMetrics(this);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		aspect = (float) width / height;

		gameThread = new HandlerThread("GameThread");
		gameThread.start();
		gameHandler = new Handler(gameThread.getLooper());

		FrameLayout screen = new FrameLayout(this);
		gameView = new View(this);
		gameView.setBackgroundColor(0xFF1B5E20);
		screen.addView(gameView);

		videoView = new VideoView(this);
		videoView.setVisibility(View.GONE);
		screen.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		subtitlesView = new TextView(this);
		subtitlesView.setTextColor(0xFFFFFFFF);
		subtitlesView.setGravity(Gravity.CENTER);
		subtitlesView.setVisibility(View.GONE);
		screen.addView(subtitlesView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		setContentView(screen);
	}

	@Override
	protected void onDestroy() {
		gameThread.quit();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (movie != null)
			movie.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (movie != null)
			movie.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (movie != null && movie.onKey(keyCode, event, 1))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (movie != null && movie.onKey(keyCode, event, 0))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Kiss.Log("onActivityResult: request %d, result %d", requestCode, resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean isTabletDevice() {
		return KDUtils.isTabletDisplay(this);
	}

	/** Shows the video and its subtitles in place of the game view. */
	public void StartMovieClip() {
		showMovie(true);
	}

	/** Brings the game view back. */
	public void RestoreOpenGL() {
		showMovie(false);
	}

	private void showMovie(final boolean shown) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gameView.setVisibility(shown ? View.GONE : View.VISIBLE);
				videoView.setVisibility(shown ? View.VISIBLE : View.GONE);
				subtitlesView.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void runOnGameThread(Runnable action) {
		gameHandler.post(action);
	}
}
