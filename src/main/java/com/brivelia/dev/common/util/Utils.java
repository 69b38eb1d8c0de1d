package com.brivelia.dev.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

public class Utils {

	/** The width, in px, that the layouts' sizes are designed for. */
	private static final int DESIGN_WIDTH = 1920;

	/**
	 * GETs url, with params appended as a query string and headers set on the request. Returns the
	 * body, or an empty array when the request fails.
	 */
	public static byte[] doGet(String url, Map<String, String> params, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			if (params != null && !params.isEmpty()) {
				StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
				for (Map.Entry<String, String> e : params.entrySet()) {
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
				}
				url = sb.substring(0, sb.length() - 1);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Scales px of the 1920-wide design to this screen's width. */
	public static int getFitSize(Context ctx, int px) {
		return px * ctx.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
	}

	public static Drawable getLocalDrawable(Context ctx, int res) {
		return ctx.getResources().getDrawable(res);
	}

	/** The first IPv4 address of this machine that is not a loopback one, or null. */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** mm:ss, or h:mm:ss from one hour up. */
	public static String stringForTime(long ms) {
		long total = ms / 1000;
		long s = total % 60;
		long m = (total / 60) % 60;
		long h = total / 3600;
		return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
	}
}
