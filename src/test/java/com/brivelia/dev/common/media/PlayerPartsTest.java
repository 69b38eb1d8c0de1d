/*
 * Covers three player parts: the local subtitle finder, VideoView's handling of calls made before
 * the media is prepared, and the controller manager's key routing and window handling. The video
 * test relies on ShadowMediaPlayer's fake media info and on the main looper, which runs only when
 * the test idles it. The window checks count the root views WindowManagerGlobal tracks.
 */
package com.brivelia.dev.common.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.brivelia.LocalPlayer.model.SubtripApi;

import net.myvst.v2.extra.media.controller.MediaControllerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerPartsTest {

	@Test
	public void localSubtitlesAreTheSubtitleFilesNamedAfterTheVideo() throws Exception {
		File dir = Files.createTempDirectory("videos").toFile();
		// Only subtitle files named after movie match: movie.srt and movie.en.ASS (upper-case
		// extension included). movie.ssa.txt ends in txt, and other.srt belongs to another name.
		for (String name : new String[] {"movie.mp4", "movie.srt", "movie.en.ASS", "movie.ssa.txt", "other.srt", "film.mkv"}) {
			new File(dir, name).createNewFile();
		}
		SubTrack[] subs = SubtripApi.getLocalSubTitle(new File(dir, "movie.mp4"));
		assertEquals(2, subs.length);
		assertEquals("movie.en.ASS", subs[0].name);
		assertEquals(SubTrack.SubTrackType.LOCAL, subs[0].from);
		// path holds the absolute path of the subtitle file.
		assertEquals(new File(dir, "movie.srt").getAbsolutePath(), subs[1].path);
		// A video with no subtitle files gives an empty array rather than null.
		assertEquals(0, SubtripApi.getLocalSubTitle(new File(dir, "film.mkv")).length);
	}

	@Test
	public void startAndSeekBeforePrepareTakeEffectOncePrepared() {
		// Every source reports a 60000 ms duration and a 500 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VideoView player = new VideoView(activity);
		final List<String> events = new ArrayList<String>();
		player.setOnPreparedListener(mp -> events.add("prepared"));
		player.setOnCompletionListener(mp -> events.add("completed"));
		player.setVideoPath(Uri.parse("file:///sdcard/movie.mp4"), null);
		player.seekTo(20000);
		player.start();
		// seekTo and start arrive before preparation, so the player is not yet in a playback state
		// and getDuration gives -1.
		assertFalse(player.isInPlaybackState());
		assertEquals(-1, player.getDuration());

		// Idling past the 500 ms delay fires onPrepared, after which the earlier start and seek
		// take effect.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals("[prepared]", events.toString());
		assertTrue(player.isPlaying());
		assertEquals(60000, player.getDuration());
		assertEquals(20000, player.getPosition());

		// Starting at 20 s, another 40 s reaches the 60 s end, so completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.SECONDS);
		assertEquals("[prepared, completed]", events.toString());

		player.resetVideo();
		player.start();
		// After resetVideo, start does not make the player play.
		assertFalse(player.isPlaying());
	}

	@Test
	public void keysInAShownControllerGoToItsViewThenTheHandlerAndBackHidesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MediaControllerManager manager = new MediaControllerManager(activity);
		final List<String> keys = new ArrayList<String>();
		View seek = new View(activity) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// This view handles only DPAD_RIGHT; keys.add returns true, so recording the key
				// also reports it as handled.
				return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && keys.add("seek");
			}
		};
		manager.addController("seek", seek, null, null);
		manager.addController("menu", new View(activity), null, null);
		// The handler handles only MENU, the same way.
		manager.setKeyEventHandler(event -> event.getKeyCode() == KeyEvent.KEYCODE_MENU && keys.add("handler"));
		// Counts existing window roots so the test can check that showing a controller adds
		// exactly one window.
		int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;

		manager.show("seek");
		assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
		View window = seek.getRootView();
		// Keys go first to the shown controller view: DPAD_RIGHT is handled there, MENU falls
		// through to the handler, and 5 is handled by neither, so dispatch returns false.
		assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
		assertEquals("[seek, handler]", keys.toString());

		manager.show("menu");
		// Showing a second controller keeps the count one above the start, and the seek view's
		// container is detached from the window.
		assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
		assertNull(seek.getParent().getParent());
		// BACK in the shown controller is consumed and removes its window, returning to the
		// starting count.
		assertTrue(manager.getControllerView("menu").getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(windows, WindowManagerGlobal.getInstance().getViewRootNames().length);

		// After reset the registered controllers are gone, so looking one up gives null.
		manager.reset();
		assertNull(manager.getControllerView("seek"));
	}
}
