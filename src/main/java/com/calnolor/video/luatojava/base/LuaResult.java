/*
 * Result of a plug-in call. getJSONString gives, for example, {"status":"OK","message":""}, and
 * the one-argument constructor leaves message empty.
 */
package com.calnolor.video.luatojava.base;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaResult {
	public enum Status {
		OK, INVALID_ACTION, JSON_EXCEPTION
	}

	private final Status status;
	private final String message;

	public LuaResult(Status status) {
		this(status, "");
	}

	public LuaResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public String getJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put("status", status.name());
			json.put("message", message);
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
