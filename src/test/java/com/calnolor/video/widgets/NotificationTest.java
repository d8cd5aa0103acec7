/*
 * Tests CNotificationManager, held by CWidgetsService, which fetches notification.jsp and
 * community.jsp replies and posts them as notification 7850. Each test starts the phone and serves
 * stubs/content. The serve helper swaps in temporary replies whose icon URLs point at a
 * ServerSocket that accepts connections but never answers, so a worker stalls in its icon download
 * until the test closes the sockets. Work runs on threadMonitNotification and
 * threadMonitCommunity, which tests join for at most ten seconds before reading the notification
 * through the shadow NotificationManager.
 */
package com.calnolor.video.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calnolor.video.Phone;
import com.calnolor.video.VenusApplication;
import com.calnolor.video.msgpush.androidpn.DataProcess;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * The real manager is used to cancel notifications, while its shadow in the next field reads
	 * what was posted.
	 */
	private NotificationManager manager;
	private ShadowNotificationManager notifications;

	@Before
	public void start() throws Exception {
		Phone.start();
		manager = (NotificationManager) VenusApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
		// The default replies; serve replaces this server in tests that need replies of their own.
		Servers.startContent(new File("stubs/content"));
	}

	@After
	public void stopServers() {
		Servers.stop();
	}

	/** Serves these notification and community replies, whose icons lie on a server that never answers. */
	private ServerSocket serve(String notification, String community) throws Exception {
		// Port 0 lets the system choose a free port. Nothing ever writes to a connection on it, so
		// a download from it waits until the test closes the sockets.
		ServerSocket icons = new ServerSocket(0);
		String icon = "http://127.0.0.1:" + icons.getLocalPort();
		File content = Files.createTempDirectory("content").toFile();
		CIOCommon.writeFile(content + "/iworld/publish/resource/isj2/widget", "notification.jsp", notification.replace("ICON", icon));
		CIOCommon.writeFile(content + "/iworld/publish/resource/isj2/widget", "community.jsp", community.replace("ICON", icon));
		// The default server is stopped first so that the new one, over the temp directory,
		// answers instead.
		Servers.stop();
		Servers.startContent(content);
		return icons;
	}

	private void assertShown(String ticker, String title, String text) {
		// Every test expects its reply to replace the notification under id 7850; title and text
		// are read from the extras the builder set.
		Notification notification = notifications.getNotification(7850);
		assertEquals(ticker, notification.tickerText);
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void timerPostsTheServedNotificationThenTheCommunityOne() throws Exception {
		// Creating the service and advancing the main looper by one TICK_TIME fires its timer,
		// which starts the notification fetch; the join then waits for that worker.
		CWidgetsService service = Robolectric.buildService(CWidgetsService.class).create().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CWidgetsService.TICK_TIME));
		service.notificationManager.threadMonitNotification.join(10000);
		assertShown("New this week", "Weekly picks", "Five new films to watch");
		// The served item's icon must have been downloaded and set as the large icon.
		assertNotNull(notifications.getNotification(7850).getLargeIcon());

		// Once userId.txt exists, update is expected to start the community fetch with userID=u42,
		// and its reply replaces notification 7850.
		CIOCommon.writeFile(VenusApplication.appAbsPath, "userId.txt", "u42");
		service.notificationManager.update();
		service.notificationManager.threadMonitCommunity.join(10000);
		assertShown("A reply for you", "Community", "Someone answered your comment");
		assertTrue(Servers.requests.contains("/iworld/publish/resource/isj2/widget/community.jsp?userID=u42"));
	}

	@Test
	public void eachWorkerShowsItsOwnReply() throws Exception {
		// The notification reply has no icon, while the community reply has one on the silent
		// socket.
		ServerSocket icons = serve("{\"notification\":[{\"nodeID\":\"1\",\"tick\":\"N\",\"title\":\"N\",\"content\":\"N\"}]}",
				"{\"community\":[{\"tick\":\"C\",\"title\":\"C\",\"content\":\"C\",\"icon\":\"ICON/c.png\"}]}");
		CNotificationManager notification = Robolectric.buildService(CWidgetsService.class).create().get().notificationManager;
		CIOCommon.writeFile(VenusApplication.appAbsPath, "userId.txt", "u42");
		// The community worker starts first and stalls in its icon download once accept returns.
		// The notification worker then runs to the end, and its reply must show. Closing the
		// sockets lets the community worker go on and show its own reply, so neither worker may
		// show the other's data.
		notification.StartCommunityNetRequestThread();
		Socket icon = icons.accept();
		notification.StartNotificationNetRequestThread();
		notification.threadMonitNotification.join(10000);
		assertShown("N", "N", "N");
		icons.close();
		icon.close();
		notification.threadMonitCommunity.join(10000);
		assertShown("C", "C", "C");
	}

	@Test
	public void disablingNotificationsStopsTheRunningWorker() throws Exception {
		// This icon stalls the first worker in mid-fetch.
		ServerSocket icons = serve("{\"notification\":[{\"nodeID\":\"1\",\"tick\":\"N\",\"title\":\"N\",\"content\":\"N\",\"icon\":\"ICON/n.png\"}]}", "");
		CNotificationManager notification = Robolectric.buildService(CWidgetsService.class).create().get().notificationManager;
		notification.update();
		Socket icon = icons.accept();
		// Writing enableNotification=false and calling init with a new CConfigManager reloads the
		// setting. The second update must then stop the stalled worker, so nothing is posted once
		// the sockets close.
		CIOCommon.writeFile(VenusApplication.appAbsPath + "module/", "widgetscfg.properties", "enableNotification=false");
		notification.init(new CConfigManager(), notification.wifiManager);
		notification.update();
		icons.close();
		icon.close();
		notification.threadMonitNotification.join(10000);
		assertNull(notifications.getNotification(7850));
	}

	@Test
	public void overAWapApnTheRequestGoesThroughTheProxy() throws Exception {
		Context app = VenusApplication.getInstance();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Turns wifi off and uses a mobile network with extra info cmwap. The expected request
		// line is an absolute URL with host, the form a request to a proxy carries, and it
		// includes the doubled slash the app sends.
		NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wap, "mExtraInfo", "cmwap");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wap);
		CWidgetsService service = Robolectric.buildService(CWidgetsService.class).create().get();
		service.notificationManager.update();
		service.notificationManager.threadMonitNotification.join(10000);
		assertTrue(Servers.requests.toString(), Servers.requests.contains("http://c22.video.example"
				+ "/iworld//publish/resource/isj2/widget/notification.jsp?checkTime=0&enableNoti=true"));
		assertShown("New this week", "Weekly picks", "Five new films to watch");
	}

	@Test
	public void pushedTextIsShownOnlyWithItsTitle() {
		// Both CNotificationManager and DataProcess show a push with the title as ticker and the
		// content as both title and text; replace("1","2") turns T1/C1 into T2/C2. Without
		// pushTitle, both return false and nothing is posted.
		String push = "{\"contents\":[{\"pushTitle\":\"T1\",\"pushContent\":\"C1\"}]}";
		assertTrue(new CNotificationManager().notificationPush(push));
		assertShown("T1", "C1", "C1");
		manager.cancelAll();
		assertTrue(DataProcess.getInstance().notificationPush(push.replace("1", "2")));
		assertShown("T2", "C2", "C2");
		manager.cancelAll();
		assertEquals(false, DataProcess.getInstance().notificationPush("{\"contents\":[{\"pushContent\":\"C3\"}]}"));
		assertEquals(false, new CNotificationManager().notificationPush("{\"contents\":[{\"pushContent\":\"C3\"}]}"));
		assertEquals(0, notifications.size());
	}
}
