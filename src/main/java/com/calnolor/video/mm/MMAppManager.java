/*
 * Exposes two Lua actions: "checkMMExist" reports as text whether a given app package is installed
 * at or above a minimum version code, and "jumpToMM" opens a URL in a new task with caller, phone,
 * token and app-name extras. execute dispatches on the action name and returns at once; jumpToMM
 * leaves the result empty. Both reach the system through the application object from
 * VenusApplication.
 */
package com.calnolor.video.mm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calnolor.video.Util;
import com.calnolor.video.VenusApplication;
import com.calnolor.video.luatojava.base.LuaContent;
import com.calnolor.video.luatojava.base.LuaResult;

import org.json.JSONArray;
import org.json.JSONException;

public class MMAppManager extends LuaContent{

	private static final String ACTION_CHECK_MM_EXIST = "checkMMExist";
	private static final String ACTION_JUMP_TO_MM = "jumpToMM";
	private static MMAppManager instance = null;
	
	public static MMAppManager getInstance()
	{
		if (instance == null)
		{
			instance = new MMAppManager();
		}
		return instance;
	}
	
	/**
	 * Overwrites instance, so the most recently constructed object is what getInstance returns.
	 */
	public MMAppManager()
	{
		instance = this;
	}
	
	@Override
	public LuaResult execute(String action, JSONArray args,String callbackId)
	{
		LuaResult.Status status = LuaResult.Status.OK;
		String result = "";
		
		Util.Trace("action = "+action+", args = "+args.toString());
		try
		{
			if (action.equals(ACTION_CHECK_MM_EXIST))
			{
				result +=  String.valueOf(checkMMExist());
				
			}
			else if (action.equals(ACTION_JUMP_TO_MM))
			{
				// Takes five strings in order: url, callerid, phoneNum, token, appName. If fewer
				// than five are present, JSONException is thrown and JSON_EXCEPTION is returned.
				jumpToMM(args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getString(4));
				
			}
			else 
			{
				return new LuaResult(LuaResult.Status.INVALID_ACTION);
			}
		}
		catch (JSONException e)
		{
			return new LuaResult(LuaResult.Status.JSON_EXCEPTION);
		}
		
		return new LuaResult(status, result);
	}
	
	@Override
	public boolean isSynch(String action)
	{
		return false;
	}
	
	// Returns 0 if the MM client is installed, -1 if missing, -2 if its version is too old
	private int checkMMExist()
	{
		final String MM_PACKAGE_NAME = "com.aspire.mm";
		// Minimum accepted versionCode: an installed 33 gives -2, while 34 or higher gives 0.
		final int MM_VERCODE = 34;
		
		PackageInfo info;
		try {
			info = VenusApplication.getInstance().getPackageManager().getPackageInfo(MM_PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		// A null PackageInfo is reported the same way as a missing package.
		if (info == null)
		{
			return -1;
		}
		else
		{
			int versionCode = info.versionCode;
			if (versionCode < MM_VERCODE)
			{
				return -2;
			}
		}
		return 0;
		
	}
	
	private void jumpToMM(String url,String callerid,String phoneNum,String token,String appName)
	{
		Util.Trace("url = "+url+", callerid = "+callerid+", phoneNum = "+phoneNum);
		
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		// Required because startActivity is called on the application, not an activity; without
		// this flag Android refuses to start the activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("callerid", callerid);
		intent.putExtra("phone", phoneNum);
		intent.putExtra("token", token);
		intent.putExtra("appname", appName);
		
		Util.Trace("intent = "+intent);
		Util.Trace("Uri = "+uri);
		// If nothing handles the URI, the resulting ActivityNotFoundException is not caught, since
		// execute only catches JSONException.
		VenusApplication.getInstance().startActivity(intent);
	}
	
}
