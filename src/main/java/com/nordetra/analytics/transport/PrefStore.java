/*
 * A process-wide wrapper over the "nordetra_analytics" shared preferences, with typed getters and
 * a synchronous string put.
 */
package com.nordetra.analytics.transport;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefStore {
	private static PrefStore instance = null;
	private SharedPreferences prefs;

	private PrefStore(Context context) {
		prefs = context.getSharedPreferences("nordetra_analytics", Context.MODE_PRIVATE);
	}

	/**
	 * Only the first context passed in is used.
	 */
	public static synchronized PrefStore getInstance(Context context) {
		if (instance == null) {
			instance = new PrefStore(context);
		}
		return instance;
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit() writes synchronously, so the new value is stored by the time this returns.
		prefs.edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
}
