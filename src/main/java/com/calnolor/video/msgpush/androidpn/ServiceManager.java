/*
 * Front end for the push service. It stores the XMPP login and the reconnect gap under the shared
 * preference keys that NotificationService reads, and it starts or stops that service through the
 * context it was given. isServiceRunning checks the system's list of running services.
 */
package com.calnolor.video.msgpush.androidpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calnolor.video.Util;
import com.calnolor.video.msgpush.Msgpush;

import java.util.List;

/**
 * Keeps the push login and gap time for NotificationService, and starts and stops it.
 */
public class ServiceManager {
	/**
	 * These names must match what NotificationService reads, or it falls back to an empty login
	 * and a 60-second gap.
	 */
	public static final String SHARED_PREFERENCE_NAME = "client_preferences";
	public static final String XMPP_USERNAME = "XMPP_USERNAME";
	public static final String XMPP_PASSWORD = "XMPP_PASSWORD";
	public static final String XMPP_GAP_TIME = "XMPP_GAP_TIME";

	private Context context;
	private SharedPreferences sharedPrefs;

	public ServiceManager(Context context) {
		this.context = context;
		sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public void setUserID(String username, String password) {
		// commit() writes synchronously. Store the login before startService so the connection
		// thread reads the new values.
		sharedPrefs.edit().putString(XMPP_USERNAME, username).putString(XMPP_PASSWORD, password).commit();
	}

	/**
	 * The seconds that the push connection waits between its reconnect tries.
	 */
	public void setGapTime(int nSecond) {
		sharedPrefs.edit().putInt(XMPP_GAP_TIME, nSecond).commit();
	}

	public void startService(Msgpush msgpush) {
		Util.Trace("ServiceManager startService");
		context.startService(new Intent(context, NotificationService.class));
	}

	public void stopService() {
		Util.Trace("ServiceManager stopService");
		context.stopService(new Intent(context, NotificationService.class));
	}

	/**
	 * className must be the full class name, e.g. NotificationService.class.getName(). The method
	 * scans every running service and returns false when none matches.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
