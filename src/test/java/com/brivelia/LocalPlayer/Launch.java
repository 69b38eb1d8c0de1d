/*
 * Runs one activity under Robolectric and reports what it did. The activity class, intent action,
 * data and extras come from system properties. Every MediaPlayer is a 60 s fake and is recorded,
 * and plain http requests go to a local TestServer. The main looper is advanced in 100 ms steps
 * for the chosen number of seconds. Then it prints the visible window trees, the toasts, each
 * player's state, the activities started and whether the activity is finishing.
 */
package com.brivelia.LocalPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs one activity in Robolectric and prints what its screen shows. Not a test of
 * behaviour; the README tells its settings (-Dlaunch.activity, action, data, extras, seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Test
	public void launch() throws Exception {
		// The fake device: every source is a 60 s video.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each MediaPlayer the activity creates is kept in creation order, so its source and state
		// can be printed at the end.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Creating the server points the http proxy properties at it, so requests go there.
		// Nothing is served, so each address gets a 404. server.stop() at the end clears the
		// properties again.
		TestServer server = new TestServer();

		String name = System.getProperty("launch.activity", "StartupActivity");
		// The name is resolved inside the activity package. An unknown name throws
		// ClassNotFoundException, and a class that is not an Activity throws ClassCastException.
		Class<? extends Activity> cls = Class.forName("com.brivelia.LocalPlayer.component.activity." + name).asSubclass(Activity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (System.getProperty("launch.action") != null) {
			intent.setAction(System.getProperty("launch.action"));
		}
		if (System.getProperty("launch.data") != null) {
			intent.setData(Uri.parse(System.getProperty("launch.data")));
		}
		for (String pair : System.getProperty("launch.extras", "").split(";")) {
			if (pair.contains("=")) {
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		long seconds = Long.getLong("launch.seconds", 6);
		// Each round advances the virtual clock by 100 ms, so the default of 6 seconds makes 60
		// rounds. The real 10 ms sleep gives background threads time to post their results before
		// the next step runs them.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}

		System.out.println("== " + name + " after " + seconds + " s");
		// Every root window is printed, which includes dialogs and panel windows as well as the
		// activity's own.
		for (String root : WindowManagerGlobal.getInstance().getViewRootNames()) {
			print(WindowManagerGlobal.getInstance().getRootView(root), "");
		}
		// Toasts with a custom view are printed as view trees. A plain text toast is reported only
		// through the latest toast text below.
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			if (toast.getView() != null) {
				System.out.println("toast:");
				print(toast.getView(), "  ");
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (MediaPlayer player : players) {
			ShadowMediaPlayer shadow = shadowOf(player);
			// Times are whole seconds by integer division, so a position of 59999 ms prints as 59.
			System.out.println("player: " + shadow.getSourceUri() + (player.isPlaying() ? " playing " : " not playing ") + player.getCurrentPosition() / 1000 + " s of " + player.getDuration() / 1000);
		}
		// Each call to getNextStartedActivity removes one intent from the queue, so the loop
		// drains it.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("started: " + next.getComponent().getClassName());
		}
		System.out.println(activity.isFinishing() ? "finished" : "open");
		server.stop();
	}

	private static void print(View v, String indent) {
		// Returning before the children means a hidden view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with empty text prints nothing, but its children are still visited if it is a
		// ViewGroup.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + "text: " + ((TextView) v).getText());
		} else if (v instanceof ImageView) {
			System.out.println(indent + "image: " + describe(v, ((ImageView) v).getDrawable()) + " on " + describe(v, v.getBackground()));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	private static String describe(View v, Drawable d) {
		if (d == null) {
			return "nothing";
		}
		// A drawable loaded from a resource is named by its entry name. Otherwise a bitmap reports
		// its size and any other drawable its toString().
		int res = shadowOf(d).getCreatedFromResId();
		if (res > 0) {
			return v.getResources().getResourceEntryName(res);
		}
		return d instanceof BitmapDrawable ? "picture " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() : d.toString();
	}
}
