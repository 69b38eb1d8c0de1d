/*
 * Drives PlayerActivity through real intents under Robolectric, on fake players that each report
 * 60000 ms. Every created MediaPlayer is recorded, so source() reads the newest one's URI. start()
 * launches the activity and waits through MainLooper.until until it plays or finishes. key() and
 * windowKey() send key downs to the activity or to the newest window and then run the main looper.
 * texts() flattens TextView texts into '|'-separated strings for assertions. The tests cover view,
 * vod, list and live intents, new intents and recreation, leaving during a parse, voice
 * broadcasts, controller windows, subtitles and player errors.
 */
package com.brivelia.LocalPlayer.component.activity;

import static com.brivelia.LocalPlayer.MainLooper.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivelia.LocalPlayer.R;
import com.brivelia.LocalPlayer.component.receiver.TclReceiver;
import com.brivelia.dev.common.media.IPlayer;
import com.brivelia.dev.common.media.SubTrack;
import com.brivelia.dev.common.media.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The player screen as Android starts it, on a device where every source is a 60 s video. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/**
	 * In creation order, so the last entry is the current player and the size counts how many
	 * sources were opened.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<PlayerActivity> controller;
	private PlayerActivity activity;

	@Before
	public void setUp() {
		// With a 60000 ms duration, idle(60000) brings a video to its end and its completion
		// handling.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * holdParses replaces System.out, so the original is kept here and tearDown puts it back for
	 * later tests.
	 */
	private final PrintStream out = System.out;

	@After
	public void tearDown() {
		System.setOut(out);
	}

	/** Holds each address parse on its worker thread, between resolving and posting the result, until open. */
	private AtomicReference<Thread> holdParses(final CountDownLatch open) {
		final AtomicReference<Thread> worker = new AtomicReference<Thread>();
		// A println of a line starting with "mediaUri=" records its calling thread and blocks it
		// on the latch. The test can then act while that parse has not yet posted its result.
		System.setOut(new PrintStream(out) {
			@Override
			public void println(String line) {
				super.println(line);
				if (line.startsWith("mediaUri=")) {
					worker.set(Thread.currentThread());
					try {
						open.await();
					} catch (InterruptedException e) {
						// println cannot throw a checked exception, so an interrupt is rethrown
						// unchecked.
						throw new RuntimeException(e);
					}
				}
			}
		});
		return worker;
	}

	private void start(Intent intent) throws Exception {
		// setClass sends any intent, whatever its action, to PlayerActivity. setup() takes the
		// activity through to resumed.
		controller = Robolectric.buildActivity(PlayerActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup();
		activity = controller.get();
		waitUntilPlaying();
	}

	private void waitUntilPlaying() throws Exception {
		// The wait also ends when the activity is finishing, so a start that fails does not wait
		// out the limit. until returns without failing after about 5 s, so the assertions that
		// follow catch a timeout.
		until(() -> player().isPlaying() || activity.isFinishing());
	}

	private static void idle(long ms) {
		// This advances the virtual clock by ms and runs every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	private VideoView player() {
		// The VideoView is taken to be the first child of the widget_frame container.
		return (VideoView) ((FrameLayout) activity.findViewById(android.R.id.widget_frame)).getChildAt(0);
	}

	private String source() {
		// This throws IndexOutOfBoundsException when no player has been created yet.
		return shadowOf(players.get(players.size() - 1)).getSourceUri().toString();
	}

	private static Intent vod(String url, String name) {
		return new Intent("com.91vst.VodPlay").putExtra("url", url).putExtra("name", name);
	}

	private static Intent list(String... urls) {
		// For example, list(a, b) gives the names {a: "Part 1", b: "Part 2"} and the order {0: a,
		// 1: b}.
		HashMap<String, String> names = new HashMap<String, String>();
		HashMap<Integer, String> order = new HashMap<Integer, String>();
		for (int i = 0; i < urls.length; i++) {
			names.put(urls[i], "Part " + (i + 1));
			order.put(i, urls[i]);
		}
		return new Intent("com.91vst.VodPlay").putExtra("urllist", names).putExtra("urlorder", order);
	}

	private boolean key(int keyCode) {
		// Only ACTION_DOWN is sent. The idle then runs whatever the handling posted, such as
		// adding a window.
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** The texts of every window on screen but the activity's own. */
	private static String windowTexts() {
		StringBuilder sb = new StringBuilder();
		for (String root : WindowManagerGlobal.getInstance().getViewRootNames()) {
			sb.append(texts(WindowManagerGlobal.getInstance().getRootView(root)));
		}
		return sb.toString();
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			// Texts are joined depth-first in child order, each followed by '|'. Unlike
			// Launch.print, hidden views are included.
			sb.append(((TextView) v).getText()).append('|');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	private static View focusedWindow() {
		String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
		// The last root is taken as the newest window, which is where windowKey sends keys.
		return WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]);
	}

	private static boolean windowKey(int keyCode) {
		boolean handled = focusedWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	private static boolean showedErrorToast() {
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			View v = toast.getView();
			// An error toast is recognised by its custom view whose first child is an ImageView
			// loaded from ic_play_error_toast. Text toasts never match.
			if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof ImageView
					&& shadowOf(((ImageView) ((ViewGroup) v).getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.ic_play_error_toast) {
				return true;
			}
		}
		return false;
	}

	private void broadcast(String type, int position) {
		// The broadcast mimics voice control: type names the command and position is in seconds,
		// as SEEK 30 reaching 30000 ms shows.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TclReceiver.ACTION_MEDIAPLAYER_CONTROL_STRING).putExtra("type", type).putExtra("position", position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void viewIntentPlaysTheVideoAndFinishesAtTheEnd() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Movies/holiday.mp4")));
		assertTrue(player().isPlaying());
		assertEquals("file:///sdcard/Movies/holiday.mp4", source());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("normal") instanceof PlayFragment);
		key(KeyEvent.KEYCODE_DPAD_UP);
		// The first text of the controller that DPAD_UP shows is the file name from the URI's last
		// segment.
		assertTrue(windowTexts(), windowTexts().startsWith("holiday.mp4|"));

		// At 59 s the activity is still open. One more second reaches the 60 s end, and completion
		// finishes it.
		idle(59000);
		assertFalse(activity.isFinishing());
		idle(1000);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void vodPlaysTheParsedAddressWhileTheLoadingDialogShows() throws Exception {
		start(vod("http://127.0.0.1/a.mp4", "Demo"));
		assertEquals("http://127.0.0.1/a.mp4", source());
		assertTrue(player().isPlaying());
		// The loading dialog was shown exactly once and has already been dismissed by the time
		// playback runs.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(windowTexts(), windowTexts().startsWith("Demo|"));

		idle(60000);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void vodOfNoPlayableAddressShowsTheErrorAndFinishes() throws Exception {
		// This address gives nothing to play, so the error toast shows and the activity finishes
		// before any MediaPlayer exists.
		start(vod("no address", "Demo"));
		assertTrue(showedErrorToast());
		assertTrue(activity.isFinishing());
		assertTrue(players.isEmpty());
	}

	@Test
	public void vodListPlaysInOrderAndANewIntentChangesTheSameFragment() throws Exception {
		start(list("http://127.0.0.1/1.mp4", "http://127.0.0.1/2.mp4", "http://127.0.0.1/3.mp4"));
		assertEquals("http://127.0.0.1/1.mp4", source());
		// Each idle(60000) ends the current part. The next part starts asynchronously, hence the
		// wait. Ending the last part finishes the screen.
		idle(60000);
		waitUntilPlaying();
		assertEquals("http://127.0.0.1/2.mp4", source());
		idle(60000);
		waitUntilPlaying();
		assertEquals("http://127.0.0.1/3.mp4", source());
		assertFalse(activity.isFinishing());
		idle(60000);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewVodIntentChangesTheArgumentsOfTheOpenPlayer() throws Exception {
		start(vod("http://127.0.0.1/a.mp4", "A"));
		Object fragment = activity.getSupportFragmentManager().findFragmentByTag("vod");
		// The second intent opens a second player, while the fragment under "vod" stays the same
		// object.
		controller.newIntent(vod("http://127.0.0.1/b.mp4", "B"));
		until(() -> players.size() == 2 && player().isPlaying());
		assertEquals("http://127.0.0.1/b.mp4", source());
		assertSame(fragment, activity.getSupportFragmentManager().findFragmentByTag("vod"));
	}

	@Test
	public void aRecreatedPlayerScreenPlaysItsIntentOnItsNewPlayer() throws Exception {
		start(vod("http://127.0.0.1/a.mp4", "Demo"));
		// Recreation builds a new activity, which plays the same intent on a second MediaPlayer.
		// DPAD_RIGHT is consumed and shows the name.
		controller.recreate();
		activity = controller.get();
		waitUntilPlaying();
		assertEquals(2, players.size());
		assertEquals("http://127.0.0.1/a.mp4", source());
		assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(windowTexts(), windowTexts().contains("Demo|"));
	}

	@Test
	public void leavingWhileTheAddressIsParsedClosesTheDialogAndDropsTheResult() throws Exception {
		// The first intent is a vod address, the second a live one that would fail to play. Both
		// are held in the middle of their parse.
		Intent[] intents = {vod("http://127.0.0.1/a.mp4", "Demo"), new Intent("com.91vst.LivePlay").putExtra("url", "no address").putExtra("name", "News")};
		for (int i = 0; i < intents.length; i++) {
			CountDownLatch open = new CountDownLatch(1);
			AtomicReference<Thread> worker = holdParses(open);
			controller = Robolectric.buildActivity(PlayerActivity.class, intents[i].setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup();
			activity = controller.get();
			// First wait until a worker reaches the hold, then run the main looper so the loading
			// dialog appears.
			until(() -> worker.get() != null);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// The menu still opens while the parse is held.
			assertTrue(key(KeyEvent.KEYCODE_MENU));
			assertTrue(texts(focusedWindow()), texts(focusedWindow()).startsWith("Subtitles  < off >|"));

			// The activity is destroyed first, and only then is the worker released and joined.
			// The asserts show its posted result is dropped: the dialog is closed, no player is
			// made, and there is no error toast even for the failing live address.
			activity.finish();
			controller.pause().stop().destroy();
			open.countDown();
			worker.get().join(5000);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(loading.isShowing());
			assertTrue(players.isEmpty());
			assertFalse(showedErrorToast());
		}
	}

	@Test
	public void voiceControlDrivesTheVodPlayer() throws Exception {
		start(list("http://127.0.0.1/1.mp4", "http://127.0.0.1/2.mp4"));
		// A second PAUSE leaves the player paused, and both PLAY and RESUME restart it.
		broadcast("PAUSE", 0);
		assertFalse(player().isPlaying());
		broadcast("PAUSE", 0);
		assertFalse(player().isPlaying());
		broadcast("PLAY", 0);
		assertTrue(player().isPlaying());
		broadcast("PAUSE", 0);
		broadcast("RESUME", 0);
		assertTrue(player().isPlaying());

		// With a 60 s video: SEEK 30 gives 30000 and FORWARD 10 gives 40000. FORWARD 30 would pass
		// the end and lands at 57000. BACKWARD 7 gives 50000. BACKWARD 60 would go below zero and
		// lands at 1000. Each check allows 100 ms.
		broadcast("SEEK", 30);
		assertEquals(30000, player().getPosition(), 100);
		broadcast("FORWARD", 10);
		assertEquals(40000, player().getPosition(), 100);
		broadcast("FORWARD", 30);
		assertEquals(57000, player().getPosition(), 100);
		broadcast("BACKWARD", 7);
		assertEquals(50000, player().getPosition(), 100);
		broadcast("BACKWARD", 60);
		assertEquals(1000, player().getPosition(), 100);
		broadcast("RESTART", 0);
		assertEquals(0, player().getPosition(), 100);

		// PREVIOUS on the first part keeps it. NEXT switches to part 2 and shows a toast naming
		// it. NEXT on the last part opens no new player, so the count stays 2.
		broadcast("PREVIOUS", 0);
		assertEquals("http://127.0.0.1/1.mp4", source());
		broadcast("NEXT", 0);
		waitUntilPlaying();
		assertEquals("http://127.0.0.1/2.mp4", source());
		assertTrue(texts(ShadowToast.getLatestToast().getView()), texts(ShadowToast.getLatestToast().getView()).contains("\u5207\u6362\u81f3 Part 2"));
		broadcast("NEXT", 0);
		assertEquals(2, players.size());
		broadcast("PREVIOUS", 0);
		waitUntilPlaying();
		assertEquals("http://127.0.0.1/1.mp4", source());
	}

	@Test
	public void livePlaysTheParsedAddressAndFinishesAtTheEnd() throws Exception {
		start(new Intent("com.91vst.LivePlay").putExtra("url", "http://127.0.0.1/live.ts").putExtra("name", "News"));
		assertEquals("http://127.0.0.1/live.ts", source());
		LivePlayFragment fragment = (LivePlayFragment) activity.getSupportFragmentManager().findFragmentByTag("live");
		// The live fragment also keeps the S/PDIF audio setting.
		fragment.setAudioOutSPIF(true);
		assertTrue(fragment.isAudioOutSPIF());
		idle(60000);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keysShowTheSeekBarAndTheMenu() throws Exception {
		start(vod("http://127.0.0.1/a.mp4", "Demo"));
		// DPAD_LEFT adds one window. DPAD_RIGHT in it seeks from 0 to 10000, each CENTER toggles
		// pause, and BACK removes the window again.
		int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
		assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
		assertTrue(windowKey(KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(10000, player().getPosition(), 100);
		windowKey(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(player().isPlaying());
		windowKey(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(player().isPlaying());
		windowKey(KeyEvent.KEYCODE_BACK);
		assertEquals(windows, WindowManagerGlobal.getInstance().getViewRootNames().length);

		assertTrue(key(KeyEvent.KEYCODE_MENU));
		String menu = texts(focusedWindow());
		// DOWN moves to the picture size row, and LEFT changes it from original to 4:3.
		assertEquals("Subtitles  < off >|Picture size  < original >|", menu);
		windowKey(KeyEvent.KEYCODE_DPAD_DOWN);
		windowKey(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("Subtitles  < off >|Picture size  < 4:3 >|", texts(focusedWindow()));
		player().measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// At 4:3 inside 1000 by 1000 at most, the height is 1000 * 3 / 4 = 750.
		assertEquals(750, player().getMeasuredHeight());
		// MENU pressed inside the menu window closes it.
		windowKey(KeyEvent.KEYCODE_MENU);
		assertEquals(windows, WindowManagerGlobal.getInstance().getViewRootNames().length);
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		start(vod("http://127.0.0.1/a.mp4", "Demo"));
		String tip = activity.getString(R.string.player_exit_tip_msg);
		activity.onBackPressed();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A press 2000 ms after the tip counts as a new first press and shows the tip again. A
		// press 1500 ms after that one exits.
		idle(2000);
		ShadowToast.reset();
		activity.onBackPressed();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		idle(1500);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void subtitlesBesideTheVideoAndTimedText() throws Exception {
		// The files are empty. Only names that start with the video's base name "trip" are listed,
		// with trip.en.srt ahead of trip.srt. other.srt is left out.
		File dir = Files.createTempDirectory("videos").toFile();
		for (String name : new String[] {"trip.mp4", "trip.en.srt", "trip.srt", "other.srt"}) {
			new File(dir, name).createNewFile();
		}
		start(vod(Uri.fromFile(new File(dir, "trip.mp4")).toString(), "Trip"));
		VodPlayFragment fragment = (VodPlayFragment) activity.getSupportFragmentManager().findFragmentByTag("vod");
		SubTrack[] subs = fragment.getSubTracks();
		assertEquals(2, subs.length);
		assertEquals("trip.en.srt", subs[0].name);
		assertEquals("trip.srt", subs[1].name);

		key(KeyEvent.KEYCODE_MENU);
		// RIGHT on the subtitle row selects the first track. The VideoView then holds its absolute
		// file path.
		windowKey(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(texts(focusedWindow()), texts(focusedWindow()).startsWith("Subtitles  < trip.en.srt >|"));
		assertEquals(new File(dir, "trip.en.srt").getAbsolutePath(), player().getSubTrack().path);
		windowKey(KeyEvent.KEYCODE_MENU);

		// Timed text appears in a window, and a null text removes it.
		fragment.onTimedTextChanger("Hello there", 1000, 2000);
		assertTrue(windowTexts().contains("Hello there|"));
		fragment.onTimedTextChanger(null, 2000, 2000);
		assertFalse(windowTexts().contains("Hello there|"));
	}

	@Test
	public void decodeErrorKeepsPlayingOtherErrorsFinish() throws Exception {
		start(vod("http://127.0.0.1/a.mp4", "Demo"));
		VodPlayFragment fragment = (VodPlayFragment) activity.getSupportFragmentManager().findFragmentByTag("vod");
		fragment.setDecodeType(101);
		fragment.setAudioOutSPIF(true);
		assertTrue(fragment.isAudioOutSPIF());
		// Error 1000 is handled by switching the player from decode type 101 to 100, and playback
		// keeps going.
		assertTrue(fragment.onError(player(), 1000, 0));
		assertEquals(100, decodeType(player()));
		assertTrue(player().isPlaying());
		assertFalse(activity.isFinishing());

		Bundle replace = new Bundle();
		replace.putString("uri", "http://127.0.0.1/b.mp4");
		replace.putInt("seek", 5000);
		replace.putInt("count", 1);
		// Info 65535 with uri, seek and count in the bundle replaces the source. The new source
		// starts at 5000 ms and goes back to decode type 101.
		assertTrue(fragment.onInfo(player(), 65535, 0, replace));
		waitUntilPlaying();
		assertEquals("http://127.0.0.1/b.mp4", source());
		assertEquals(5000, player().getPosition(), 100);
		assertEquals(101, decodeType(player()));

		// An unknown error on the second MediaPlayer shows the error toast and finishes the
		// screen.
		shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(showedErrorToast());
		assertTrue(activity.isFinishing());
	}

	private static int decodeType(IPlayer player) throws Exception {
		// The private field is read by reflection, so renaming mDecodeType breaks this helper.
		Field f = VideoView.class.getDeclaredField("mDecodeType");
		f.setAccessible(true);
		return f.getInt(player);
	}
}
