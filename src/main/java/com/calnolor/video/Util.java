package com.calnolor.video;

import android.os.Build;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class Util {
	private static final String TAG = "Venus";

	public static void Trace(String msg)
	{
		Log.d(TAG, msg);
	}

	/**
	 * The device in the form the widget layouts are chosen by, e.g. htc_8088_android4.1.1.
	 */
	public static String getUserAgent()
	{
		String ua = Build.MANUFACTURER + "_" + Build.MODEL + "_android" + Build.VERSION.RELEASE;
		return ua.toLowerCase().replace(' ', '_');
	}

	public static int GetSDK()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Closes the stream if there is one, ignoring a failure to close.
	 */
	public static void closeQuietly(Closeable stream)
	{
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
