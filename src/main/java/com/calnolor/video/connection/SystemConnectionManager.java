/*
 * Classifies the active connection for callers that choose between direct and proxied hosts. It
 * reads ConnectivityManager through the VenusApplication instance, so it can only be called after
 * the application's onCreate has run.
 */
package com.calnolor.video.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnolor.video.VenusApplication;

public class SystemConnectionManager {
	public static final int APN_TYPE_NONE = 0;
	public static final int APN_TYPE_NET = 1;
	public static final int APN_TYPE_WAP = 2;

	private static SystemConnectionManager instance = null;

	public static SystemConnectionManager getInstance() {
		if (instance == null) {
			instance = new SystemConnectionManager();
		}
		return instance;
	}

	/**
	 * APN_TYPE_NET when the active connection reaches the net directly, APN_TYPE_WAP through a
	 * WAP APN, APN_TYPE_NONE without a connection.
	 */
	public int GetCurrentAPNType() {
		ConnectivityManager manager = (ConnectivityManager) VenusApplication.getInstance().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return APN_TYPE_NONE;
		}
		String apn = info.getExtraInfo();
		// Only a mobile network whose APN name contains "wap" in any case counts as WAP: "CMWAP"
		// lowercases to "cmwap" and returns APN_TYPE_WAP. Wi-Fi is always APN_TYPE_NET.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && apn != null && apn.toLowerCase().contains("wap")) {
			return APN_TYPE_WAP;
		}
		return APN_TYPE_NET;
	}
}
