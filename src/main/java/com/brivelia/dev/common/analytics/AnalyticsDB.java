/*
 * Stores analytics JSON records in a single-table SQLite database and uploads them gzipped over
 * HTTP POST. Each row holds the JSON text, an end_time, and a system_time that serves as the
 * primary key. postAnalyticData first reads every row with end_time > 100, recording the read time
 * in sTimeSplit. It wraps the rows in a head of device, location and id fields, and deletes rows
 * up to sTimeSplit only if the response contains "ok". onAppStart posts a head-only startApp
 * record and never touches the table. Session ids live in the "extra" shared preferences and stay
 * valid while successive uses are less than 30 seconds apart on the elapsed-realtime clock.
 */
package com.brivelia.dev.common.analytics;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.brivelia.dev.common.util.AndroidVuid;
import com.brivelia.dev.common.util.LocationManger;
import com.brivelia.dev.common.util.PreferenceUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.Time;
import com.brivelia.dev.common.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.HardInfo;

/**
 * <p>Description:数据库操作</p>
 */
public class AnalyticsDB extends SQLiteOpenHelper {

	private static final String TAG = "Analytics";

	/**
	 * 版本
	 */
	private static final int sVERSION = 1;
	/**
	 * 日志检测的版本
	 */
	private static final int sANALYTICS_VERSION = 1;

	private static final String DBNAME = "analytics.db";

	private static final String TABLE_NAME = "analytic";

	/**
	 * Keys in the "extra" preferences for the last-used elapsed time and the current session id.
	 */
	private static final String SESSION_LAST_USED_TIME = "sessionLastTime";
	private static final String SESSION_ID = "sessionId";

	/**
	 * Column names. system_time is the primary key, so a second insert with the same server time
	 * fails and insertActionJson returns false.
	 */
	public static final String DATA_OBJECT = "data_object";
	public static final String END_TIME = "end_time";
	public static final String SYSTEM_TIME = "system_time";

	/**
	 * The PRIMARY KEY constraint follows system_time and applies to that column only.
	 */
	private static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "( " + DATA_OBJECT + " text NOT NULL, " + END_TIME
			+ "  long default 0 , " + SYSTEM_TIME + "  long default 0 " + " PRIMARY KEY );";

	/**
	 * Server time taken just before the rows are read for upload. It is the delete cutoff after a
	 * successful post, so rows inserted later with a larger system_time survive for the next
	 * upload.
	 */
	private static long sTimeSplit;

	/**
	 * Keeps the application context, because the singleton outlives any one caller.
	 */
	private AnalyticsDB(Context context) {
		super(context, DBNAME, null, sVERSION);
		mContext = context.getApplicationContext();
	}

	private static AnalyticsDB sInstance;

	/**
	 * Double-checked lazy creation. Only the first caller's context is used; contexts passed later
	 * are ignored.
	 */
	public static AnalyticsDB getInstance(Context context) {
		if (sInstance == null) {
			synchronized (AnalyticsDB.class) {
				if (sInstance == null) {
					sInstance = new AnalyticsDB(context);
				}
			}
		}
		return sInstance;
	}

	private Context mContext;

	/**
	 * Runs only when the database file is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 将数据插入到数据库
	 * 
	 * @param endTime
	 * @param data
	 * @return
	 */
	public synchronized boolean insertActionJson(long endTime, String data) {
		// An endTime of -1 means "now": both columns get the server time. Otherwise end_time takes
		// the given value and system_time is still the server time. Empty or null data returns
		// false without opening the database. The database is closed after each insert.
		boolean result = false;
		if (!TextUtils.isEmpty(data)) {
			SQLiteDatabase db = null;
			try {
				db = getWritableDatabase();
				ContentValues values = new ContentValues();
				long serverTime = Time.getServerTime(mContext);
				if (endTime == -1) {
					values.put(SYSTEM_TIME, serverTime);
					values.put(END_TIME, serverTime);
				} else {
					values.put(SYSTEM_TIME, serverTime);
					values.put(END_TIME, endTime);
				}
				values.put(DATA_OBJECT, data);
				// insert returns the new row id, or -1 when it fails, for example on a duplicate
				// system_time.
				if (db.insert(TABLE_NAME, null, values) != -1) {
					result = true;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return result;
	}

	/**
	 * Stores the row with the current server time as its end time.
	 */
	public synchronized boolean insertActionJson(String data) {
		return insertActionJson(-1, data);
	}

	/**
	 * 更新数据
	 * 
	 * @param endTime
	 * @param data
	 * @return
	 */
	public synchronized boolean updateActionJson(long endTime, String data) {
		// Finds the row whose system_time equals endTime, despite the parameter name, then sets
		// its end_time to now and replaces its JSON. An endTime of 0 is skipped. Returns true only
		// if at least one row changed.
		boolean result = false;
		if (endTime != 0) {
			SQLiteDatabase db = null;
			try {
				db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(END_TIME, Time.getServerTime(mContext));
				values.put(DATA_OBJECT, data);
				int updated = db.update(TABLE_NAME, values, SYSTEM_TIME + " = ? ", new String[] { endTime + "" });
				if (updated > 0) {
					result = true;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the data of every row with end_time > 100, newest first, each parsed into a
	 * JSONObject. No rows, or any row that fails to parse, gives null. Rows left at the default
	 * end_time of 0 are never read.
	 */
	private synchronized JSONArray getAnalyticActions() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getWritableDatabase();
			sTimeSplit = Time.getServerTime(mContext);
			cursor = db.query(TABLE_NAME, null, END_TIME + " > 100 ", null, null, null, SYSTEM_TIME + " desc ");
			if (cursor != null && cursor.getCount() > 0) {
				JSONArray array = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject jsonObject = new JSONObject(cursor.getString(cursor.getColumnIndex(DATA_OBJECT)));
					array.put(jsonObject);
				}
				return array;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return null;
	}

	/**
	 * Uses the same end_time > 100 filter as the read, so it removes only rows that could have
	 * been uploaded and have system_time at or below the cutoff. delete returns a count, so the
	 * result is true unless an exception occurs.
	 */
	private synchronized boolean deleteActionJson(long endTime) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			int delete = db.delete(TABLE_NAME, SYSTEM_TIME + " <= ? and " + END_TIME + " > 100 ", new String[] { endTime + "" });
			if (delete != -1) {
				result = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * A null array, meaning no rows or a read error, returns false without any network call. If
	 * the cached head is empty, parsing it throws, and the method returns false.
	 */
	public synchronized boolean postAnalyticData() {
		boolean result = false;
		try {
			JSONArray analyticActions = getAnalyticActions();
			if (analyticActions != null && analyticActions.length() >= 0) {
				JSONObject jHead = new JSONObject(getDefaultHead());
				jHead.put("touchMode", Analytics.isTouchMode);
				jHead.put("country", LocationManger.getCountry(mContext));
				jHead.put("area", LocationManger.getArea(mContext));
				jHead.put("region", LocationManger.getProvince(mContext));
				jHead.put("city", LocationManger.getCity(mContext));
				jHead.put("isp", LocationManger.getIsp(mContext));
				jHead.put("ip", LocationManger.getIP(mContext));
				jHead.put("analytic-version", sANALYTICS_VERSION);
				jHead.put("custom_uuid", getCustomUuid());
				jHead.put("data", analyticActions);
				return postAnalyticData(jHead.toString(), true);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * getSessionId also renews or replaces the session here. deleteDB is false, so stored rows
	 * stay untouched.
	 */
	public synchronized boolean onAppStart() {
		boolean result = false;
		try {
			JSONObject jHead = new JSONObject(getDefaultHead());
			jHead.put("analytic-version", sANALYTICS_VERSION);
			jHead.put("custom_uuid", getCustomUuid());
			jHead.put("sessionId", getSessionId(mContext));
			JSONObject jAppstart = new JSONObject();
			jAppstart.put("startApp", "startApp");
			jHead.put("startApp", jAppstart);
			return postAnalyticData(jHead.toString(), false);
		} catch (Throwable e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The "test" channel selects the test endpoint. Connect and read time out after 3 s and 5 s.
	 * The response body is joined line by line as UTF-8, and success means it contains "ok". A
	 * non-200 status or any exception returns false, which keeps the rows for the next cycle.
	 */
	private boolean postAnalyticData(String content, boolean deleteDB) {
		if (!TextUtils.isEmpty(content)) {
			HttpURLConnection httpConn = null;

			OutputStream outputStream = null;
			BufferedReader reader = null;
			ByteArrayOutputStream stream = null;
			StringBuffer sf = null;
			try {
				URL httpUrl = null;
				if (Utils.getUmengChannel(mContext).equals("test")) {
					httpUrl = new URL("https://test.analytics.example/userdata/total.do");
				} else {
					httpUrl = new URL("https://analytics.example/userdata/total.do");
				}
				httpConn = (HttpURLConnection) httpUrl.openConnection();
				httpConn.setConnectTimeout(3000); // 设置connect超时为3000ms
				httpConn.setReadTimeout(5000); // 设置read超时为5000ms
				httpConn.setRequestMethod("POST");
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				outputStream = httpConn.getOutputStream();
				stream = compress(content);
				outputStream.write(stream.toByteArray());
				sf = new StringBuffer();

				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
					String temp = null;
					while ((temp = reader.readLine()) != null) {
						sf.append(temp);
					}
					// Deletes up to the sTimeSplit of the most recent read, which is this upload's
					// read because both run under this instance's lock.
					if (sf.toString().contains("ok") && deleteDB) {
						deleteActionJson(sTimeSplit);
					}
					return sf.toString().contains("ok");
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Log.d(TAG, "error");
			} finally {
				if (httpConn != null) {
					httpConn.disconnect();
				}
				Utils.closeIO(outputStream);
				Utils.closeIO(stream);
				Utils.closeIO(reader);
			}
		}
		return false;
	}

	/**
	 * 获取设备信息
	 * 
	 * @return
	 */
	private synchronized String getDefaultHead() {
		// Built once and cached in preferences, so values such as the version code stay as first
		// written until that preference is cleared. If building fails, nothing is cached and the
		// empty value is returned, so the next call tries again.
		String json = PreferenceUtil.getString("analytic_head_json");
		if (TextUtils.isEmpty(json)) {
			try {
				JSONObject data = new JSONObject();
				ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				int limitMem = am.getMemoryClass();
				int largeMem = am.getLargeMemoryClass();
				data.put("device_id", AndroidVuid.getDeviceID(mContext));
				data.put("android_id", AndroidVuid.getAndroidID(mContext));
				data.put("serial_number", AndroidVuid.getSerialNumber());
				data.put("wlan0_mac", AndroidVuid.getWlan0Mac());
				data.put("eth0_mac", AndroidVuid.getEth0Mac());
				data.put("anylst_ver", "1");
				data.put("build_model", Build.MODEL);
				data.put("build_CPU_ABI", Build.CPU_ABI);
				data.put("build_board", Build.BOARD);
				data.put("vercode", Utils.getVersionCode(mContext));
				data.put("vername", Utils.getVesionName(mContext));
				data.put("packageName", mContext.getPackageName());
				data.put("limitMem", limitMem);
				data.put("largeMem", largeMem);
				data.put("screenWidth", ScreenParameter.getScreenWidth(mContext));
				data.put("screenHeight", ScreenParameter.getScreenHeight(mContext));
				data.put("dpi", ScreenParameter.getDensityDpi(mContext));
				data.put("cpuName", HardInfo.getCpuName());
				data.put("cpuCount", HardInfo.getCpuCores());
				data.put("umengChannel", Utils.getUmengChannel(mContext));
				// URL-encoded and trimmed, while build_model carries the raw model string.
				data.put("device_name", URLEncoder.encode(Build.MODEL.trim(), "UTF-8"));
				json = data.toString();
				PreferenceUtil.putString("analytic_head_json", json);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Gzips the string; returns null for null or empty input.
	 */
	public static ByteArrayOutputStream compress(String p_str) throws IOException {
		// Uses the platform default charset for the bytes. Closing the gzip stream writes its
		// trailer, so out is complete before it is returned.
		if (p_str == null || p_str.length() == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip;
		gzip = new GZIPOutputStream(out);
		gzip.write(p_str.getBytes());
		gzip.close();
		return out;
	}

	/**
	 * Generates a random UUID on first use and persists it, so later calls return the same value.
	 */
	private static String getCustomUuid() {
		String customId = PreferenceUtil.getString("custom_uuid");
		if (TextUtils.isEmpty(customId)) {
			customId = UUID.randomUUID().toString();
			PreferenceUtil.putString("custom_uuid", customId);
		}
		return customId;
	}

	/**
	 * Get session id for analytics.
	 */
	public static String getSessionId(Context context) {
		// The stored id is reused when its last use was less than 30 * 1000 ms ago, and reuse
		// refreshes that time. Example: last use at 100000, now 125000 gives 25000 < 30000, so the
		// id is reused; at 131000 a new id is made.
		String sessionId = Utils.getSharedPreferences(context, "extra").getString(SESSION_ID, null);
		if (sessionId == null || !checkSessionExpire(context, 30 * 1000)) {
			sessionId = makeNewSessionId(context);
		} else {
			updateSessionExpire(context);
		}
		return sessionId;
	}

	private static boolean checkSessionExpire(Context context, long interval) {
		long lastTime = Utils.getSharedPreferences(context, "extra").getLong(SESSION_LAST_USED_TIME, -1);
		long current = SystemClock.elapsedRealtime();
		// A clock lower than the stored time means the device has rebooted since: expired.
		return current >= lastTime && current - lastTime < interval;
	}

	/**
	 * commit writes synchronously, so the new id and time are stored before this returns.
	 */
	private static String makeNewSessionId(Context context) {
		String sessionId = UUID.randomUUID().toString();
		SharedPreferences extra = Utils.getSharedPreferences(context, "extra");
		extra.edit().putString(SESSION_ID, sessionId).commit();
		updateSessionExpire(context);
		return sessionId;
	}

	/**
	 * Stamps the current elapsed-realtime clock as the session's last use.
	 */
	static void updateSessionExpire(Context context) {
		SharedPreferences extra = Utils.getSharedPreferences(context, "extra");
		extra.edit().putLong(SESSION_LAST_USED_TIME, SystemClock.elapsedRealtime()).commit();
	}
}
