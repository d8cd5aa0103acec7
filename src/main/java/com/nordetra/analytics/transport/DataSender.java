/*
 * Uploads a RequestItem as JSON over HTTP and decides when uploads may happen. send serializes
 * with Gson, posts the body, counts a response of exactly "1" as success, records the send time in
 * PrefStore and widens the interval between sends. shouldSend resets the interval to zero at most
 * once per 24 hours and otherwise compares the time since the last send with the interval. The
 * interval is a static field, so it is shared by every caller in the process and starts again from
 * 0 in a new process.
 */
package com.nordetra.analytics.transport;

import android.content.Context;

import com.nordetra.analytics.model.RequestItem;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public final class DataSender {
	private static DataSender instance = null;
	private static int sendInterval = 0;
	private static Gson gson = new Gson();
	private Context context = null;

	/**
	 * The stored context is replaced only by a non-null argument, so a later null call keeps the
	 * earlier one.
	 */
	public static synchronized DataSender getInstance(Context context) {
		if (instance == null) {
			instance = new DataSender();
		}
		if (context != null) {
			instance.context = context;
		}
		return instance;
	}

	public final int send(RequestItem requestItem) {
		String url = "http://analytics.example:9090/shm_video_interface/client?op=save";
		String result = postRequest(url, gson.toJson(requestItem));
		// Requires the body to be exactly "1": a null body from postRequest or a body such as
		// "1\n" counts as failure.
		int ret = (DeviceInfo.isNotEmpty(result) && result.equals("1")) ? 1 : 0;
		// The time is recorded whether or not the upload succeeded, so throttling counts attempts.
		PrefStore.getInstance(context).putString("nordetra_last_senddata_time",
				TimeUtil.now());
		increaseInterval();
		return ret;
	}

	public final boolean shouldSend() {
		boolean ret = false;
		try {
			Date lastChecktime = TimeUtil.parse(PrefStore.getInstance(context)
					.getString("nordetra_last_interval_checktime", null));
			// 24 * 3600 * 1000 is 86,400,000 ms, one day, which fits in an int.
			boolean needRefresh = (lastChecktime == null || (System
					.currentTimeMillis() - lastChecktime.getTime() >= 24 * 3600 * 1000));
			if (needRefresh) {
				sendInterval = 0;
				PrefStore.getInstance(context).putString(
						"nordetra_last_interval_checktime", TimeUtil.now());
			}
			if (sendInterval < 0) {
				sendInterval = PrefStore.getInstance(context).getInt(
						"nordetra_senddate_interval", 3 * 60);
			}
			String lastSendtime = PrefStore.getInstance(context).getString(
					"nordetra_last_senddata_time", null);
			// A zero interval always allows sending, as on the first check of each day.
			if (sendInterval == 0) {
				ret = true;
			} else if (DeviceInfo.isNotEmpty(lastSendtime)) {
				Date lastSendDate = TimeUtil.parse(lastSendtime);
				ret = (lastSendDate != null && System.currentTimeMillis()
						- lastSendDate.getTime() >= sendInterval * 1000);
			} else {
				// With no recorded send time, it records the current time and refuses, so the wait
				// is counted from this check.
				PrefStore.getInstance(context).putString(
						"nordetra_last_senddata_time", TimeUtil.now());
				ret = false;
			}
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Steps the interval 0, 30, 60 … 180 seconds, one step per send, then holds it at 180.
	 */
	private synchronized void increaseInterval() {
		if (sendInterval < 3 * 60) {
			sendInterval += 30;
		} else {
			sendInterval = 3 * 60;
		}
	}

	/**
	 * Returns the response body only for HTTP 200, and null for any other status or exception.
	 * Redirects are not followed, so a 3xx response also gives null. Connect and read each time
	 * out after 20 seconds.
	 */
	private static String postRequest(String url, String data) {
		InputStream istream = null;
		ByteArrayOutputStream responseBuffer = null;
		String dataString = null;
		try {
			URL apiURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) apiURL
					.openConnection();
			conn.setRequestMethod("POST");
			conn.setInstanceFollowRedirects(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Linux; U; Android 4.0.3; zh-cn; HUAWEI C8812 Build/HuaweiC8812) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
			conn.setRequestProperty("Accept",
					"text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
			conn.setRequestProperty("Connection", "close");
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);
			OutputStream out = conn.getOutputStream();
			OutputStreamWriter oWriter = new OutputStreamWriter(out, "utf-8");
			oWriter.write(data);
			oWriter.flush();
			oWriter.close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				istream = conn.getInputStream();
				responseBuffer = new ByteArrayOutputStream();
				byte[] readTemp = new byte[100];
				int readLen = 0;
				while ((readLen = istream.read(readTemp)) != -1) {
					responseBuffer.write(readTemp, 0, readLen);
				}
				// The body is read in 100-byte chunks and decoded as UTF-8 only after all of it
				// has arrived.
				dataString = new String(responseBuffer.toByteArray(), "utf-8");
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (Exception ex) {
				}
			}
			if (responseBuffer != null) {
				try {
					responseBuffer.close();
				} catch (Exception ex) {
				}
			}
		}
		return dataString;
	}
}
