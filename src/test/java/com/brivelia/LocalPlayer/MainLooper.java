package com.brivelia.LocalPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Lets background work finish: runs the main looper's due tasks until the condition holds, for up to 5 s. */
public final class MainLooper {

	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
