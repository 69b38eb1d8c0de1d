/*
 * Records Douban metadata for a media id. startActionEntryInfo packs the id, title, Douban id and
 * image into an intent. onHandleIntent, on the IntentService worker thread, looks up the cover and
 * writes the three values to the "media_extra_info" preferences under keys built from the id.
 */
package com.brivelia.LocalPlayer.component.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.brivelia.LocalPlayer.model.DoubanApi;
import com.brivelia.LocalPlayer.model.MediaExtrainfo;

/**
 * Keeps the Douban title, id and big cover picked for a media file. The cover look-up runs on the
 * service's worker thread.
 */
public class MyIntentService extends IntentService {

	public static final String PREFS_MEDIA_EXTRA = "media_extra_info";

	private static final String ACTION_ENTRY_INFO = "com.brivelia.LocalPlayer.action.ENTRY_INFO";
	private static final String EXTRA_MEDIA_ID = "media_id";
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_DOUBAN_ID = "douban_id";
	private static final String EXTRA_IMG = "img";

	public MyIntentService() {
		super("MyIntentService");
	}

	/**
	 * Can be called from the main thread; the service handles the queued intents later, one at a
	 * time.
	 */
	public static void startActionEntryInfo(Context context, long mediaId, String title, String doubanId, String img) {
		Intent intent = new Intent(context, MyIntentService.class);
		intent.setAction(ACTION_ENTRY_INFO);
		intent.putExtra(EXTRA_MEDIA_ID, mediaId);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_DOUBAN_ID, doubanId);
		intent.putExtra(EXTRA_IMG, img);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && ACTION_ENTRY_INFO.equals(intent.getAction())) {
			String doubanId = intent.getStringExtra(EXTRA_DOUBAN_ID);
			// The cover look-up may block; onHandleIntent runs off the main thread. The passed img
			// goes along with the id.
			String cover = DoubanApi.getCoverByDoubanId(doubanId, intent.getStringExtra(EXTRA_IMG));
			// A missing id becomes -1, so its keys start with "-1_".
			saveExtraInfo(intent.getLongExtra(EXTRA_MEDIA_ID, -1), new MediaExtrainfo(doubanId, cover, intent.getStringExtra(EXTRA_TITLE)));
		}
	}

	private void saveExtraInfo(long mediaId, MediaExtrainfo info) {
		// Keys are the id plus a suffix: id 42 gives "42_sourceId", "42_img" and "42_title". apply
		// writes them to disk in the background.
		getSharedPreferences(PREFS_MEDIA_EXTRA, Context.MODE_PRIVATE).edit()
				.putString(mediaId + "_sourceId", info.sourceId)
				.putString(mediaId + "_img", info.img)
				.putString(mediaId + "_title", info.title)
				.apply();
	}
}
