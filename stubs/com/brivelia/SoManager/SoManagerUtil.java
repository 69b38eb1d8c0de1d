/*
 * Stand-in for the maker's native push server loader. The native server itself is not rebuilt:
 * startSoServer reports loadingSuccess() from a background thread, as the loader does once the
 * server is up.
 */
package com.brivelia.SoManager;

import android.content.Context;

public class SoManagerUtil {

	public interface SoLoadListenear {
		void loadingSuccess();
	}

	public static void startSoServer(Context context, final SoLoadListenear listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.loadingSuccess();
			}
		}, "so-server").start();
	}
}
