/*
 * Dispatches push actions that arrive from Lua by name to a ServiceManager built on the app
 * activity, and wraps each outcome in a LuaResult. The two query actions answer with the strings
 * "true" or "false". The login, start, stop and setGapTime actions forward to the ServiceManager
 * and return OK with an empty string. Each constructor call overwrites the static instance, so
 * getInstance returns the most recently built object. The static pushProcessIsStart flag records
 * whether start or stop ran last.
 */
package com.calnolor.video.msgpush;

import com.calnolor.video.Util;
import com.calnolor.video.VenusActivity;
import com.calnolor.video.luatojava.base.LuaContent;
import com.calnolor.video.luatojava.base.LuaResult;
import com.calnolor.video.msgpush.androidpn.DataProcess;
import com.calnolor.video.msgpush.androidpn.ServiceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class Msgpush extends LuaContent{
	private static final String ACTION_LOGIN = "login";
	private static final String ACTION_START = "start";
	private static final String ACTION_STOP = "stop";

	private static final String ACTION_SETGAPTIME = "setGapTime";
	private static final String ACTION_ISXMPPSERVICERUN = "isXmppServiceRun";
	private static final String ACTION_ISSUBSCRIBE = "isSubscribe";
	private static Msgpush instance = null;

	// 全局变量:apk进程能够获取到的信息，推送进程是否启动的标识：1:启动,lua接口调用后为1
	public static int pushProcessIsStart = 0;

	public ServiceManager serviceManager = null;

	public int pushType = 0;
	
	/**
	 * VenusActivity.appActivity is read at construction time, so the ServiceManager is bound to
	 * whatever activity is set at that moment.
	 */
	public Msgpush(){
		instance = this;
		serviceManager = new ServiceManager(VenusActivity.appActivity);
	}

	/**
	 * A new object is created here only if no constructor has run yet; otherwise the last
	 * constructed object is returned.
	 */
	public static Msgpush getInstance(){
		if(instance == null){
			instance = new Msgpush();
		}
		return instance;
	}

	void startServer(){
		serviceManager.startService(this);
	}
	
	public void setGapTime(int nSecond){
		serviceManager.setGapTime(nSecond);
	}

	/**
	 * A JSONException from reading args, such as a missing index for login or isSubscribe, becomes
	 * JSON_EXCEPTION. An unknown action returns INVALID_ACTION at once, without building a result.
	 */
	public LuaResult execute(String action, JSONArray args,String callbackId)
	{
		String result = "";
		LuaResult pluginResult = null;
		LuaResult.Status status = LuaResult.Status.OK;
		Util.Trace("action = " +action +", args = " +args.toString());
		
		try {
			if (action.equals(ACTION_ISXMPPSERVICERUN))
			{
				boolean isRun = isXmppServiceRun();
				Util.Trace("Notification_xmpp Msgpush isRun= "+isRun);
				if(isRun)
				{
					Util.Trace("Notification_xmpp Msgpush service is running");
					result = "true";
				}
				else
				{
					Util.Trace("Notification_xmpp Msgpush service is not running");
					result = "false";
				}
			}
			else if (action.equals(ACTION_ISSUBSCRIBE))
			{
				// args[0] is the id compared with each item's first attribute, and args[1] is the
				// path of the XML file that DataProcess scans.
				boolean isSub = DataProcess.getInstance().isSubscribe(args.getString(0),args.getString(1));
				Util.Trace("Notification_xmpp weifangtan isSub= "+isSub);
				if(isSub)
				{
					Util.Trace("Notification_xmpp weifangtan is sub");
					result = "true";
				}
				else
				{
					Util.Trace("Notification_xmpp weifangtan is not sub");
					result = "false";
				}
			}
			else
			{
				if (action.equals(ACTION_LOGIN)) {
					login(args.getString(0), args.getString(1));
				} else if (action.equals(ACTION_START)) {
					start();
				} else if (action.equals(ACTION_STOP)) {
					stop();
				} else if (action.equals(ACTION_SETGAPTIME)){
					// The value is passed on as a number of seconds, as the parameter name nSecond
					// of setGapTime shows.
					setGapTime(args.getInt(0));
				}
				else {
					return new LuaResult(LuaResult.Status.INVALID_ACTION);
				}
			}
			// Both the query branches and the command branches reach this line; the commands leave
			// result as the empty string.
			pluginResult = new LuaResult(status, result);
		} catch (JSONException e) {
			
			pluginResult = new LuaResult(LuaResult.Status.JSON_EXCEPTION);
		}
		return pluginResult; 
	}
	
    /**
     * 判断服务是否运行
     * @return 是否运行
     */
    private boolean isXmppServiceRun() {
    	// The check matches the fully qualified class name of the push service, so this string
    	// must change if that class is moved or renamed.
    	String className = "com.calnolor.video.msgpush.androidpn.NotificationService";
        return ServiceManager.isServiceRunning(VenusActivity.appActivity, className);
    }

	private void login(String username, String userpassword) {

		serviceManager.setUserID(username, userpassword);
	}
	
	private void start() {
		startServer();
		// The flag is set only after startServer returns, so an exception from startService leaves
		// it at its previous value.
		pushProcessIsStart = 1;
	}
	
	private void stop() {
		serviceManager.stopService();
		pushProcessIsStart = 0;
	}

}
