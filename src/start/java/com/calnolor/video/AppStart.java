package com.calnolor.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.calnolor.video.luatojava.LuaEngine;
import com.calnolor.video.luatojava.LuaManager;
import com.nordetra.analytics.TaskExecutor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as a phone would (see Phone), then plays the Lua side: each line of the file named by -Dcalls,
 * "Plugin action [json args]", goes through LuaManager and what comes back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void run() throws Exception {
		VenusApplication app = VenusApplication.getInstance();
		Phone.start();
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
		final CountDownLatch done = new CountDownLatch(2);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			TaskExecutor.execute(done::countDown);
			done.countDown();
		});
		done.await(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("started: " + started.toUri(0));
		}
	}
}
