/*
 * Entry activity: it records itself in appActivity, creates the LuaManager singleton so that its
 * plug-ins get registered, and then starts CWidgetsService.
 */
package com.calnolor.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnolor.video.luatojava.LuaManager;
import com.calnolor.video.widgets.CWidgetsService;

public class VenusActivity extends Activity {
	public static VenusActivity appActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appActivity = this;
		LuaManager.getInstance();
		startService(new Intent(this, CWidgetsService.class));
	}
}
