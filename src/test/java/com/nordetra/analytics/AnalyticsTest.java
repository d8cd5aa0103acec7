/*
 * Tests the analytics client behind the NordetraObserver Lua plugin. Data goes to the server that
 * Servers.startAnalytics runs, which saves each received body into a temp directory that
 * receivedText joins together. Items not yet delivered are cached under analytics/sdk on external
 * storage. The tests check that this directory is gone after a successful send and kept while the
 * server is down. Send timing is steered through the PrefStore keys that hold the last send and
 * check times.
 */
package com.nordetra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.calnolor.video.Phone;
import com.calnolor.video.VenusActivity;
import com.calnolor.video.luatojava.LuaEngine;
import com.calnolor.video.luatojava.LuaManager;
import com.calnolor.video.luatojavaimplement.NordetraObserver;
import com.nordetra.analytics.model.RequestItem;
import com.nordetra.analytics.transport.DataSender;
import com.nordetra.analytics.transport.PrefStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private File received;
	private VenusActivity activity;

	@Before
	public void start() throws Exception {
		// The launched activity serves as the Context for DataSender, PrefStore and ClientAgent.
		activity = Phone.start();
		received = Files.createTempDirectory("analytics").toFile();
		Servers.startAnalytics(received);
	}

	@After
	public void stop() {
		Servers.stop();
	}

	private String receivedText() throws Exception {
		StringBuilder text = new StringBuilder();
		// listFiles gives no fixed order, so callers with several bodies only search the joined
		// text.
		for (File file : received.listFiles()) {
			text.append(new String(Files.readAllBytes(file.toPath()), "utf-8"));
		}
		return text.toString();
	}

	private File cache() {
		return new File(Environment.getExternalStorageDirectory(), "analytics/sdk");
	}

	private List<Map<String, String>> item(String key, String value) {
		return Collections.singletonList(Collections.singletonMap(key, value));
	}

	@Test
	public void sendDataReachesTheServerAndEmptiesTheCache() throws Exception {
		// The fourth argument is a JSON object inside a string, escaped twice: once for the Java
		// literal and once inside the JSON array.
		LuaManager.getInstance().exec("NordetraObserver", "sendData",
				"[1,\"dev-1\",-1,\"{\\\"account\\\":\\\"u1\\\",\\\"page\\\":\\\"home\\\"}\"]", "s1");
		assertTrue(LuaEngine.result("s1").contains("OK"));
		// sendData answers OK before the upload ends. Because the upload runs on AsyncTask's
		// serial executor, a task queued after it marks that work as done; the wait lasts at most
		// 30 seconds.
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		String text = receivedText();
		assertTrue(text, text.contains("\"deviceId\":\"dev-1\"") && text.contains("\"account\":\"u1\"")
				&& text.contains("\"page\":\"home\""));
		assertFalse(cache().exists());

		// One argument instead of four gives JSON_EXCEPTION.
		LuaManager.getInstance().exec("NordetraObserver", "sendData", "[1]", "s2");
		assertTrue(LuaEngine.result("s2").contains("JSON_EXCEPTION"));
	}

	@Test
	public void loadingMessageReachesTheNamedLuaCallback() {
		// getInstance is called so that m_Handler exists, and Loading names the Lua callback. A
		// message with what 0x100 is ignored, while Imessage_id passes its obj as the message
		// under that callback id.
		NordetraObserver.getInstance();
		NordetraObserver.NordetraObserver_Loading = "onLoading";
		Message.obtain(NordetraObserver.m_Handler, 0x100, "other").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, LuaEngine.result("onLoading"));
		Message.obtain(NordetraObserver.m_Handler, NordetraObserver.Imessage_id, "50").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("{\"status\":\"OK\",\"message\":\"50\"}", LuaEngine.result("onLoading"));
	}

	@Test
	public void shouldSendWaitsTheIntervalAfterASend() {
		DataSender sender = DataSender.getInstance(activity);
		PrefStore prefs = PrefStore.getInstance(activity);
		// The first shouldSend is called only for its effect. A send returns 1, and right after it
		// shouldSend is false. Backdating the last send time makes it true, and after another
		// send, backdating only the interval check time also makes it true.
		sender.shouldSend();
		assertEquals(1, sender.send(new RequestItem()));
		assertFalse(sender.shouldSend());
		prefs.putString("nordetra_last_senddata_time", "2000-01-01 00:00:00");
		assertTrue(sender.shouldSend());
		sender.send(new RequestItem());
		prefs.putString("nordetra_last_interval_checktime", "2000-01-01 00:00:00");
		assertTrue(sender.shouldSend());
	}

	@Test
	public void cacheIsKeptWhileTheServerIsDown() throws Exception {
		ClientAgent agent = ClientAgent.getInstance(activity);
		// With the server stopped, sendData returns 0 and keeps the item in the cache. After a
		// restart, the next send returns 1 and delivers the cached account item and the new page
		// item together as one JSON object, then removes the cache.
		Servers.stop();
		assertEquals(0, agent.sendData(1, "dev-2", -1, item("account", "u7")));
		assertTrue(cache().exists());
		Servers.startAnalytics(received);
		assertEquals(1, agent.sendData(1, "dev-2", -1, item("page", "up")));
		String text = receivedText();
		assertTrue(text, text.contains("\"page\":\"up\""));
		assertEquals(text, "u7", new JSONObject(text).getString("account"));
		assertFalse(cache().exists());
	}
}
