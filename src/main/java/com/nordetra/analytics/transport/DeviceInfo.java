/*
 * Gathers device details for the upload: screen size, CPU model, app version code, IP address, DNS
 * server and network mask. Screen size and CPU model are cached both in static fields and in
 * PrefStore, so each is worked out once and later read from memory or preferences. DNS and mask
 * are taken from the output of the getprop command, read line by line. Most failures give an empty
 * string rather than an exception.
 */
package com.nordetra.analytics.transport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.http.conn.util.InetAddressUtils;

public final class DeviceInfo {
	/**
	 * null means not yet looked up; "" after a failed lookup is kept as the cached value.
	 */
	private static String resolution = null;
	private static String cpuModel = null;

	public static String getResolution(Context context) {
		if (resolution == null) {
			resolution = PrefStore.getInstance(context).getString(
					"nordetra_display_metrics", null);
			if (resolution == null) {
				try {
					DisplayMetrics dm = new DisplayMetrics();
					((WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay().getMetrics(dm);
					int width = dm.widthPixels;
					int height = dm.heightPixels;
					// Height comes first, so a portrait display 1080 wide and 1920 high gives
					// "1920*1080".
					resolution = String.valueOf(height) + "*"
							+ String.valueOf(width);
				} catch (Exception ex) {
					ex.printStackTrace();
					resolution = "";
				}
				// Stored even when it is "", so a failed lookup is not retried later.
				PrefStore.getInstance(context).putString(
						"nordetra_display_metrics", resolution);
			}
		}
		return resolution;
	}

	public static String getClientVersion(Context context) {
		String clientVersion = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Appending the int versionCode to "" gives its decimal string; it stays "" if the
			// package lookup throws.
			clientVersion += pi.versionCode;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return clientVersion;
	}

	public static String getCpuModel(Context context) {
		if (cpuModel == null) {
			cpuModel = PrefStore.getInstance(context).getString(
					"nordetra_cpu_model", null);
			if (cpuModel == null) {
				cpuModel = "";
				String str = null;
				try {
					FileReader fr = new FileReader("/proc/cpuinfo");
					BufferedReader br = new BufferedReader(fr, 1024);
					// Only the first line of /proc/cpuinfo is read; its text after the first colon
					// is trimmed, so "Processor\t: abc" gives "abc". With no colon, indexOf
					// returns -1 and the whole trimmed line is kept.
					str = br.readLine();
					br.close();
					fr.close();
				} catch (Exception ex) {
				}
				if (str != null) {
					cpuModel = str.substring(str.indexOf(':') + 1).trim();
				}
				PrefStore.getInstance(context).putString("nordetra_cpu_model",
						cpuModel);
			}
		}
		return cpuModel;
	}

	public static String getIp(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			String type = "";
			// Any-case "mobile" becomes "MOBILE"; only the exact name "WIFI" takes the Wi-Fi
			// branch below.
			if (ni != null && ni.isAvailable()) {
				type = ni.getTypeName();
				if (type.equalsIgnoreCase("mobile")) {
					type = "MOBILE";
				}
			}
			if (isNotEmpty(type)) {
				if (type.equals("WIFI")) {
					WifiManager wifiManager = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					if (!wifiManager.isWifiEnabled()) {
						return "";
					}
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int ipAddress = wifiInfo.getIpAddress();
					return String.format("%d.%d.%d.%d", ipAddress & 0xff,
							(ipAddress >> 8) & 0xff, (ipAddress >> 16) & 0xff,
							(ipAddress >> 24) & 0xff);
				}
				// For other network types, returns the first non-loopback IPv4 address in
				// interface enumeration order.
				Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces();
				while (en.hasMoreElements()) {
					NetworkInterface nif = en.nextElement();
					Enumeration<InetAddress> inet = nif.getInetAddresses();
					while (inet.hasMoreElements()) {
						InetAddress ip = inet.nextElement();
						if (!ip.isLoopbackAddress()
								&& InetAddressUtils.isIPv4Address(ip
										.getHostAddress())) {
							return ip.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
		}
		// Reached with no active network, no matching address or a SocketException.
		return "";
	}

	public static String getDns() {
		java.lang.Process p = null;
		try {
			p = Runtime.getRuntime().exec("getprop");
			InputStream is = p.getInputStream();
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir);
			String line;
			while ((line = br.readLine()) != null) {
				StringTokenizer tk = new StringTokenizer(line, ":");
				// A line without any token makes nextToken throw; the catch then returns "" for
				// the whole lookup.
				String key = tk.nextToken();
				int pos = key.indexOf("net.dns");
				// Any key containing "net.dns" qualifies, and the first value matching either
				// address pattern, in getprop's output order, is returned.
				if (pos >= 0) {
					line = tk.nextToken();
					line = line.replaceAll("[ \\[\\]]", "");
					if (line.matches("^\\d+(\\.\\d+){3}$")
							|| line.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")) {
						return line;
					}
				}
			}
		} catch (Exception ex) {
			return "";
		} finally {
			// Also closes the process's streams, which the reader reads.
			if (p != null) {
				p.destroy();
			}
		}
		return "";
	}

	public static String getMask() {
		java.lang.Process p = null;
		try {
			p = Runtime.getRuntime().exec("getprop");
			InputStream is = p.getInputStream();
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir);
			String line;
			while ((line = br.readLine()) != null) {
				StringTokenizer tk = new StringTokenizer(line, ":");
				String key = tk.nextToken();
				// Same parsing as getDns, but for keys containing "dhcp.eth0.mask".
				int pos = key.indexOf("dhcp.eth0.mask");
				if (pos >= 0) {
					line = tk.nextToken();
					line = line.replaceAll("[ \\[\\]]", "");
					if (line.matches("^\\d+(\\.\\d+){3}$")
							|| line.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")) {
						return line;
					}
				}
			}
		} catch (Exception ex) {
			return "";
		} finally {
			// Also closes the process's streams, which the reader reads.
			if (p != null) {
				p.destroy();
			}
		}
		return "";
	}

	/**
	 * False for null, empty and whitespace-only strings.
	 */
	public static boolean isNotEmpty(String str) {
		return str != null && str.trim().length() != 0;
	}
}
