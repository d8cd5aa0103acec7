/*
 * Request body for the analytics server. Its fields describe the device, account, client, network
 * and SDK, and are filled through the setters one by one. datas carries the pending DataItem
 * batches that this request delivers. The class only holds values; a JSON serializer that is not
 * in this class reads the fields.
 */
package com.nordetra.analytics.model;

import java.util.List;

/**
 * The body of a request to the analytics server, as JSON.
 */
public class RequestItem {
	private String deviceId;
	private int deviceType;
	private String account;
	private String manufacture;
	private String deviceModel;
	private String OSVersion;
	private String resolutionRatio;
	private String CPUModel;
	private String clientVersion;
	private String networkType;
	private String networkType2;
	private String ip;
	private String dns;
	private String mask;
	private String sdkVersion;
	/**
	 * This list is the only field that can be read back here, through getDatas, so code can
	 * inspect or swap the batches before the body is sent.
	 */
	private List<DataItem> datas;

	public List<DataItem> getDatas() {
		return datas;
	}

	public void setDatas(List<DataItem> datas) {
		this.datas = datas;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setManufacture(String manufacture) {
		this.manufacture = manufacture;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setOSVersion(String OSVersion) {
		this.OSVersion = OSVersion;
	}

	public void setResolutionRatio(String resolutionRatio) {
		this.resolutionRatio = resolutionRatio;
	}

	public void setCPUModel(String CPUModel) {
		this.CPUModel = CPUModel;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public void setNetworkType2(String networkType2) {
		this.networkType2 = networkType2;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setDns(String dns) {
		this.dns = dns;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
}
