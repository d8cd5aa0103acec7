package com.nordetra.analytics.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One call's items, kept in the pending list until a request carries them.
 */
public class DataItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int sendType;
	private List<Map<String, String>> datas;

	public DataItem(int sendType, List<Map<String, String>> datas) {
		this.sendType = sendType;
		this.datas = datas;
	}

	public List<Map<String, String>> getDatas() {
		return datas;
	}
}
