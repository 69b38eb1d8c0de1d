/*
 * Checks the two-button install dialog. Install closes it and starts a view intent with the apk
 * URI, the package-archive MIME type and a new-task flag. Cancel closes it without starting
 * anything. The button labels follow the device locale.
 */
package com.brivelia.LocalPlayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InstallVSTApkDialogTest {

	private static Button button(InstallVSTApkDialog dialog, int index) {
		// The buttons sit inside the first child of the content frame, install at index 0 and
		// cancel at 1.
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	@Test
	public void installHandsTheApkToTheInstallerAndCancelOnlyCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Uri apk = Uri.parse("file:///sdcard/update.apk");
		InstallVSTApkDialog dialog = new InstallVSTApkDialog(activity, apk);
		dialog.show();
		assertEquals("安装", button(dialog, 0).getText().toString());
		assertEquals("取消", button(dialog, 1).getText().toString());

		button(dialog, 0).performClick();
		assertFalse(dialog.isShowing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(apk, started.getData());
		assertEquals("application/vnd.android.package-archive", started.getType());
		// Masking checks only that FLAG_ACTIVITY_NEW_TASK is among the flags; other flags may also
		// be set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		dialog = new InstallVSTApkDialog(activity, apk);
		dialog.show();
		button(dialog, 1).performClick();
		assertFalse(dialog.isShowing());
		// getNextStartedActivity removes what it returns, so the install intent is already gone
		// and null shows that cancel started nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void aTraditionalChineseDeviceGetsTraditionalScript() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A null URI is enough here because no button is pressed.
		InstallVSTApkDialog dialog = new InstallVSTApkDialog(activity, null);
		dialog.show();
		assertEquals("安裝", button(dialog, 0).getText().toString());
		assertEquals("取消", button(dialog, 1).getText().toString());
	}
}
