package com.calnolor.video.luatojava;

import com.calnolor.video.Util;
import com.calnolor.video.luatojava.base.LuaContent;
import com.calnolor.video.luatojava.base.LuaResult;
import com.calnolor.video.luatojavaimplement.NordetraObserver;
import com.calnolor.video.mm.MMAppManager;
import com.calnolor.video.msgpush.Msgpush;
import com.calnolor.video.weibo.WeiBo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the Lua engine calls: each plug-in is found by its class name.
 */
public class LuaManager {
	private static LuaManager instance = null;
	private HashMap<String, LuaContent> plugins = new HashMap<String, LuaContent>();

	public static LuaManager getInstance() {
		if (instance == null) {
			instance = new LuaManager();
		}
		return instance;
	}

	private LuaManager() {
		addPlugin(WeiBo.getInstance());
		addPlugin(MMAppManager.getInstance());
		addPlugin(NordetraObserver.getInstance());
		addPlugin(Msgpush.getInstance());
	}

	private void addPlugin(LuaContent plugin) {
		plugins.put(plugin.getClass().getSimpleName(), plugin);
	}

	/**
	 * Runs the action with args, a JSON array's text. A synchronous action's result is returned;
	 * an asynchronous one's goes to nativeAsyncRet under callbackId, and null is returned.
	 */
	public String exec(String pluginName, String action, String args, String callbackId) {
		Util.Trace("LuaManager exec " + pluginName + "." + action + " " + args);
		LuaContent plugin = plugins.get(pluginName);
		if (plugin == null) {
			return new LuaResult(LuaResult.Status.INVALID_ACTION).getJSONString();
		}
		LuaResult result;
		try {
			result = plugin.execute(action, new JSONArray(args), callbackId);
		} catch (JSONException e) {
			result = new LuaResult(LuaResult.Status.JSON_EXCEPTION);
		}
		if (plugin.isSynch(action)) {
			return result.getJSONString();
		}
		nativeAsyncRet(callbackId, result.getJSONString());
		return null;
	}

	public void nativeAsyncRet(String callbackId, String json) {
		LuaEngine.asyncRet(callbackId, json);
	}
}
