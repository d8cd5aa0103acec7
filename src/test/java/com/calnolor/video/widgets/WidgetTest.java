/*
 * Tests the 2x4 home-screen widget. The @Before resets CWidgetsProvider2x4's static m_handle,
 * starts the phone, places a widget with the wait layout and starts CWidgetsService. Widget data
 * is fetched on a background thread while bGetWidgetsNetData is true. Timer ticks and clicks run
 * on the main looper, so tests idle it and then poll the flag. Shown values are read from the
 * RemoteViews' recorded actions rather than from inflated views.
 */
package com.calnolor.video.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.calnolor.video.Phone;
import com.calnolor.video.Util;
import com.calnolor.video.VenusActivity;
import com.calnolor.video.VenusApplication;
import com.cmcc.migufm.R;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private VenusApplication app;
	private CWidgetsService service;

	@Before
	public void placeWidget() {
		// Reset before anything touches the provider, so static state from an earlier test does
		// not carry over.
		ReflectionHelpers.setStaticField(CWidgetsProvider2x4.class, "m_handle", null);
		Phone.start();
		app = VenusApplication.getInstance();
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(CWidgetsProvider2x4.class, R.layout.widgets_2x4_wait);
		service = Robolectric.buildService(CWidgetsService.class).create().get();
		// The first start command uses a component Intent with startId 1; later clicks reuse
		// onStartCommand with action Intents.
		service.onStartCommand(new Intent(app, CWidgetsService.class), 0, 1);
	}

	@After
	public void stopServers() {
		Servers.stop();
	}

	/** Lets the fetch that the last update asked for run to its end. */
	private void fetch() throws InterruptedException {
		// Idles first so that work queued on the main looper can start the fetch, then waits up to
		// 500 × 20 ms, ten seconds, for bGetWidgetsNetData to clear. It does not fail if the flag
		// stays set; the later asserts catch that.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 500 && service.widgetManager.bGetWidgetsNetData; i++) {
			Thread.sleep(20);
		}
	}

	private void tick() {
		// Advances the main looper's clock by one TICK_TIME, so the service's timer runs once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CWidgetsService.TICK_TIME));
	}

	private void click(String action) {
		// A null action, as in click(null), is the plain refresh that redraws the widget after a
		// page change.
		service.onStartCommand(new Intent(action), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * What the shown views set on view id with method (read from the RemoteViews: Robolectric's
	 * graphics can't decode the images that apply() would load).
	 */
	private String shown(int id, String method) {
		// Looks for a ReflectionAction on this view id with this method name and returns its value
		// as text, or null when none was recorded, as for empty item slots. The cast to Object
		// makes String.valueOf take the Object overload rather than the char[] one.
		for (Object action : (List<?>) ReflectionHelpers.getField(CWidgetsProvider2x4.GetInstance().dataView, "mActions")) {
			if (action.getClass().getSimpleName().equals("ReflectionAction")
					&& ReflectionHelpers.getField(action, "mViewId").equals(id)
					&& method.equals(ReflectionHelpers.getField(action, "mMethodName"))) {
				return String.valueOf((Object) ReflectionHelpers.getField(action, "mValue"));
			}
		}
		return null;
	}

	private void assertShown(String first, String second, String third) {
		assertEquals(first, shown(R.id.textitem1, "setText"));
		assertEquals(second, shown(R.id.textitem2, "setText"));
		assertEquals(third, shown(R.id.textitem3, "setText"));
	}

	@Test
	public void widgetShowsPagesAndOpensTheApp() throws Exception {
		Servers.startContent(new File("stubs/content"));
		// Before any data arrives, the widget uses the wait layout.
		assertEquals(R.layout.widgets_2x4_wait, CWidgetsProvider2x4.GetInstance().dataView.getLayoutId());
		fetch();
		tick();
		assertShown("News at noon", "Football live", "Cartoon hour");
		String image = CNetRequest.GetCacheFile("http://i22.video.example/img/3.png");
		assertEquals("file://" + image, shown(R.id.imageitem3, "setImageURI"));

		// itemdown24 followed by a refresh shows the next three items, wrapping round to News at
		// noon; itemup24 brings the first page back.
		click("com.calnolor.mobileaudio.itemdown24");
		click(null);
		assertShown("Cooking show", "Travel diary", "News at noon");
		click("com.calnolor.mobileaudio.itemup24");
		click(null);
		assertShown("News at noon", "Football live", "Cartoon hour");

		// Each click writes its command to widgetsnotify.txt and opens VenusActivity: the second
		// image writes its content, the search button writes widgetSearch, and the wait text
		// writes widgetWait.
		String[][] clicks = { { "com.calnolor.mobileaudio.imageItem2", "play?contentId=102" },
				{ "com.calnolor.mobileaudio.clickSearchBtn", "widgetSearch" },
				{ "com.calnolor.mobileaudio.clickWaitViewText", "widgetWait" } };
		for (String[] c : clicks) {
			click(c[0]);
			assertEquals(c[1], CIOCommon.readFile(VenusApplication.appAbsPath, "widgetsnotify.txt"));
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(VenusActivity.class.getName(), started.getComponent().getClassName());
		}

		// With a single item written and reloaded by freshWidgetData, slots two and three show
		// nothing. Clicking the empty third slot only writes widgetWait and opens no activity.
		CIOCommon.writeFile(VenusApplication.appAbsPath, "widgetsData.txt",
				"{\"widgets\":[{\"name\":\"Only one\",\"content\":\"play?contentId=9\",\"image\":\"\"}]}");
		service.widgetManager.freshWidgetData();
		click(null);
		assertShown("Only one", null, null);
		click("com.calnolor.mobileaudio.imageItem3");
		assertEquals("widgetWait", CIOCommon.readFile(VenusApplication.appAbsPath, "widgetsnotify.txt"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void threeFailedTriesShowTheNetError() throws Exception {
		// No content server runs in this test, so every fetch fails. After three tries, the wait
		// text shows the net-error string and bNetfail is set; ACTION_APPWIDGET_DISABLED clears
		// it.
		for (int i = 0; i < 3; i++) {
			fetch();
			tick();
		}
		assertEquals(3, service.widgetManager.getTryCount());
		assertEquals(app.getString(R.string.widgets_neterror), shown(R.id.waitwidgetscontent, "setText"));
		assertTrue(CWidgetsProvider2x4.GetInstance().bNetfail);
		new CWidgetsProvider2x4().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertFalse(CWidgetsProvider2x4.GetInstance().bNetfail);
	}

	@Test
	public void layoutFollowsTheUserAgentInWidgetcfg() {
		// widgetcfg.xml maps this device's user agent to a layout type. With no file the layout is
		// widgets_2x4, "right" gives widgets_2x4_right, and the capitalised "Down" still gives
		// widgets_2x4_down.
		String cfg = "<widgets><widget name=\"" + Util.getUserAgent() + "\" type=\"%s\"/></widgets>";
		CWidgetsProvider2x4 provider = CWidgetsProvider2x4.GetInstance();
		assertEquals(R.layout.widgets_2x4, provider.getDataView(app).getLayoutId());
		CIOCommon.writeFile(VenusApplication.appAbsPath + "module/", "widgetcfg.xml", String.format(cfg, "right"));
		assertEquals(R.layout.widgets_2x4_right, provider.getDataView(app).getLayoutId());
		CIOCommon.writeFile(VenusApplication.appAbsPath + "module/", "widgetcfg.xml", String.format(cfg, "Down"));
		assertEquals(R.layout.widgets_2x4_down, provider.getDataView(app).getLayoutId());
	}
}
