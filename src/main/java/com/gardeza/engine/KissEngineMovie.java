/*
 * Plays a movie clip in the activity's VideoView and shows timed subtitles over it. playMovie
 * loads a matching .srt file through the activity's content URL, starts playback, and begins a 50
 * ms polling task that shows the current subtitle. onPrepared resizes the view to cover the screen
 * and sets movieReady, and subtitles appear only after that. Completion or a Back-key skip sets
 * movieEnd, which stops the polling and calls RestoreOpenGL; only a skip also calls native
 * VideoSkipped on the game thread.
 */
package com.gardeza.engine;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KissEngineMovie implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener {
	private KissEngineActivity activity;
	private MediaPlayer mMediaPlayer;
	private VideoView videoView;
	private String url;
	Handler subsHandler;
	boolean musicWasPlaying;
	List<SubtitleLine> subs = null;
	/**
	 * movieEnd and movieReady hold 0 or 1.
	 */
	int movieEnd = 0;
	int movieReady = 0;
	int subIndex = 0;
	boolean videoPause = false;
	int videoPos = 0;

	// Updates the subtitles every 50 ms until the movie ends.
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			runSubs();
			if (movieEnd == 0)
				subsHandler.postDelayed(this, 50);
		}
	};

	public KissEngineMovie(KissEngineActivity activity_) {
		activity = activity_;
		activity.movie = this;

		// Text scales with screen height: at a height of 1080 the scale is 1.406, giving 33 px on
		// tablets and 42 px on phones.
		float scale = activity.height / 768f;

		if (activity.isTabletDevice())
			activity.subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (24 * scale));
		else
			activity.subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (30 * scale));
	}

	/**
	 * Assumes lines are sorted by time and advances at most one line per tick. For a line from
	 * 1000 to 3000 ms, 2000 shows its text, while 3100 shows a blank and moves to the next line.
	 * The bounds are exclusive, so exactly 1000 shows a blank.
	 */
	public void runSubs() {
		if (movieReady == 0)
			return;
		if (movieEnd == 1)
			activity.subtitlesView.setText(" ");
		else {
			long ms = videoView.getCurrentPosition();
			String text = " ";
			if (subIndex < subs.size()) {
				SubtitleLine subLine = subs.get(subIndex);

				if (subLine.from < ms && subLine.to > ms)
					text = subLine.text;

				if (subLine.to < ms)
					subIndex++;
			}
			activity.subtitlesView.setText(text);
		}
	}

	public void stop() {
		Kiss.Log("!!!! Skip pressed");
		videoView.stopPlayback();
		movieEnd = 1;
		activity.RestoreOpenGL();
		// The native skip callback runs on the game thread, not the UI thread.
		activity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				VideoSkipped();
			}
		});
	}

	public void playMovie(String url_) {
		url = url_;

		// Subtitles. The same name as movie + "srt"
		String sub = url_.replaceFirst(".mp4", ".srt");
		// If loading fails this empty list remains, so runSubs shows only blanks.
		subs = new ArrayList<SubtitleLine>();
		try {
			Uri url = Uri.parse(activity.contentURL() + "/" + sub);
			Kiss.Log("Try load subtitles: %s", url);
			subs = SubtitleParser.parse(activity.getContentResolver()
					.openInputStream(url));
		} catch (IOException e) {
			Kiss.Log("Subtitles not found: " + sub);
		} catch (NullPointerException e) {
			Kiss.Log("Subtitles not found: " + sub);
		}

		videoView = activity.videoView;
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setVideoURI(Uri.parse(activity.contentURL() + "/" + url));
		videoView.start();

		// These are reset after start() because the prepared callback sets movieReady to 1 later.
		movieEnd = 0;
		movieReady = 0;
		subIndex = 0;
		subsHandler = new Handler();
		// The first run does nothing because movieReady is 0, but it schedules the next tick on
		// this thread's Handler.
		mUpdateTimeTask.run();

		activity.StartMovieClip();
	}

	public boolean equalsAnyOf(String s, String... find) {
		for (String f : find) {
			if (s.equals(f)) {
				return true;
			}
		}
		return false;
	}

	public boolean isNoMarginDevice() {
		String model = Build.MODEL;
		Kiss.Log("Device: %s", model);

		return equalsAnyOf(model, "Kindle Fire", "LT15a", "LT15i", "LT18i", "SO-01C");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		float aspect = (float) mp.getVideoWidth() / mp.getVideoHeight();
		float backAspect = activity.aspect;
		float backW = activity.width;
		float backH = activity.height;

		Kiss.Log("movie ready: %f x %f (aspect = %f), game [%d x %d] aspect = %f",
						(float) mp.getVideoWidth(), (float) mp.getVideoHeight(),
						aspect, activity.width, activity.height, backAspect);

		// correct aspect
		FrameLayout.LayoutParams lp;
		// The view is cropped on the longer axis with equal negative margins. For a 1920x1080
		// video on 1024x768 with an aspect of 1.333, m = (768*1.778-1024)/2 ≈ 170.
		if (aspect > backAspect) {
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			
			float m = (backH * aspect - backW) / 2;
			Kiss.Log("add negative margin left/right: %d", (int)m);
			// Models matched by isNoMarginDevice get zero margins and no cropping.
			if (isNoMarginDevice()) {
				Kiss.Log("Margin device: skip negative margin");
				m = 0;
			}
			lp.setMargins(-(int) m, 0, -(int) m, 0);
		} else {
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

			float m = (backW / aspect - backH) / 2;
			Kiss.Log("add negative margin top/bottom: %d", (int)m);
			if (isNoMarginDevice()) {
				Kiss.Log("Margin device: skip negative margin");
				m = 0;
			}
			lp.setMargins(0, -(int) m, 0, -(int) m);
		}
		videoView.setLayoutParams(lp);

		// Set last so subtitles start only once the layout is applied.
		movieReady = 1;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Kiss.Log("movie completed");
		// Natural completion does not call VideoSkipped.
		movieEnd = 1;
		activity.RestoreOpenGL();
	}

	public void onPause() {
		// The guard keeps a second pause from overwriting the saved position.
		if (!videoPause && movieEnd == 0 && videoView != null) {
			videoPause = true;
			videoPos = videoView.getCurrentPosition();
			Kiss.Log("Video paused at %d", videoPos);
			videoView.pause();
		}
	}

	public void onResume() {
		if (videoPause && movieEnd == 0 && videoView != null) {
			videoPause = false;
			// Playback restarts, then jumps back to the position saved in onPause.
			videoView.start();
			videoView.seekTo(videoPos);
			Kiss.Log("Video resumed at %d", videoPos);
		}
	}

	/**
	 * While the movie runs, Back is consumed for every pressed value, but stop is called only when
	 * pressed is 0; other keys are not consumed.
	 */
	boolean onKey(int keyCode, KeyEvent event, int pressed) {
		if (movieEnd == 1)
			return false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pressed == 0) {
				stop();
			}
			return true;
		}
		return false;
	}

	public static native void VideoSkipped();
}
