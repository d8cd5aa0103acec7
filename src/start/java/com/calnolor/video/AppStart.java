/*
 * Launch harness that runs the app on Robolectric. It starts the phone side, then runs every call
 * line through LuaManager.exec and prints what comes back. runServices drives the services that
 * the app starts and stops, and it publishes them as running so that isServiceRunning sees them.
 * After the calls, the harness drains the background executors, idles the main looper for the
 * requested time, prints the started activities and the notifications, and destroys the services.
 */
package com.calnolor.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.calnolor.video.luatojava.LuaEngine;
import com.calnolor.video.luatojava.LuaManager;
import com.nordetra.analytics.TaskExecutor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app on Robolectric as a phone would (see Phone), then plays the Lua side: each line
 * of the file named by -Dcalls, "Plugin action [json args]", goes through LuaManager and what
 * comes back is printed. Services that the app starts run, as on the phone; -Dwait=SECONDS keeps
 * the phone running after the calls (for pushes). Last, the activities started and the
 * notifications posted are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private VenusApplication app;
	/**
	 * Services are kept by class name in start order, so one controller is reused for repeat
	 * starts and destroy follows start order.
	 */
	private Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();

	@Test
	public void run() throws Exception {
		// Robolectric creates the Application before the test runs, so onCreate has already set
		// the instance and appAbsPath.
		app = VenusApplication.getInstance();
		Phone.start();
		// Services started during launch, such as CWidgetsService, run before the first call.
		runServices();
		int n = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			// A line splits into at most three parts. "WeiBo share [1,2]" gives plugin WeiBo,
			// action share and args [1,2]. A line without args uses "[]", and lines with fewer
			// than two words are skipped.
			String[] call = line.trim().split("\\s+", 3);
			if (call.length < 2) {
				continue;
			}
			// Each run call gets its own id: cb1, cb2 and so on.
			String callbackId = "cb" + (++n);
			String ret = LuaManager.getInstance().exec(call[0], call[1], call.length > 2 ? call[2] : "[]", callbackId);
			// A null return marks an asynchronous action, so its result is fetched from LuaEngine
			// under the same callback id.
			System.out.println(line.trim() + "\n  -> " + (ret != null ? ret : LuaEngine.result(callbackId)));
			// Services that a call started or stopped are handled before the next call.
			runServices();
		}
		// The latch needs two counts. The serial AsyncTask executor gives one after its earlier
		// tasks, and the single TaskExecutor thread gives the other after the sends queued before
		// it. await therefore returns once both queues have drained, or after 30 seconds.
		final CountDownLatch done = new CountDownLatch(2);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			TaskExecutor.execute(done::countDown);
			done.countDown();
		});
		done.await(30, TimeUnit.SECONDS);
		// Without -Dwait, until is the current time, so the loop idles the main looper just once.
		long until = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 0);
		do {
			// idle runs the messages posted to the main looper, such as applicationHandler's, so
			// their activities and notifications are recorded.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		} while (System.currentTimeMillis() < until);

		Intent started;
		// Each getNextStartedActivity call removes one intent, so the loop prints every recorded
		// start once.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("started: " + started.toUri(0));
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println("notification: " + notification.tickerText + " | "
					+ notification.extras.getString(Notification.EXTRA_TITLE) + " | "
					+ notification.extras.getString(Notification.EXTRA_TEXT));
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	/** Runs the services that the app has started and stops those it has stopped. */
	@SuppressWarnings("unchecked")
	private void runServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (services.containsKey(name)) {
				// A repeat start only sends another start command to the existing service, so
				// onCreate runs once for each service.
				services.get(name).withIntent(intent).startCommand(0, 1);
			} else {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
						.create().startCommand(0, 1));
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// A stop for a service that this harness never started is ignored.
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			running.add(info);
		}
		// The running-service list is replaced with the services that are running now, so
		// ServiceManager.isServiceRunning answers as it would on the phone.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}
}
