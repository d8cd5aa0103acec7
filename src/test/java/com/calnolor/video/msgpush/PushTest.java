/*
 * Tests the Msgpush bridge and the path from a push to a notification under Robolectric. Before
 * each test, the static singletons of LuaManager, Msgpush and DataProcess are cleared by
 * reflection, so none keeps the application or state of an earlier test. Then the phone starts and
 * Servers serves stubs/content. Fetches run on worker threads, so shownTicker polls for
 * notification 7850 instead of idling the looper. Servers.requests records the paths fetched,
 * which lets tests check which content was asked for.
 */
package com.calnolor.video.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.calnolor.video.Phone;
import com.calnolor.video.VenusApplication;
import com.calnolor.video.luatojava.LuaEngine;
import com.calnolor.video.luatojava.LuaManager;
import com.calnolor.video.msgpush.androidpn.DataProcess;
import com.calnolor.video.msgpush.androidpn.NotificationService;
import com.calnolor.video.widgets.CIOCommon;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.SendPush;
import stubs.Servers;

/**
 * Needs the push server stand-in running (stubs/push-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The Application of the current test, read after Phone.start so it matches the one the
	 * freshly cleared singletons bind to.
	 */
	private VenusApplication app;
	/**
	 * Gives the callback ids p1, p2 and so on, unique within one test.
	 */
	private int calls = 0;

	@Before
	public void start() throws Exception {
		// These must be cleared before Phone.start; otherwise getInstance would hand back objects
		// built against the previous test's application.
		ReflectionHelpers.setStaticField(LuaManager.class, "instance", null);
		ReflectionHelpers.setStaticField(Msgpush.class, "instance", null);
		ReflectionHelpers.setStaticField(DataProcess.class, "sInstance", null);
		Phone.start();
		app = VenusApplication.getInstance();
		// The content server must be up before any push that makes the app fetch msgData.jsp.
		Servers.startContent(new File("stubs/content"));
	}

	@After
	public void stopServers() {
		// Stops the servers after every test, so the next @Before can start them again.
		Servers.stop();
	}

	private String call(String action, String args) {
		String callbackId = "p" + (++calls);
		// The value exec returns is ignored, so only the reply delivered to LuaEngine under the
		// callback id counts.
		LuaManager.getInstance().exec("Msgpush", action, args, callbackId);
		return LuaEngine.result(callbackId);
	}

	/**
	 * Polls for notification 7850 with the wanted ticker up to 200 times, 50 ms apart, about ten
	 * seconds in all, because the notification is posted from a background thread. Returns the
	 * ticker once found and null on timeout, so the caller's assertEquals fails. tickerText is a
	 * CharSequence, so it is compared through String.valueOf.
	 */
	private String shownTicker(String ticker) throws InterruptedException {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 200; i++) {
			Notification notification = shadowOf(manager).getNotification(7850);
			if (notification != null && ticker.equals(String.valueOf(notification.tickerText))) {
				return ticker;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void pushedMessagesReachTheUserAsNotifications() throws Exception {
		// Login must succeed before start. Clearing the started services makes the next started
		// service the one that start requests.
		assertTrue(call("login", "[\"alice\",\"secret1\"]").contains("OK"));
		shadowOf(app).clearStartedServices();
		assertTrue(call("start", "[]").contains("OK"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// The service is built from the exact Intent the app sent, then created and given a start
		// command, so it runs as if the system had started it.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started)
				.create().startCommand(0, 1);

		// A push with pushTitle and pushContent is shown directly with the title as ticker. A push
		// with contId and nodeId makes the app fetch msgData.jsp with those ids, and the ticker
		// then comes from the served reply.
		SendPush.send("bob", "secret2", "alice", "{\"contents\":[{\"pushTitle\":\"T1\",\"pushContent\":\"C1\"}]}");
		assertEquals("T1", shownTicker("T1"));
		SendPush.send("bob", "secret2", "alice", "{\"contents\":[{\"contId\":\"c1\",\"nodeId\":\"n1\"}]}");
		assertEquals("Tonight's film", shownTicker("Tonight's film"));
		assertTrue(Servers.requests.toString(), Servers.requests.contains(
				"/iworld/publish/resource/isj2/widget/msgData.jsp?contentId=c1&nodeId=n1&objType="));

		// isXmppServiceRun reports false until the shadow ActivityManager lists
		// NotificationService as running, even though the controller has started it.
		assertTrue(call("isXmppServiceRun", "[]").contains("false"));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, NotificationService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		assertTrue(call("isXmppServiceRun", "[]").contains("true"));

		// stop must ask to stop NotificationService. The controller's service is destroyed by hand
		// so its shutdown code runs.
		assertTrue(call("stop", "[]").contains("OK"));
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
	}

	/** Hands the push to DataProcess as NotificationService does, and waits for the fetch it starts. */
	private Thread contentPush(String id) throws InterruptedException {
		// Hands DataProcess the content JSON that NotificationService would pass on. setContentId
		// starts the fetch on threadMonitNotification, which is read by reflection and joined for
		// at most ten seconds. The worker is returned so callers can check that it ended.
		DataProcess.getInstance().setContentId("{\"contents\":[{\"contId\":\"" + id + "\",\"nodeId\":\"n\"}]}");
		Thread worker = ReflectionHelpers.getField(DataProcess.getInstance(), "threadMonitNotification");
		worker.join(10000);
		return worker;
	}

	@Test
	public void contentPushesFetchDirectlyEndTheirWorkerAndFollowTheSwitch() throws Exception {
		// The worker must have finished after its fetch, and the fetched notification must appear.
		assertFalse(contentPush("c5").isAlive());
		assertEquals("Tonight's film", shownTicker("Tonight's film"));

		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Turns wifi off and makes the active network mobile with extra info cmwap; the fetch for
		// c6 must still reach the server.
		NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wap, "mExtraInfo", "cmwap");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wap);
		contentPush("c6");
		assertTrue(Servers.requests.toString(), Servers.requests.contains(
				"/iworld/publish/resource/isj2/widget/msgData.jsp?contentId=c6&nodeId=n&objType="));

		// A NotificationServiceCfg.xml item with state false turns content fetches off, so no
		// request for c7 may reach the server.
		CIOCommon.writeFile(VenusApplication.appAbsPath + "module/", "NotificationServiceCfg.xml", "<cfg><item state=\"false\"/></cfg>");
		contentPush("c7");
		assertFalse(Servers.requests.toString(), Servers.requests.toString().contains("contentId=c7"));
	}

	@Test
	public void isSubscribeReadsTheItemsOfTheFile() throws Exception {
		// isSubscribe takes an id and a file path. It is true only when an item with that name is
		// in the file, and false for an absent name or a missing file.
		File xml = File.createTempFile("subscribe", ".xml");
		Files.write(xml.toPath(), "<items><item name=\"id1\" value=\"1\"/></items>".getBytes("utf-8"));
		assertTrue(call("isSubscribe", "[\"id1\",\"" + xml + "\"]").contains("true"));
		assertTrue(call("isSubscribe", "[\"id2\",\"" + xml + "\"]").contains("false"));
		assertTrue(call("isSubscribe", "[\"id1\",\"" + xml + ".missing\"]").contains("false"));
	}

	@Test
	public void setGapTimeTakesSeconds() {
		// setGapTime takes a number; a string argument gives JSON_EXCEPTION, and an unknown action
		// gives a status other than OK.
		assertEquals("{\"status\":\"OK\",\"message\":\"\"}", call("setGapTime", "[30]"));
		assertTrue(call("setGapTime", "[\"x\"]").contains("JSON_EXCEPTION"));
		assertFalse(call("nosuch", "[]").contains("OK"));
	}
}
