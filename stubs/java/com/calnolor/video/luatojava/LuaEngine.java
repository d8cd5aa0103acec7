/*
 * Stand-in for the native Lua engine, the host that runs the app's Lua scripts; it is not part of
 * this project. It receives what LuaManager.nativeAsyncRet hands it, prints it and keeps it by
 * callback id.
 */
package com.calnolor.video.luatojava;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LuaEngine {
	private static Map<String, String> results = new ConcurrentHashMap<String, String>();

	public static void asyncRet(String callbackId, String json) {
		System.out.println("lua <- " + callbackId + " " + json);
		results.put(String.valueOf(callbackId), json);
	}

	public static String result(String callbackId) {
		return results.get(callbackId);
	}
}
