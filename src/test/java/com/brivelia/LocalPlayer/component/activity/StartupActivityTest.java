/*
 * Drives the splash screen against pages served by TestServer. It asks an API for a picture URL,
 * shows the fetched picture over the startup background, and after a delay starts the main screen
 * and finishes itself. A second case checks that a non-JSON answer keeps the default background
 * and still moves on. Each test gets a new server in setUp and stops it in tearDown, so served
 * URLs do not carry over between tests.
 */
package com.brivelia.LocalPlayer.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivelia.LocalPlayer.MainLooper;
import com.brivelia.LocalPlayer.R;
import com.brivelia.LocalPlayer.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	/**
	 * The API answer is a JSON object whose data field holds the picture URL, so the test serves
	 * both this address and the picture's.
	 */
	private static final String API = "http://api.app-vendor.example/api3.0/playstartpic.action";
	private static final String PICTURE = "http://img.app-vendor.example/start.png";

	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsTheServedPictureThenOpensTheMainScreen() throws Exception {
		server.serve(API, "{\"data\": \"" + PICTURE + "\"}")
				.serve(PICTURE, Files.readAllBytes(Paths.get("src/main/res/drawable/ic_date_dj.png")));
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		ImageView image = shownImage(activity);
		// The splash starts with the startup drawable as background; Robolectric's shadow records
		// which resource id the drawable came from.
		assertEquals(R.drawable.startup, shadowOf(image.getBackground()).getCreatedFromResId());

		// shownWidth gives -1 until a BitmapDrawable is set, so this waits for the fetched picture
		// to be displayed.
		MainLooper.until(() -> shownWidth(image) == 24);
		assertEquals(24, shownWidth(image));

		// The two idles bracket the hand-off: after 4.9 s of idle time nothing has started, and
		// 100 ms more must start the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(4900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertMainScreenOpened(activity);
	}

	@Test
	public void keepsTheDefaultPictureWhenTheAnswerIsNoJson() throws Exception {
		// An HTML body cannot be parsed as JSON, so the screen has no picture URL to fetch.
		server.serve(API, "<html>busy</html>");
		ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
		// The sleep gives the background request real time to finish; idleFor only advances
		// Robolectric's scheduler clock, not wall time.
		Thread.sleep(300);
		// Five seconds of idle time covers the delayed hand-off to the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		ImageView image = shownImage(controller.get());
		// No foreground drawable was ever set, and the background is still the startup drawable.
		assertNull(image.getDrawable());
		assertEquals(R.drawable.startup, shadowOf(image.getBackground()).getCreatedFromResId());
		assertMainScreenOpened(controller.get());
	}

	private static ImageView shownImage(StartupActivity activity) {
		// The splash view is the first child of the content frame, so it is found by position
		// rather than by id.
		return (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int shownWidth(ImageView image) {
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static void assertMainScreenOpened(StartupActivity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
