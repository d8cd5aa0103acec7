package com.calnolor.video;

import android.app.Activity;
import android.os.Bundle;

import com.calnolor.video.luatojava.LuaManager;

public class VenusActivity extends Activity {
	public static VenusActivity appActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appActivity = this;
		LuaManager.getInstance();
	}
}
