/*
 * Drives the app's Lua bridge from JUnit under Robolectric. Each test starts the app, calls
 * LuaManager.exec with a plugin, an action and a JSON array of arguments, and reads the reply that
 * LuaEngine kept under the callback id. Outcomes are checked either from that reply text or from
 * the Intents the app started, which the shadow application queues for nextStarted. Installed
 * packages are faked through the shadow PackageManager, so presence and version checks can be
 * steered.
 */
package com.calnolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;

import com.calnolor.video.luatojava.LuaEngine;
import com.calnolor.video.luatojava.LuaManager;
import com.calnolor.video.msgpush.androidpn.DataProcess;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaBridgeTest {
	/**
	 * Makes each callback id unique within one test, so every call reads back its own reply; JUnit
	 * builds a new instance per test, so the count restarts at zero.
	 */
	private int calls = 0;

	@Before
	public void startApp() {
		// Every test needs the app's start-up to have run first; the first test relies on it
		// having unpacked the data files.
		Phone.start();
	}

	/**
	 * exec must return null here, meaning the plugin took the action and answers through the
	 * callback. The reply is read right after exec returns, so this helper only suits actions that
	 * answer before returning. Example: the third call in a test uses id t3 and returns
	 * LuaEngine.result("t3").
	 */
	private String call(String plugin, String action, String args) {
		String callbackId = "t" + (++calls);
		assertNull(LuaManager.getInstance().exec(plugin, action, args, callbackId));
		return LuaEngine.result(callbackId);
	}

	/**
	 * Adds a package with this name and versionCode to Robolectric's package manager;
	 * checkMMExistTellsMissingOldAndCurrent installs com.aspire.mm first at 33 and then at 34, and
	 * expects the newer code to be seen.
	 */
	private void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		shadowOf(VenusApplication.getInstance().getPackageManager()).installPackage(info);
	}

	/**
	 * Removes and returns the oldest Intent started as an activity, or null when none is queued,
	 * so assertions must read Intents in launch order.
	 */
	private Intent nextStarted() {
		return shadowOf(VenusApplication.getInstance()).getNextStartedActivity();
	}

	@Test
	public void firstStartUnpacksDataAndMessageTwoOpensApp() {
		// Start-up must already have unpacked module data under appAbsPath, and the files dir must
		// resolve to appAbsPath + "files/".
		assertTrue(new File(VenusApplication.appAbsPath + "module/sharecfg.xml").exists());
		assertEquals(VenusApplication.getInstance().getFilesDir().getPath() + "/", VenusApplication.appAbsPath + "files/");
		// The delete must succeed, which proves the file existed; with it gone, getChannelID must
		// return the default value built on the next line.
		assertTrue(new File(VenusApplication.appAbsPath + "channelid.ini").delete());
		assertEquals("venus" + "0000000000000000000000000", DataProcess.getChannelID());
		// Message code 2 goes to applicationHandler; idling the main looper runs it, and the test
		// expects it to start VenusActivity.
		Message msg = new Message();
		msg.what = 2;
		VenusApplication.getInstance().applicationHandler.sendMessage(msg);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(VenusActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void unknownPluginAndBadArgsGiveAStatus() {
		// For an unknown plugin, exec returns the status directly. For a known plugin, text that
		// is not JSON gives JSON_EXCEPTION, an unknown action gives INVALID_ACTION, and jumpToMM
		// with one argument instead of five gives JSON_EXCEPTION.
		assertTrue(LuaManager.getInstance().exec("Nobody", "x", "[]", "c").contains("INVALID_ACTION"));
		assertTrue(call("WeiBo", "share", "not json").contains("JSON_EXCEPTION"));
		assertTrue(call("WeiBo", "nosuch", "[]").contains("INVALID_ACTION"));
		assertTrue(call("MMAppManager", "jumpToMM", "[\"only one\"]").contains("JSON_EXCEPTION"));
	}

	@Test
	public void checkMMExistTellsMissingOldAndCurrent() {
		// Expected codes: -1 while com.aspire.mm is absent, -2 at versionCode 33, and 0 at 34.
		assertEquals("{\"status\":\"OK\",\"message\":\"-1\"}", call("MMAppManager", "checkMMExist", "[]"));
		install("com.aspire.mm", 33);
		assertTrue(call("MMAppManager", "checkMMExist", "[]").contains("\"-2\""));
		install("com.aspire.mm", 34);
		assertTrue(call("MMAppManager", "checkMMExist", "[]").contains("\"0\""));
	}

	@Test
	public void jumpToMMOpensTheUrlWithExtras() {
		// The five arguments become, in order, the Intent's data URI and the callerid, phone,
		// token and appname extras.
		call("MMAppManager", "jumpToMM", "[\"http://mm.example/app?id=7\",\"c1\",\"138\",\"tok\",\"video\"]");
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://mm.example/app?id=7", intent.getDataString());
		assertEquals("c1", intent.getStringExtra("callerid"));
		assertEquals("138", intent.getStringExtra("phone"));
		assertEquals("tok", intent.getStringExtra("token"));
		assertEquals("video", intent.getStringExtra("appname"));
	}

	@Test
	public void weiboCheckAndShares() throws Exception {
		assertTrue(call("WeiBo", "checkWeiboExist", "[]").contains("false"));
		install("com.sina.weibo", 1);
		assertTrue(call("WeiBo", "checkWeiboExist", "[]").contains("true"));

		// With an empty second argument and 0 as the third, the text is expected as EXTRA_TEXT in
		// an Intent aimed at com.sina.weibo.EditActivity.
		call("WeiBo", "share", "[\"hello\",\"\",0]");
		Intent intent = nextStarted();
		assertEquals("com.sina.weibo.EditActivity", intent.getComponent().getClassName());
		assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));

		File image = File.createTempFile("share", ".png");
		call("WeiBo", "shareToApp", "[\"hi\",\"" + image + "\",1,\"com.sina.weibo\"]");
		intent = nextStarted();
		assertEquals("com.sina.weibo.EditActivity", intent.getComponent().getClassName());
		assertEquals("image/*", intent.getType());
		assertEquals("file://" + VenusApplication.appAbsPath + "share.png", intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// When the target package is not com.sina.weibo, shareToApp starts no activity.
		call("WeiBo", "shareToApp", "[\"hi\",\"\",0,\"com.other\"]");
		assertNull(nextStarted());
	}
}
