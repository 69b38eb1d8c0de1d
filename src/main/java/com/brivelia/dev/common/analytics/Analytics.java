/*
 * Records page views and named events as JSON rows through the AnalyticsDB singleton, and uploads
 * the stored rows on a background thread. A static initializer starts a dedicated HandlerThread
 * whose handler calls postAnalyticData five minutes after class load and then reposts itself every
 * five minutes. onResume and onPause must be called in pairs for the same activity: onResume
 * stores a start time that onPause reads back into the page record. sOldACTIVITYNAME is shared by
 * onPause and all onEvent overloads as the reported previous page, but only onPause advances it.
 */
package com.brivelia.dev.common.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.brivelia.dev.common.util.ComponentContext;
import com.brivelia.dev.common.util.Time;
import com.brivelia.dev.common.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>Description:分析处理</p>
 */
public class Analytics {
	/**
	 * Page name reported as prevName. When empty, it is first set to the current page; after that
	 * only onPause replaces it with the page it just recorded.
	 */
	private static String sOldACTIVITYNAME = null;
	/**
	 * Start times keyed by activity name, written by onResume and read by onPause. Entries are
	 * never removed, so a later onResume for the same name overwrites the earlier time.
	 */
	private static Map<String, Long> sKeytimer = new HashMap<String, Long>();
	/**
	 * Read at each upload and copied into the request head as touchMode.
	 */
	public static boolean isTouchMode = false;

	/**
	 * 5 * 60 * 1000 = 300000 ms, the delay before the first upload and between later uploads.
	 */
	private final static int sDURATION = 5 * 60 * 1000;
	private static Handler mWorkHandler = null;
	static {
		// Uploads do network I/O, so they run on this dedicated thread rather than the caller's.
		// The runnable reposts itself after each run, so the cycle lasts as long as the thread.
		HandlerThread handlerThread = new HandlerThread("analytic");
		handlerThread.start();
		mWorkHandler = new Handler(handlerThread.getLooper());
		mWorkHandler.removeCallbacksAndMessages(null);
		mWorkHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Analytics.postAnalyticData(ComponentContext.getContext());
				mWorkHandler.postDelayed(this, sDURATION);
			}
		}, sDURATION);
	}

	/**
	 * Stores the current server time for the running activity so onPause can report it as
	 * startTime. The result is never set, so this always returns false.
	 */
	public static boolean onResume(Context context) {
		boolean result = false;
		String activityName = Utils.getRunningActivityName(context);
		long serverTime = Time.getServerTime(context.getApplicationContext());
		sKeytimer.put(activityName, serverTime);
		return result;
	}

	/**
	 * Builds {"page": {endTime, pageName, prevName, sessionId, startTime}} and inserts it with
	 * endTime as the row's end time. Returns the insert result; any exception is caught and gives
	 * false.
	 */
	public static boolean onPause(Context context) {
		boolean result = false;
		try {
			AnalyticsDB db = AnalyticsDB.getInstance(context.getApplicationContext());
			JSONObject jdata = new JSONObject();
			JSONObject jchild = new JSONObject();
			String activityName = Utils.getRunningActivityName(context);
			long serverTime = Time.getServerTime(context.getApplicationContext());
			jchild.put("endTime", serverTime);
			jchild.put("pageName", activityName);
			// On the very first record, prevName equals the current page.
			if (TextUtils.isEmpty(sOldACTIVITYNAME)) {
				sOldACTIVITYNAME = activityName;
			}
			jchild.put("prevName", sOldACTIVITYNAME);
			jchild.put("sessionId", AnalyticsDB.getSessionId(context.getApplicationContext()));
			long timerStart = 0;
			if (sKeytimer.containsKey(activityName)) {
				timerStart = sKeytimer.get(activityName);
			}
			// startTime is written as a string, while endTime is a number. It is "0" when no
			// onResume was seen for this activity name.
			jchild.put("startTime", timerStart + "");
			jdata.put("page", jchild);
			// Updated only after prevName has been written, so the next record names this page as
			// its predecessor.
			sOldACTIVITYNAME = activityName;
			result = db.insertActionJson(serverTime, jdata.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * checkoutContext runs outside the try, so a null or non-Activity context reaches the caller
	 * as an IllegalArgumentException. An empty action or label returns false without writing. The
	 * record has the shape {action: {pageName, time, action: label, prevName, sessionId}}.
	 */
	public static boolean onEvent(Context context, String action, String label) {
		boolean result = false;
		checkoutContext(context);
		try {
			if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(label)) {
				AnalyticsDB db = AnalyticsDB.getInstance(context.getApplicationContext());
				JSONObject jdata = new JSONObject();
				JSONObject jchild = new JSONObject();
				String pageName = Utils.getRunningActivityName(context);
				if (TextUtils.isEmpty(sOldACTIVITYNAME)) {
					sOldACTIVITYNAME = pageName;
				}
				jchild.put("pageName", pageName);
				jchild.put("time", Time.getServerTime(context.getApplicationContext()) + "");
				jchild.put(action, label);
				jchild.put("prevName", sOldACTIVITYNAME);
				jchild.put("sessionId", AnalyticsDB.getSessionId(context.getApplicationContext()));
				jdata.put(action, jchild);
				// The single-argument insert passes -1, so the row's end_time and system_time both
				// get the server time at insert.
				result = db.insertActionJson(jdata.toString());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Accepts only a non-null Activity; any other context is rejected with
	 * IllegalArgumentException.
	 */
	private static void checkoutContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		} else if (!(context instanceof Activity)) {
			throw new IllegalArgumentException("context is not acticity's context");
		}
	}

	/**
	 * Has no checkoutContext call, so any context is accepted. A null context fails inside the try
	 * and gives false. The record has no label field.
	 */
	public static boolean onEvent(Context context, String action) {
		boolean result = false;
		try {
			if (!TextUtils.isEmpty(action)) {
				AnalyticsDB db = AnalyticsDB.getInstance(context.getApplicationContext());
				JSONObject jdata = new JSONObject();
				JSONObject jchild = new JSONObject();
				String pageName = Utils.getRunningActivityName(context);
				if (TextUtils.isEmpty(sOldACTIVITYNAME)) {
					sOldACTIVITYNAME = pageName;
				}
				jchild.put("pageName", pageName);
				jchild.put("time", Time.getServerTime(context.getApplicationContext()) + "");
				jchild.put("prevName", sOldACTIVITYNAME);
				jchild.put("sessionId", AnalyticsDB.getSessionId(context.getApplicationContext()));
				jdata.put(action, jchild);
				result = db.insertActionJson(jdata.toString());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Mutates the caller's jchild, overwriting any existing time, pageName, prevName and sessionId
	 * keys, then nests it under action.
	 */
	public static boolean onEvent(Context context, String action, JSONObject jchild) {
		boolean result = false;
		checkoutContext(context);
		try {
			if (!TextUtils.isEmpty(action) && jchild != null) {
				AnalyticsDB db = AnalyticsDB.getInstance(context.getApplicationContext());
				String pageName = Utils.getRunningActivityName(context);
				jchild.put("time", Time.getServerTime(context.getApplicationContext()) + "");
				if (TextUtils.isEmpty(sOldACTIVITYNAME)) {
					sOldACTIVITYNAME = pageName;
				}
				jchild.put("pageName", pageName);
				jchild.put("prevName", sOldACTIVITYNAME);
				jchild.put("sessionId", AnalyticsDB.getSessionId(context.getApplicationContext()));
				JSONObject jchilds = new JSONObject();
				jchilds.put(action, jchild);
				result = db.insertActionJson(jchilds.toString());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Synchronized on the Analytics class, so direct callers and the worker thread do not run
	 * uploads at the same time.
	 */
	public synchronized static boolean postAnalyticData(Context context) {
		return AnalyticsDB.getInstance(context).postAnalyticData();
	}

	/**
	 * Queues onAppStart on the worker thread, behind any upload already queued there.
	 */
	public static void onEventForAppStart(final Context context) {
		if (mWorkHandler != null) {
			mWorkHandler.post(new Runnable() {
				@Override
				public void run() {
					AnalyticsDB.getInstance(context).onAppStart();
				}
			});
		}
	}

	/**
	 * Uploads stored rows, then calls onEnd on the worker thread, not on the caller's thread.
	 * onEnd is called whatever the upload result was.
	 */
	public static void onEventForAppStop(final Context context, final onAnalyticListenear listenear) {
		if (mWorkHandler != null) {
			mWorkHandler.post(new Runnable() {
				@Override
				public void run() {
					Analytics.postAnalyticData(context);
					if (listenear != null) {
						listenear.onEnd();
					}
				}
			});
		}
	}

	public static interface onAnalyticListenear {
		void onEnd();
	}
}
