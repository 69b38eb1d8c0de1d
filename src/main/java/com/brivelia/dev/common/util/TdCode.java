package com.brivelia.dev.common.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Two-dimensional (QR) codes.
 */
public class TdCode {

	/** A black-on-white QR code of text, w by h pixels, or null when text cannot be encoded. */
	public static Bitmap getTdCodeBitmap(int w, int h, String text, Context ctx) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}
}
