/*
 * Plays a movie through KissEngineMovie on the royaltrouble2 activity, whose content provider
 * serves files from a data zip written to external storage before each test. The tests fire the
 * ShadowVideoView's prepared and completion listeners by hand and give sizes through an overriding
 * MediaPlayer. They advance the main looper so the subtitle view catches up with the seek
 * position. They also check that pause and resume restore the position, that Back skips the movie
 * on the game thread, and the provider and SubtitleParser on their own.
 */
package com.gardeza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.g5e.royaltrouble2.android.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A movie played by the real activity through the real content provider, and its subtitles. */
@RunWith(RobolectricTestRunner.class)
public class KissEngineMovieTest {
	/**
	 * Two cues: "Hello" from 1000 to 2000 ms and "World" from 3000 to 4000 ms. Positions 500 and
	 * 2500 ms fall in the gaps.
	 */
	private static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n"
			+ "2\n00:00:03,000 --> 00:00:04,000\nWorld\n";

	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void writeDataZipAndStart() throws IOException {
		String name = "com.g5e.royaltrouble2.android";
		// Follows the expansion-file naming main.<version>.<package>.obb under
		// Android/obb/<package>, with version 1. The provider test reads x.srt back from this file
		// through the content URL.
		File zip = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + name + "/main.1." + name + ".obb");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("x.srt"));
			out.write(SRT.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("x.mp4"));
			// Four bytes only. ShadowVideoView records the URI and state and never decodes the
			// movie.
			out.write(new byte[] {0, 0, 0, 24});
		}
		// The activity is built only after the zip exists, so its provider finds the data in
		// place.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Stands in for a prepared player, so the layout code sees the given width and height in place
	 * of a decoded stream's.
	 */
	private static MediaPlayer video(final int width, final int height) {
		return new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return width;
			}

			@Override
			public int getVideoHeight() {
				return height;
			}
		};
	}

	/**
	 * Seeks, then lets 50 ms of looper time pass so any posted subtitle update runs, and returns
	 * the text now shown.
	 */
	private String subtitleAt(int ms) {
		activity.videoView.seekTo(ms);
		shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		return activity.subtitlesView.getText().toString();
	}

	@Test
	public void movieShowsSubtitlesInTimeAndLaysOutForItsAspect() {
		KissEngineMovie movie = new KissEngineMovie(activity);
		movie.playMovie("x.mp4");

		ShadowVideoView video = shadowOf(activity.videoView);
		assertEquals("content://com.g5e.royaltrouble2.android.provider/x.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(View.VISIBLE, activity.videoView.getVisibility());
		assertEquals(View.GONE, activity.gameView.getVisibility());

		// The screen is 320x470: a 16:9 video overflows sideways, a 1:2 one up and down.
		video.getOnPreparedListener().onPrepared(video(1600, 900));
		FrameLayout.LayoutParams wide = (FrameLayout.LayoutParams) activity.videoView.getLayoutParams();
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, wide.width);
		// The video is fitted to the full 470 height: 470*1600/900 = 835 in integer arithmetic,
		// and (320-835)/2 = -257 when Java truncates, so it hangs past both sides.
		assertEquals(-257, wide.leftMargin);
		assertEquals(0, wide.topMargin);
		video.getOnPreparedListener().onPrepared(video(500, 1000));
		FrameLayout.LayoutParams narrow = (FrameLayout.LayoutParams) activity.videoView.getLayoutParams();
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, narrow.height);
		// The video is fitted to the full 320 width, giving 640 tall, and (470-640)/2 = -85 above
		// and below.
		assertEquals(-85, narrow.topMargin);
		assertEquals(0, narrow.leftMargin);

		// Between cues the view shows a single space, not an empty string.
		assertEquals(" ", subtitleAt(500));
		assertEquals("Hello", subtitleAt(1500));
		assertEquals(" ", subtitleAt(2500));
		assertEquals("World", subtitleAt(3500));

		// Completion is fired with no player; it alone is enough to bring back the game view.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, activity.gameView.getVisibility());
		assertEquals(View.GONE, activity.videoView.getVisibility());
	}

	@Test
	public void pauseAndResumeKeepThePosition() {
		new KissEngineMovie(activity).playMovie("x.mp4");
		// This position, taken before the pause, is the one expected after the resume.
		activity.videoView.seekTo(1234);

		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(activity.videoView).getCurrentVideoState());
		activity.videoView.seekTo(0); // the player loses its place while paused
		controller.resume();

		assertEquals(ShadowVideoView.START, shadowOf(activity.videoView).getCurrentVideoState());
		// 1234 rather than 0 shows that resuming restores the position saved at pause, not the
		// player's current one.
		assertEquals(1234, activity.videoView.getCurrentPosition());
	}

	@Test
	public void backSkipsTheMovieOnTheGameThread() throws InterruptedException {
		new KissEngineMovie(activity).playMovie("x.mp4");

		// Key down is consumed but changes nothing yet; the skip happens on key up.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, activity.videoView.getVisibility());
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		// The test relies on the game thread running tasks in order: once this marker runs, the
		// skip queued by key up has run too.
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The "[GameThread]" prefix shows which thread logged the skip, so the exact message is
		// matched here and not through logs().
		assertTrue(ShadowLog.getLogsForTag("libgame").stream()
				.anyMatch(item -> item.msg.equals("[GameThread] KissEngineMovie.VideoSkipped()")));
		assertEquals(View.VISIBLE, activity.gameView.getVisibility());
		assertEquals(View.GONE, activity.videoView.getVisibility());
		assertEquals(ShadowVideoView.STOP, shadowOf(activity.videoView).getCurrentVideoState());
	}

	@Test
	public void providerServesTheDataZipAndRefusesWhatItLacks() throws IOException {
		Uri base = Uri.parse(activity.contentURL());
		// The buffer is sized in chars, which equals bytes only because SRT is ASCII. A single
		// read is expected to return the whole cue file.
		byte[] srt = new byte[SRT.length()];
		assertEquals(SRT.length(), activity.getContentResolver().openInputStream(Uri.withAppendedPath(base, "x.srt")).read(srt));
		assertEquals(SRT, new String(srt, StandardCharsets.UTF_8));
		try {
			// A name missing from the zip raises FileNotFoundException rather than giving an empty
			// stream.
			activity.getContentResolver().openInputStream(Uri.withAppendedPath(base, "y.srt"));
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void parserReadsCuesInTimeOrderAndRefusesAMalformedTime() throws IOException {
		// The cues come out of order and use CRLF line ends. The parser returns them sorted by
		// start time and joins multi-line text with "\n".
		List<SubtitleLine> lines = SubtitleParser.parse(new ByteArrayInputStream((
				"2\r\n01:00:03,250 --> 01:00:04,000\r\nSecond\r\n\r\n"
				+ "1\r\n00:00:01,000 --> 00:00:02,500\r\nFirst line\r\nsecond line\r\n").getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, lines.size());
		assertEquals(1000, lines.get(0).from);
		assertEquals(2500, lines.get(0).to);
		assertEquals("First line\nsecond line", lines.get(0).text);
		// 01:00:03,250 is 3600000 + 3000 + 250 = 3603250 ms.
		assertEquals(3603250, lines.get(1).from);
		assertEquals("Second", lines.get(1).text);

		try {
			// The time lacks its ",mmm" milliseconds part, so the parser refuses it with
			// IOException.
			SubtitleParser.parse(new ByteArrayInputStream("1\n00:00:01 --> 00:00:02\nText\n".getBytes(StandardCharsets.UTF_8)));
			fail();
		} catch (IOException expected) {
		}
	}
}
