/*
 * Queues batches of key/value records, keeps the queue on disk through CacheStore and uploads it
 * with device details through DataSender. sendData adds a batch, merges the stored list into
 * memory once per process, rewrites the cache file, then either uploads at once or hands a
 * SendTask to TaskExecutor when DataSender.shouldSend allows. sendRequest builds the upload from
 * the cache file, not the in-memory list, and clears both only when the server answers 1.
 */
package com.nordetra.analytics;

import android.content.Context;
import android.os.Build;

import com.nordetra.analytics.model.DataItem;
import com.nordetra.analytics.model.RequestItem;
import com.nordetra.analytics.transport.DataSender;
import com.nordetra.analytics.transport.DeviceInfo;
import com.nordetra.analytics.transport.NetworkHelper;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ClientAgent {
	private static ClientAgent instance = null;
	private static boolean isLoaded = false;
	private static Context appContext;
	private CacheStore cacheStore;
	/**
	 * Static queue shared by all callers. The whole Vector is saved as the cache file's content,
	 * so its element type must pass CacheStore's class check.
	 */
	private static volatile List<DataItem> pendingData = new Vector<DataItem>();
	/**
	 * Set after the first merge so batches stored by an earlier run are added to the queue once.
	 */
	private static boolean dataLoaded = false;

	private ClientAgent(Context context) {
		appContext = context;
		cacheStore = CacheStore.getInstance(context);
	}

	/**
	 * 获取ClientAgent唯一实例
	 */
	public static synchronized ClientAgent getInstance(Context context) {
		if (context == null)
			return null;
		if (instance == null)
			instance = new ClientAgent(context);
		return instance;
	}

	/**
	 * Drops the queue and the file together, so a later save does not write already uploaded
	 * batches back.
	 */
	private synchronized void clearCache() {
		pendingData.clear();
		cacheStore.remove(CacheStore.ROOT_DIR_ANALYTICS,
				CacheStore.FILE_NAME_SDK);
	}

	public synchronized int sendData(final int deviceType,
			final String deviceId, int sendType,
			List<Map<String, String>> datas) {
		final Context context = appContext;
		int result = 0;
		try {
			// A null or empty batch adds nothing and saves nothing, but still reaches the send
			// step below.
			if (datas != null && !datas.isEmpty()) {
				pendingData.add(new DataItem(sendType, datas));
				if (!dataLoaded) {
					List<DataItem> stored = (List<DataItem>) cacheStore.load(
							CacheStore.ROOT_DIR_ANALYTICS,
							CacheStore.FILE_NAME_SDK);
					if (stored != null && !stored.isEmpty()) {
						pendingData.addAll(stored);
					}
					dataLoaded = true;
				}
				cacheStore.save(pendingData, CacheStore.ROOT_DIR_ANALYTICS,
						CacheStore.FILE_NAME_SDK);
			}
			// Type -1 uploads on the caller's thread and returns the server's result. Any other
			// type returns 1 whether or not a task was scheduled.
			if (sendType == -1) {
				result = sendRequest(deviceType, deviceId, context);
			} else {
				if (DataSender.getInstance(context).shouldSend()) {
					TaskExecutor.execute(new SendTask(this, deviceType,
							deviceId, context));
				}
				result = 1;
			}
		} catch (Exception e) {
		}
		return result;
	}

	final synchronized int sendRequest(final int deviceType, final String deviceId,
			final Context context) {
		// Reads the saved file, so only batches written by a successful save are uploaded.
		List<DataItem> items = (List<DataItem>) cacheStore.load(
				CacheStore.ROOT_DIR_ANALYTICS, CacheStore.FILE_NAME_SDK);
		if (items != null && !items.isEmpty()) {
			RequestItem item = new RequestItem();
			item.setDatas(items);
			item.setDeviceId(deviceId);
			item.setDeviceType(deviceType);
			item.setManufacture(Build.MANUFACTURER);
			item.setDeviceModel(Build.MODEL);
			item.setOSVersion(Build.VERSION.RELEASE);
			item.setResolutionRatio(DeviceInfo.getResolution(context));
			item.setCPUModel(DeviceInfo.getCpuModel(context));
			item.setClientVersion(DeviceInfo.getClientVersion(context));
			String[] netInfo = NetworkHelper.getInstance(context)
					.getNetworkTypes();
			item.setNetworkType(netInfo[0]);
			item.setNetworkType2(netInfo[1]);
			item.setIp(DeviceInfo.getIp(context));
			item.setDns(DeviceInfo.getDns());
			item.setMask(DeviceInfo.getMask());
			item.setSdkVersion("1.0.3");
			String sAccount = null;
			// Takes the first non-null "account" value, scanning batches in order and the records
			// inside each. For batches [[{}], [{account=a}, {account=b}]] the result is "a"; the
			// outer loop stops once one is found.
			for (int i = 0; sAccount == null && i < item.getDatas().size(); i++) {
				List<Map<String, String>> datas = item.getDatas().get(i).getDatas();
				if (datas != null && datas.size() > 0) {
					for (int j = 0; j < datas.size(); j++) {
						sAccount = datas.get(j).get("account");
						if (sAccount != null) {
							break;
						}
					}
				}
			}
			if (sAccount == null) {
				sAccount = "";
			}
			item.setAccount(sAccount);
			int result = DataSender.getInstance(context).send(item);
			// Any result other than 1 leaves the data queued and on disk for the next attempt.
			if (result == 1) {
				clearCache();
			}
			return result;
		}
		return 0;
	}
}
