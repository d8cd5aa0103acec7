/*
 * Packs one ClientAgent.sendRequest call and its arguments into a Runnable, so the call can run
 * later on another thread.
 */
package com.nordetra.analytics;

import android.content.Context;

final class SendTask implements Runnable {
	private ClientAgent agent;
	private int deviceType;
	private String deviceId;
	private Context context;

	SendTask(ClientAgent agent, int deviceType, String deviceId, Context context) {
		this.agent = agent;
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.context = context;
	}

	public void run() {
		agent.sendRequest(deviceType, deviceId, context);
	}
}
