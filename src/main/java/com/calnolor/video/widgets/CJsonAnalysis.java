/*
 * Turns the widget reply text into CMsgElement items held in msgList, which getMsgList hands out
 * directly.
 */
package com.calnolor.video.widgets;

import com.calnolor.video.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the widget reply: {"widgets":[{"name":..,"content":..,"image":..}, ...]}.
 */
public class CJsonAnalysis {
	private List<CMsgElement> msgList = new ArrayList<CMsgElement>();

	public boolean AnalyWidgetsJson(String strJsonContent) {
		try {
			// The reply text must itself be a JSON object that has a "widgets" array. Wrapping it
			// under "Results" only adds one level that is read straight back.
			strJsonContent = "{\"Results\":" + strJsonContent + "}";
			JSONObject json = new JSONObject(strJsonContent);
			JSONArray widgets = json.getJSONObject("Results").getJSONArray("widgets");
			for (int i = 0; i < widgets.length(); i++) {
				JSONObject item = widgets.getJSONObject(i);
				CMsgElement element = new CMsgElement();
				// name is required and throws when absent. content and image default to "" through
				// optString.
				element.SetElement(item.getString("name"), item.optString("content"), item.optString("image"));
				msgList.add(element);
			}
			return true;
		} catch (JSONException e) {
			Util.Trace("AnalyWidgetsJson exception: " + e.getMessage());
		}
		// Any parse error clears the whole list, including items from earlier successful calls. A
		// successful call appends to whatever is already there.
		msgList.clear();
		return false;
	}

	public List<CMsgElement> getMsgList() {
		return msgList;
	}
}
