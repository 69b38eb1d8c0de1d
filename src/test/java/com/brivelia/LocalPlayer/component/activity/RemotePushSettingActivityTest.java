/*
 * Checks that the push-settings screen has no title view right after create, then waits for it to
 * fill in. Once filled, it shows a title, a LAN address on port 8053 and a 262-pixel QR code. The
 * QR bitmap's pixels are read back and decoded with ZXing, so the test checks the encoded text and
 * not just that an image is present.
 */
package com.brivelia.LocalPlayer.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivelia.LocalPlayer.MainLooper;
import com.brivelia.LocalPlayer.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemotePushSettingActivityTest {

	@Test
	public void showsTheAddressAndItsQrCodeOnceTheServerIsLoaded() throws Exception {
		ActivityController<RemotePushSettingActivity> controller = Robolectric.buildActivity(RemotePushSettingActivity.class).create();
		RemotePushSettingActivity activity = controller.get();
		// Right after create the title view does not exist yet, which is why the next step waits
		// instead of reading it at once.
		assertNull(activity.findViewById(R.id.setting_title_what_text));

		MainLooper.until(() -> activity.findViewById(R.id.setting_title_what_text) != null);
		TextView title = (TextView) activity.findViewById(R.id.setting_title_what_text);
		assertEquals(activity.getString(R.string.push_more), title.getText().toString());
		String address = ((TextView) activity.findViewById(R.id.setting_push_website)).getText().toString();
		// The address must be a dotted IPv4 URL on port 8053 and not a 127.x loopback one; the
		// address is also the assertion message, so a failure shows what was displayed.
		assertTrue(address, address.matches("http://\\d+\\.\\d+\\.\\d+\\.\\d+:8053") && !address.startsWith("http://127."));

		Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.setting_push_img_qrcode)).getDrawable()).getBitmap();
		assertEquals(262, qr.getWidth());
		assertEquals(262, qr.getHeight());
		int[] pixels = new int[262 * 262];
		// getPixels writes one ARGB int per pixel, row by row with a stride of 262, which is the
		// layout RGBLuminanceSource expects.
		qr.getPixels(pixels, 0, 262, 0, 0, 262, 262);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(262, 262, pixels)));
		// Decoding must give back exactly the displayed address text.
		assertEquals(address, new QRCodeReader().decode(image).getText());
	}
}
