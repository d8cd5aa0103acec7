package com.calnolor.video.luatojava.base;

import org.json.JSONArray;

/**
 * A plug-in that the Lua scripts call through LuaManager.
 */
public abstract class LuaContent {
	public abstract LuaResult execute(String action, JSONArray args, String callbackId);

	/**
	 * A synchronous action's result goes back as the return value, any other through
	 * LuaManager.nativeAsyncRet.
	 */
	public boolean isSynch(String action) {
		return false;
	}
}
