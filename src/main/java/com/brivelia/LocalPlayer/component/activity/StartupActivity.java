/*
 * Splash screen that shows a bundled image, asks a server on a background HandlerThread for a
 * startup picture URL, then opens MainScreenActivity. The work thread hands the URL to mHandler,
 * which loads it through a cached ImageFetcher and restarts a five-second countdown. onResume
 * starts the same countdown, so the main screen opens even if the request fails; onDestroy clears
 * both handlers and stops the thread.
 */
package com.brivelia.LocalPlayer.component.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.brivelia.LocalPlayer.R;
import com.brivelia.dev.common.util.Utils;
import com.yixia.zi.utils.ImageCache;
import com.yixia.zi.utils.ImageFetcher;

import org.json.JSONObject;

/**
 * 开始启动页面, 显示启动页面
 *
 */
public class StartupActivity extends Activity {

	private static final int MSG_START_MAIN_ACTIVITY = 1;
	private static final int MSG_LOAD_STARTUP_PAGE = 0;

	private ImageFetcher fetcher;
	private ImageView image;
	private HandlerThread mWorkThread = null;
	private Handler mWorkHandler = null;

	/**
	 * Built on the thread creating the activity, the UI thread, so its messages may touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == MSG_START_MAIN_ACTIVITY) {
				Intent i = new Intent(StartupActivity.this, MainScreenActivity.class);
				StartupActivity.this.startActivity(i);
				StartupActivity.this.finish();
			} else if (msg.what == MSG_LOAD_STARTUP_PAGE) {
				String url = (String) msg.obj;

				// 加载广告页图片
				fetcher.loadImage(url, image, R.drawable.startup);

				//5秒后跳转至MainScreenActivity
				mHandler.removeMessages(MSG_START_MAIN_ACTIVITY);
				mHandler.sendEmptyMessageDelayed(MSG_START_MAIN_ACTIVITY, 5000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		image = new ImageView(this);
		image.setBackgroundResource(R.drawable.startup);
		setContentView(image);

		// 打开缓存
		fetcher = new ImageFetcher(this);
		fetcher.setImageCache(new ImageCache(this, new ImageCache.ImageCacheParams(".cache")));

		mWorkThread = new HandlerThread("work");
		mWorkThread.start();
		mWorkHandler = new Handler(mWorkThread.getLooper());
		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					String http_url = "http://api.app-vendor.example/api3.0/playstartpic.action";
					byte[] bt = Utils.doGet(http_url, null, null);
					String ret = new String(bt);
					// 服务器返回的JSONObject（启动页图片URL）
					JSONObject js = new JSONObject(ret);
					String data = js.getString("data");

					mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_STARTUP_PAGE, data));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		//5秒后跳转至MainScreenActivity
		mHandler.sendEmptyMessageDelayed(MSG_START_MAIN_ACTIVITY, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWorkHandler.removeCallbacksAndMessages(null);
		mWorkThread.quit();
		// Clearing mHandler stops a queued launch of MainScreenActivity after this activity is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
		fetcher.setExitTasksEarly(true);
		fetcher = null;
	}
}
