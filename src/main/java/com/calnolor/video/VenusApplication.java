/*
 * Application object that is created before any activity or service. It publishes itself through
 * getInstance and sets appAbsPath, which the other classes use as the base for relative paths such
 * as module/.... On a first start it copies the asset tree under venus/ into that directory.
 * applicationHandler runs on the main looper and reopens VenusActivity when it receives message 2.
 */
package com.calnolor.video;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VenusApplication extends Application {
	private static VenusApplication instance = null;
	public static String appAbsPath = null;

	/**
	 * Message 2 comes from a widget click and brings the app to the front.
	 */
	public Handler applicationHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Util.Trace("applicationHandler msg.what = " + msg.what);
			if (msg.what == 2) {
				Intent intent = new Intent(VenusApplication.this, VenusActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	};

	public static VenusApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// getFilesDir().getParent() is the app's data directory, and the trailing "/" lets callers
		// append paths such as "module/widgetscfg.properties" directly.
		appAbsPath = getFilesDir().getParent() + "/";
		// channelid.ini gates the unpack, so any start that finds it in appAbsPath skips the copy.
		if (!new File(appAbsPath + "channelid.ini").exists()) {
			UnzipVenus();
		}
	}

	/**
	 * Unpacks the bundled data, the assets under venus/, into appAbsPath.
	 */
	public void UnzipVenus() {
		try {
			unpack(getAssets(), "venus", appAbsPath);
		} catch (IOException e) {
			Util.Trace("UnzipVenus error: " + e.getMessage());
		}
	}

	/**
	 * assets.list gives no names for a plain file, so that case copies the file. Any other path
	 * recurses into each child. For example, venus/module/x is copied to appAbsPath + "/module/x".
	 */
	private void unpack(AssetManager assets, String path, String target) throws IOException {
		String[] names = assets.list(path);
		if (names == null || names.length == 0) {
			// This creates the target's directories before the file is opened for writing.
			new File(target).getParentFile().mkdirs();
			InputStream in = assets.open(path);
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return;
		}
		for (String name : names) {
			unpack(assets, path + "/" + name, target + "/" + name);
		}
	}
}
