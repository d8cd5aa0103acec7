package com.calnolor.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.calnolor.video.luatojava.LuaEngine;
import com.calnolor.video.luatojava.LuaManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on Robolectric as a phone would (Application, then VenusActivity, with wifi on
 * and external storage mounted), then plays the Lua side: each line of the file named by -Dcalls,
 * "Plugin action [json args]", goes through LuaManager and what comes back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void run() throws Exception {
		VenusApplication app = VenusApplication.getInstance();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		Robolectric.buildActivity(VenusActivity.class).setup();
		int n = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			String[] call = line.trim().split("\\s+", 3);
			if (call.length < 2) {
				continue;
			}
			String callbackId = "cb" + (++n);
			String ret = LuaManager.getInstance().exec(call[0], call[1], call.length > 2 ? call[2] : "[]", callbackId);
			System.out.println(line.trim() + "\n  -> " + (ret != null ? ret : LuaEngine.result(callbackId)));
		}
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("started: " + started.toUri(0));
		}
	}
}
