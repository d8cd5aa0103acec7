package com.calnolor.video.widgets;

/**
 * One widget item: its name, the content that a click hands to the app, and its image URL.
 */
public class CMsgElement {
	private String msgName = null;
	private String msgContent = null;
	private String msgImage = null;

	public void SetElement(String name, String content, String image) {
		msgName = name;
		msgContent = content;
		msgImage = image;
	}

	public String getMsgName() {
		return msgName;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public String getMsgImage() {
		return msgImage;
	}
}
