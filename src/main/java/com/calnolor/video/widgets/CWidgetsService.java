/*
 * Every minute, the tick runnable updates the widget manager with an empty intent and then the
 * notification manager, and reposts itself. onCreate gives each manager its own CConfigManager
 * together with the WifiManager, registers the receiver and schedules the first tick. onDestroy
 * cancels the tick and unregisters.
 */
package com.calnolor.video.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.calnolor.video.Util;

/**
 * Drives the widget and the timed notifications: hands each start intent (the widget's clicks)
 * to the widget manager, fetches widget data when asked, and ticks both managers each minute.
 */
public class CWidgetsService extends Service {
	/**
	 * 60 * 1000 ms is one minute. It is both the delay before the first tick and the gap between
	 * ticks.
	 */
	static final long TICK_TIME = 60 * 1000;
	private static CWidgetsService instance = null;

	/**
	 * Kept current by the receiver from screen-on and screen-off broadcasts; it starts true.
	 */
	public boolean bIsScreenOn = true;
	public CWidgetsManager widgetManager = new CWidgetsManager();
	CNotificationManager notificationManager = new CNotificationManager();
	private Handler handler = new Handler();

	public static CWidgetsService getInstance() {
		return instance;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Util.Trace("CWidgetsService onReceive " + action);
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				bIsScreenOn = true;
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				bIsScreenOn = false;
			} else {
				widgetManager.StartWidgetNetRequestThread();
			}
		}
	};

	private Runnable tick = new Runnable() {
		public void run() {
			widgetManager.update(new Intent(), CWidgetsService.this);
			notificationManager.update();
			// Each run posts the next one, so removeCallbacks in onDestroy ends the chain.
			handler.postDelayed(this, TICK_TIME);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Each manager gets its own CConfigManager, so the properties file is read twice.
		widgetManager.init(new CConfigManager(), wifiManager);
		notificationManager.init(new CConfigManager(), wifiManager);
		IntentFilter filter = new IntentFilter("com.calnolor.mobileaudio.widgetNetRequest");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, filter);
		handler.postDelayed(tick, TICK_TIME);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		widgetManager.update(intent, this);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		unregisterReceiver(receiver);
		// After destroy, getInstance returns null, so callers must check it.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
