/*
 * Loads the properties file once in the constructor and serves typed getters over it. Integer keys
 * go through getInt and the notification switch through Boolean.parseBoolean. The static
 * getDefault*URL methods build fallback addresses from the network type and whether the device is
 * on WLAN, without reading the file.
 */
package com.calnolor.video.widgets;

import com.calnolor.video.Util;
import com.calnolor.video.VenusApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The widget and notification settings, from module/widgetscfg.properties in the app's data.
 * Intervals are in milliseconds, times of day in whole hours.
 */
public class CConfigManager {
	/**
	 * This is the shared path segment of the default URLs, and its double slash is kept exactly as
	 * it appears in the built address.
	 */
	private static final String CONTENT_PATH = "/iworld//publish/resource/";
	private Properties settings = new Properties();

	/**
	 * When the file cannot be read, settings stays empty. String getters then return null,
	 * integers 0 and the notification flag false.
	 */
	public CConfigManager() {
		try {
			FileInputStream in = new FileInputStream(VenusApplication.appAbsPath + "module/widgetscfg.properties");
			settings.load(in);
			in.close();
		} catch (IOException e) {
			Util.Trace("CConfigManager load error: " + e.getMessage());
		}
	}

	private int getInt(String key) {
		try {
			// A missing key or non-numeric text yields 0. Surrounding spaces are trimmed, so "
			// 300000 " gives 300000.
			return Integer.parseInt(settings.getProperty(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * WLAN goes to the content host directly, CMWAP to its c22 name through the proxy.
	 */
	private static String getDefaultURL(String netType, boolean isWlan, String page) {
		return "http://" + (isWlan ? "i22" : "c22") + ".video.example" + CONTENT_PATH + netType + "/widget/" + page;
	}

	public static String getDefaultWidgetsURL(String netType, boolean isWlan) {
		return getDefaultURL(netType, isWlan, "widgetData.jsp");
	}

	public static String getDefaultNotificationURL(String netType, boolean isWlan) {
		return getDefaultURL(netType, isWlan, "notification.jsp");
	}

	public String getWidgetsWlanURL() {
		return settings.getProperty("widgetsWlanURL");
	}

	public String getWidgetCmwapURL() {
		return settings.getProperty("widgetsCmwapURL");
	}

	public int getWidgetRequestTime() {
		return getInt("widgetRequestTime");
	}

	public int getWidgetStartTime() {
		return getInt("widgetStartTime");
	}

	public int getWidgetEndTime() {
		return getInt("widgetEndTime");
	}

	public boolean getEnableNotificationFlag() {
		// parseBoolean ignores case, so "TRUE" enables notifications. Any other text, or no key at
		// all, disables them.
		return Boolean.parseBoolean(settings.getProperty("enableNotification", "false").trim());
	}

	public String getNotificationWlanURL() {
		return settings.getProperty("notificationWlanURL");
	}

	public String getNotificationCmwapURL() {
		return settings.getProperty("notificationCmwapURL");
	}

	public int getNotificationRequestTime() {
		return getInt("notificationRequestTime");
	}

	public int getNotificationBeginTime() {
		return getInt("notificationBeginTime");
	}

	public int getNotificationEndTime() {
		return getInt("notificationEndTime");
	}

	public String getCommunityWlanURL() {
		return settings.getProperty("communityWlanURL");
	}

	public String getCommunityCmwapURL() {
		return settings.getProperty("communityCmwapURL");
	}

	public int getCommunityRequestTime() {
		return getInt("communityRequestTime");
	}

	public int getCommunityEndTime() {
		return getInt("communityEndTime");
	}
}
