package com.calnolor.video.widgets;

import com.calnolor.video.VenusApplication;

import java.io.File;

/**
 * Fetching is DataProcess.GetNetData and GetNetFile; this finds what GetNetFile has cached.
 */
public class CNetRequest {
	/**
	 * The file that DataProcess.GetNetFile caches url to, or null when it is not there.
	 */
	public static String GetCacheFile(String url) {
		String cachedFile = VenusApplication.appAbsPath + "files/" + (url.hashCode() & 0x7FFFFFFF) + ".png";
		if (new File(cachedFile).exists()) {
			return cachedFile;
		}
		return null;
	}
}
