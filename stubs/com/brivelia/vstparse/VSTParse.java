/*
 * Stand-in for the maker's URL-parse library, which no registry serves. getPlayURL gives back a
 * url that is already a playable address (a scheme and a host or path) and null for anything
 * else; there is no upgrade server, so checkUpgrade reports failed.
 */
package com.brivelia.vstparse;

import android.content.Context;
import android.net.Uri;

public class VSTParse {

	public static final int NO_UPGRADE_SERVER = -1;

	private static volatile boolean sInit = false;

	public static void init(Context context) {
		sInit = true;
	}

	public static boolean isInit() {
		return sInit;
	}

	public static void release() {
		sInit = false;
	}

	/** The address to play for url, or null when it is none. */
	public static String getPlayURL(String url, int definition) {
		if (url == null) {
			return null;
		}
		Uri uri = Uri.parse(url);
		boolean playable = uri.getScheme() != null && (uri.getHost() != null || uri.getPath() != null);
		return playable ? url : null;
	}

	public static void checkUpgrade(Context context, String channel, UpgradeCallback callback) {
		callback.failed(NO_UPGRADE_SERVER, "no upgrade server");
	}
}
