/*
 * Obtains a device identifier (vuid) once and caches it in the "extra" shared preferences.
 * registerDeviceVuid first checks that cache through getAndroidVuid. On a miss it reads or creates
 * a persistent random install id, then schedules an HTTP GET whose query combines the device
 * fields from buildDeviceParams with the install id, version and channel. buildDeviceParams
 * gathers identifiers from the helper getters, each mapped to an empty string when unavailable,
 * and appends a check value from genValidCode. A 200 response body is passed to the callback and
 * stored, so later calls answer from the cache without any network traffic.
 */
package com.brivelia.dev.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 注册Vuid实例对象
 * 
 */
public class AndroidVuid {
	/**
	 * Base address of the registration request; the scheduled Runnable appends '?' and the query
	 * built from device fields, install id, version and channel.
	 */
	private static final String URL = "http://vuid-service.example:8989/mylove/device";
	/**
	 * Preference key in "extra" under which the server-issued vuid is stored; its presence is what
	 * makes registration be skipped.
	 */
	private static final String VUID = "vuid";
	/**
	 * Serves both as the preference key for the cached install id and as the query parameter name
	 * that sends it.
	 */
	private static final String INSTALL_ID = "install_id";

	/** 返回数据回调接口 */
	public interface VuidRegisterCallback {
		/**
		 * 获取到vuid时会调用此函数
		 * 
		 * @param vuid
		 *            本地缓存或服务器返回的vuid值
		 */
		public void sucess(String vuid);

		/** 注册vuid服务器返回数据失败时会调用此函数 */
		public void failure();
	}

	/**
	 * 注册函数接口，本地已缓存vuid时直接返回缓存值，不会再次注册；否则向服务器注册并返回服务器生成的值
	 * 
	 * @param context
	 * @param verName
	 * @param verCode
	 * @param channel
	 * @param callback
	 *            {@link VuidRegisterCallback} 返回本地vuid或服务器返回结果
	 */
	public synchronized static void registerDeviceVuid(final Context context,
			final String verName, final int verCode, final String channel,
			final VuidRegisterCallback callback) {
		// The lock covers only this cache check and the scheduling below; the request runs later
		// inside the Runnable, so the vuid stays uncached until its response is stored.
		String vuid = getAndroidVuid(context);
		if (vuid != null) {// 缓存中已存在，直接返回
			if (callback != null)
				callback.sucess(vuid);
		} else {// 没有保存过vuid，注册设备
			// 初始化installID
			final String installID = getInstallID(context);
			// 发送数据
			ThreadManager.execute(new Runnable() {

				@Override
				public void run() {
					// A fresh client is made for each attempt, with a 3000 ms connect timeout and
					// a 5000 ms socket timeout; it is shut down in the finally block.
					HttpClient client = new DefaultHttpClient();
					client.getParams().setParameter("http.connection.timeout",
							3000);
					client.getParams()
							.setParameter("http.socket.timeout", 5000);
					// Version name and channel go through Uri.encode, and buildDeviceParams
					// URL-encodes its own values. The install id is a UUID made only of hex digits
					// and hyphens, so it needs no escaping.
					String url = URL + "?" + buildDeviceParams(context) + "&"
							+ INSTALL_ID + "=" + installID + "&ver_name="
							+ Uri.encode(verName) + "&ver_code=" + verCode
							+ "&channel_nm=" + Uri.encode(channel);
					HttpGet get = new HttpGet(url);
					try {
						HttpResponse response = client.execute(get);
						// Only status 200 counts as success; any other status, or an exception
						// from the request, reaches failure() instead, and nothing is cached.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// The whole response body becomes the vuid as-is, with no trimming or
							// parsing.
							String vuid = EntityUtils.toString(
									response.getEntity());
							// The callback runs inside the scheduled Runnable rather than directly
							// in registerDeviceVuid, and it runs before the value is stored.
							if (callback != null)
								callback.sucess(vuid);
							System.out.println(vuid);
							SharedPreferences sp = Utils.getSharedPreferences(
									context, "extra");
							// commit() writes synchronously; once stored, every later
							// getAndroidVuid call returns this value and registration is not
							// repeated.
							sp.edit().putString(VUID, vuid).commit();
						} else {
							if (callback != null)
								callback.failure();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null)
							callback.failure();
					} finally {
						// Aborting the request and shutting down the connection manager releases
						// the connection whether the call succeeded, failed or threw.
						get.abort();
						client.getConnectionManager().shutdown();
					}
				}
			});
		}
	}

	/** 创建获取设备信息的参数 */
	private static String buildDeviceParams(Context ctx) {
		// Each field is URL-encoded separately; an UnsupportedEncodingException leaves just that
		// field empty instead of failing the whole query.
		StringBuilder sb = new StringBuilder();
		// 获取设备IMEI号，如果获取不到则设置为空字符串
		String deviceId;
		try {
			deviceId = URLEncoder.encode(getDeviceID(ctx), "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			deviceId = "";
		}
		// 获取android id，如果获取不到则设置为空字符串
		String androidId;
		try {
			androidId = URLEncoder.encode(getAndroidID(ctx), "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			androidId = "";
		}
		// 获取设备的SN号，如果获取不到则设置为空字符串
		String serialNumber;
		try {
			serialNumber = URLEncoder.encode(getSerialNumber(), "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			serialNumber = "";
		}
		// 获取wlan0的mac地址，如果获取不到则设置为空字符串
		String wlan0Mac;
		try {
			wlan0Mac = URLEncoder.encode(getWlan0Mac(), "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			wlan0Mac = "";
		}

		// 获取eth0的mac地址，如果获取不到则设置为空字符串
		String eth0Mac;
		try {
			eth0Mac = URLEncoder.encode(getEth0Mac(), "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			eth0Mac = "";
		}
		// 获取Build.MODEL信息，如果获取不到则设置为空字符串
		String buildModel;
		try {
			buildModel = URLEncoder.encode(Build.MODEL, "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			buildModel = "";
		}

		// 获取Build.CPU_ABI信息，如果获取不到则设置为空字符串
		String buildCPUABI;
		try {
			buildCPUABI = URLEncoder.encode(Build.CPU_ABI, "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			buildCPUABI = "";
		}

		// 获取Build.BOARD信息，如果获取不到则设置为空字符串
		String buildBoard;
		try {
			buildBoard = URLEncoder.encode(Build.BOARD, "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			buildBoard = "";
		}
		// Parameters are joined with '&' and have no leading separator, because the caller
		// supplies the '?' before them and the '&' after them.
		sb.append("device_id").append("=").append(deviceId);
		sb.append("&");
		sb.append("android_id").append("=").append(androidId);
		sb.append("&");
		sb.append("serial_number").append("=").append(serialNumber);
		sb.append("&");
		sb.append("wlan0_mac").append("=").append(wlan0Mac);
		sb.append("&");
		sb.append("eth0_mac").append("=").append(eth0Mac);
		sb.append("&");
		sb.append("build_model").append("=").append(buildModel);
		sb.append("&");
		sb.append("build_CPU_ABI").append("=").append(buildCPUABI);
		sb.append("&");
		sb.append("build_board").append("=").append(buildBoard);
		// 生成校验码
		String encodeString = genValidCode(deviceId, androidId, serialNumber,
				wlan0Mac, eth0Mac, buildModel, buildCPUABI, buildBoard);
		// The check value is derived from the already URL-encoded strings, not from the raw device
		// values.
		sb.append("&");
		sb.append("valid").append("=").append(encodeString);

		return sb.toString();
	}

	/**
	 * 获取缓存的Vuid值
	 * 
	 * @param context
	 * @return 返回缓存的vuid值，未缓存时返回null
	 */
	public synchronized static String getAndroidVuid(Context context) {
		// Returns null until a registration response has been stored; an install id alone does not
		// count.
		SharedPreferences sp = Utils.getSharedPreferences(context, "extra");
		String vuid = sp.getString(VUID, null);
		return vuid;
	}

	/** 生成校验码：依次取各参数的首尾字符（参数为空时取"00"）拼成16位校验码，并转换成base64字符串 */
	private static String genValidCode(String deviceId, String androidId,
			String serialNumber, String wlanMac, String eth0Mac,
			String buildModel, String buildCPUABI, String buildBoard) {

		// Each of the eight values contributes two characters, 16 in total. For example "abc"
		// gives "ac", and a one-character "x" gives "xx" because both substrings take that same
		// character. A null or empty value gives "00".
		StringBuffer validCode = new StringBuffer();
		validCode.append(deviceId == null || deviceId.length() == 0 ? "00"
				: deviceId.substring(0, 1)
						+ deviceId.substring(deviceId.length() - 1));
		validCode.append(androidId == null || androidId.length() == 0 ? "00"
				: androidId.substring(0, 1)
						+ androidId.substring(androidId.length() - 1));
		validCode.append(serialNumber == null || serialNumber.length() == 0 ? "00"
				: serialNumber.substring(0, 1)
						+ serialNumber.substring(serialNumber.length() - 1));
		validCode
				.append(wlanMac == null || wlanMac.length() == 0 ? "00" : wlanMac
						.substring(0, 1)
						+ wlanMac.substring(wlanMac.length() - 1));
		validCode.append(eth0Mac == null || eth0Mac.length() == 0 ? "00"
				: eth0Mac.substring(0, 1)
						+ eth0Mac.substring(eth0Mac.length() - 1));
		validCode.append(buildModel == null || buildModel.length() == 0 ? "00"
				: buildModel.substring(0, 1)
						+ buildModel.substring(buildModel.length() - 1));
		validCode.append(buildCPUABI == null || buildCPUABI.length() == 0 ? "00"
				: buildCPUABI.substring(0, 1)
						+ buildCPUABI.substring(buildCPUABI.length() - 1));
		validCode.append(buildBoard == null || buildBoard.length() == 0 ? "00"
				: buildBoard.substring(0, 1)
						+ buildBoard.substring(buildBoard.length() - 1));

		// The 16 ASCII characters become 16 bytes, which Base64 without line wrapping turns into
		// 24 characters.
		return Base64.encodeToString(validCode.toString().getBytes(),
				Base64.NO_WRAP);
	}

	/** 获取installID，如果已创建，则直接获取，否则新生成一个 */
	private static String getInstallID(Context context) {
		// Uses the same "extra" preferences as the cached vuid.
		SharedPreferences sp = Utils.getSharedPreferences(context, "extra");
		String installID = sp.getString(INSTALL_ID, null);
		if (installID == null) {// 未创建一个installID，新建一个并缓存下来
			installID = makeInstallID();
			// Stored at once, so every registration attempt after a failure sends the same install
			// id.
			sp.edit().putString(INSTALL_ID, installID).commit();
		}
		return installID;

	}

	/** 生成installID值 */
	private static String makeInstallID() {
		// A random UUID string of 36 characters made of hex digits and hyphens.
		return UUID.randomUUID().toString();
	}

	/**
	 * 获取设备的IMEI号
	 * 
	 * @return 返回获取到的IMEI值，如果获取不到，则返回空字符串
	 * @param ctx
	 *            当前上下文
	 */
	public static String getDeviceID(Context ctx) {
		// Any Throwable from the service lookup or getDeviceId is swallowed, and a null id becomes
		// an empty string, so callers never receive null.
		String deviceID = null;
		try {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (deviceID == null)
			deviceID = "";
		return deviceID;
	}

	/**
	 * 获取设备的android id号
	 * 
	 * @return 返回获取到的android id值，如果获取不到，则返回空字符串
	 * @param ctx
	 *            当前上下文
	 */
	public static String getAndroidID(Context ctx) {
		// Starts as empty so that an exception leaves "" rather than null.
		String androidID = "";
		try {
			androidID = Settings.System.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidID == null)
				androidID = "";
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return androidID;
	}

	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		// Build.SERIAL is read directly; only null is replaced.
		String serialNumber = Build.SERIAL;
		if (serialNumber == null)
			serialNumber = "";
		return serialNumber;
	}

	public static String getWlan0Mac() {
		String mac = "";

		Process pro = null;
		try {
			String temp = "";
			// Reads the interface address through a cat subprocess and returns its first line,
			// trimmed; if the process prints nothing or anything throws, the result stays empty.
			pro = Runtime.getRuntime().exec(
					"cat /sys/class/net/wlan0/address");
			InputStreamReader ir = new InputStreamReader(pro.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			// The loop returns on the first non-null line, so at most one line is read; a null
			// from readLine means end of output and ends the loop.
			while (temp != null) {
				temp = input.readLine();
				if (temp != null) {
					mac = temp.trim();
					return mac;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Also closes the process's streams.
			if (pro != null) {
				// Destroying the process happens on every path, including the early return from
				// inside the loop.
				pro.destroy();
			}
		}
		return mac;

	}

	public static String getEth0Mac() {
		String mac = "";

		Process pro = null;
		try {
			String temp = "";
			// Same approach as getWlan0Mac, reading the eth0 address instead; a missing interface
			// yields an empty string.
			pro = Runtime.getRuntime().exec(
					"cat /sys/class/net/eth0/address");
			InputStreamReader ir = new InputStreamReader(pro.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			while (temp != null) {
				temp = input.readLine();
				if (temp != null) {
					mac = temp.trim();
					return mac;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Also closes the process's streams.
			if (pro != null) {
				pro.destroy();
			}
		}
		return mac;
	}

}
