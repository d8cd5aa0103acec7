/*
 * Bridges Lua calls to an analytics upload: execute accepts only the "sendData" action and reads
 * four positional arguments, then sendData copies a JSON object into one string map that
 * SendDataTask hands to ClientAgent.sendData off the calling thread. Lua gets "0" back as soon as
 * the arguments parse, without waiting for the upload. Separately, the static m_Handler relays
 * messages whose what equals Imessage_id to the Lua callback named in NordetraObserver_Loading, so
 * that name must be set before such messages are sent.
 */
package com.calnolor.video.luatojavaimplement;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.nordetra.analytics.ClientAgent;
import com.calnolor.video.Util;
import com.calnolor.video.VenusActivity;
import com.calnolor.video.luatojava.LuaManager;
import com.calnolor.video.luatojava.base.LuaContent;
import com.calnolor.video.luatojava.base.LuaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NordetraObserver extends LuaContent
{

	/**
	 * The only action execute handles; any other name gets INVALID_ACTION.
	 */
	private static final String ACTION_SEND_DATA = "sendData";
	private static NordetraObserver instance = null;
	/**
	 * Senders must use this as msg.what for m_Handler to relay the message.
	 */
	public static final int Imessage_id = 0x101;

	/**
	 * Read from VenusActivity.appActivity when the singleton is first built, and passed to
	 * ClientAgent.getInstance on every send.
	 */
	public Context mContext = null;
	public static String NordetraObserver_Loading = null;


	/**
	 * Forwards msg.obj as text to the Lua callback named in NordetraObserver_Loading, but only for
	 * what == Imessage_id and only once that name is set; other messages are just traced.
	 */
	public static Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			 Util.Trace("[NordetraObserver]...msg.what =="+msg.what);
			 if (msg.what == Imessage_id && NordetraObserver_Loading != null){
				 Util.Trace("[NordetraObserver]...NordetraObserver_Loading =="+NordetraObserver_Loading);
				 LuaManager.getInstance().nativeAsyncRet(NordetraObserver_Loading, 
						 new LuaResult(LuaResult.Status.OK,String.valueOf(msg.obj)).getJSONString());
			 }
		}
	};

	/**
	 * Lazy singleton, so the first call decides which activity mContext holds.
	 */
	public static NordetraObserver getInstance()
	{
		if (instance == null)
		{
			instance = new NordetraObserver();
		}
		return instance;
	}

	public NordetraObserver()
	{
		mContext = VenusActivity.appActivity;
	}

	@Override
	public LuaResult execute(String action, JSONArray args,String callbackId)
	{
		LuaResult.Status status = LuaResult.Status.OK;
		String result = "";
		
		Util.Trace("[NordetraObserver]...action ="+action+"...callbackId=="+callbackId);
		try
		{
			if (action.equals(ACTION_SEND_DATA))
			{
				// Arguments are read by index as deviceType, deviceId, type and a JSON object
				// string, for example [1, "abc", 2, "{\"k\":\"v\"}"], which yields "0". A missing
				// index or a value that cannot convert to int throws JSONException and returns
				// JSON_EXCEPTION.
				int i = sendData(args.getInt(0), args.getString(1), args.getInt(2), args.getString(3));
				result +=  String.valueOf(i);
				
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
	
	/**
	 * Returns 0 on every path; the upload's outcome is never reported here.
	 */
	private int sendData(int deviceType,String deviceId, int type,String json)
	{
		int result = 0;
		ClientAgent clientAgent = ClientAgent.getInstance(mContext);
		Util.Trace("[nordetra]...deviceType=" +deviceType+"...deviceId="+deviceId+"...type="+type+"...json="+json);
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		JSONObject js;
		try {
			
			// Text that is not a JSON object throws here, so no task starts and a stack trace is
			// printed instead.
			js = new JSONObject(json);
			Iterator<String> it = js.keys();
			
			try {
				while (it.hasNext()) {
					String key = it.next();
					Util.Trace("the key is==="+key);
					// optString stringifies non-string values, so {"a":1,"b":{"c":2}} becomes
					// a="1" and b="{\"c\":2}".
					String value = js.optString(key);
					Util.Trace("the value is==="+value);
				
					map.put(key, value);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// The list always holds exactly one map, built from the whole JSON object.
			datas.add(map);
		
			SendDataTask task = new SendDataTask(clientAgent, deviceType, deviceId, type, datas);  
			task.execute(); 

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Util.Trace("[nordetra]...sendData result="+result);
		return result;	
		
	}
	
	/**
	 * Carries the send arguments in fields, so execute() needs no parameters. Only doInBackground
	 * does work; the other callbacks just trace.
	 */
	public class SendDataTask extends AsyncTask<Object, Object, String> {  

		private ClientAgent clientAgent;
		private int deviceType;
		private String deviceId;
		private int type;
		private List<Map<String, String>> datas;
		
		public SendDataTask(ClientAgent clientAgent,int deviceType,String deviceId,int type,List<Map<String, String>> datas){
			this.clientAgent = clientAgent;
			this.deviceType = deviceType;
			this.deviceId = deviceId;
			this.type = type;
			this.datas = datas;
		}
		
		
        // 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用  
        @Override  
        protected void onPostExecute(String result) {  
            Util.Trace("dong it");  
        }  
   
        // 方法是在执行后台耗时操作前被调用  
        @Override  
        protected void onPreExecute() {  
            Util.Trace("begin it");  
        }  
   
        @Override  
        protected String doInBackground(Object... params) {  
        	Util.Trace("222the deviceType is=="+deviceType+"==deviceId is=="+deviceId+"==type is=="+type+"==datas=="+datas);
        	// Runs on the background thread; the value ClientAgent returns is ignored and
        	// onPostExecute receives null.
        	clientAgent.sendData(deviceType, deviceId, type, datas);
            return null; 
        }  
    }  
	
}
