/*
 * Process-wide helper that reports the active network's type and subtype names through
 * ConnectivityManager, using the context it was first created with.
 */
package com.nordetra.analytics.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkHelper {
	private static NetworkHelper instance = null;
	private Context context;

	private NetworkHelper(Context context) {
		this.context = context;
	}

	/**
	 * Only the first caller's context is kept, and later contexts are ignored.
	 */
	public static synchronized NetworkHelper getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkHelper(context);
		}
		return instance;
	}

	/**
	 * The active network's type and subtype names, "" where there is none.
	 */
	public String[] getNetworkTypes() {
		// Both names stay "" without an active network. For example, an LTE connection gives
		// {"MOBILE", "LTE"}.
		String[] types = { "", "" };
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			types[0] = ni.getTypeName();
			types[1] = ni.getSubtypeName();
		}
		return types;
	}
}
