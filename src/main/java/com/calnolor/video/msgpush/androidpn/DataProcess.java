/*
 * Turns push payloads into system notifications and answers subscription checks from local XML
 * files. setContentId takes a content id and node id from the first element of a "contents" array.
 * When the config file's button state is "true", it starts a worker thread that posts the ids to a
 * fixed HTTP endpoint and parses name, subname, param and img from the reply. The worker then
 * downloads the image into a cache file named by URL hash and shows the notification. The static
 * HTTP helpers add channel-id and user-agent headers, plus a proxy route when off WLAN.
 */
package com.calnolor.video.msgpush.androidpn;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Xml;

import com.calnolor.video.Util;
import com.calnolor.video.VenusApplication;
import com.calnolor.video.connection.SystemConnectionManager;
import com.calnolor.video.notification.CNotificationCustom;
import com.calnolor.video.widgets.CIOCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class DataProcess {
	private static DataProcess sInstance = null;
	
	/**
	 * The constructor is public, so objects made with new are separate from this shared one and do
	 * not share its contId, nodeId or thread.
	 */
	public static DataProcess getInstance() {
		if (sInstance == null) {
			sInstance = new DataProcess();
		}
		return sInstance;
	}
	
	/**
	 * AnalyNotificationJson fills these fields from the server reply. After the download step, img
	 * holds a local cached path or null.
	 */
	class NotificationInfo {
		public String name;
		public String subname;
		public String param;
		public String img;
	}
	
	/**
	 * Both fields are reset to null on every setContentId call and stay null when the contents
	 * array is empty or parsing fails, which stops the request.
	 */
	public String contId;
	public String nodeId;
	
	WifiManager wifiManager = null;
	Thread threadMonitNotification = null;
	/**
	 * Holds the index of "appAction" in the raw payload, or -1. A value of zero or more selects
	 * the pushContId and pushNodeId keys instead of contId and nodeId.
	 */
	private int judgePTPFlag = -1;
	private int judgeButtonFlag = -1;
	
	public DataProcess() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) VenusApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
		}
	}
	
	/**
	 * The payload is wrapped as the value of a Results key before parsing. For example,
	 * {"contents":[{"contId":"5","nodeId":"9"}]} with the button state "true" gives the query
	 * contentId=5&nodeId=9. optString turns missing keys into empty strings, not null, so the
	 * request starts whenever the array has an element.
	 */
	public boolean setContentId(String jsonString) {
		boolean result;
		contId = null;
		nodeId = null;
		try {
			result = true;
			// This is a plain substring search over the raw text, so "appAction" anywhere in the
			// payload, even inside a value, switches the key names.
			judgePTPFlag = jsonString.indexOf("appAction");
			String wrappedJson = "{\"Results\":" + jsonString + "}\n";
			
			JSONObject jsonObject = new JSONObject(wrappedJson);
			JSONArray notificationArray = jsonObject.getJSONObject("Results").getJSONArray("contents");
			
			if(notificationArray.length() > 0){
				JSONObject objnotification = (JSONObject) notificationArray.get(0);
				if (judgePTPFlag < 0) {
				    contId = objnotification.optString("contId");
				    nodeId = objnotification.optString("nodeId");
				}
				else {
					contId = objnotification.optString("pushContId");
					nodeId = objnotification.optString("pushNodeId");				
				}
				Util.Trace("setContentId I get contId:" + contId + ",nodeId:" + nodeId + ",judgePTPFlag:" + judgePTPFlag);
			}
		} catch (JSONException ex) {
			Util.Trace("setContentId jsonString exception: " + ex.getMessage());
			result = false;
		}
			
		// getButtonState falls back to "true", so a missing or unreadable config file leaves
		// requests enabled.
		if(getButtonState().equals("true")){
			judgeButtonFlag = 1;
		} else {
			judgeButtonFlag = -1;
		}
		
		if (contId != null && nodeId != null && judgeButtonFlag == 1) {
			String tempUrl = "contentId=" + contId + "&nodeId=" + nodeId;
			Util.Trace("setContentId the tempUrl: " + tempUrl);
			StartNotificationNetRequestThread(tempUrl);
		} 
		return result;	
	}
	
	
	/**
	 * Each call starts a new thread and keeps only the newest one in threadMonitNotification; the
	 * caller never waits for the fetch.
	 */
	public void StartNotificationNetRequestThread(final String param) {
		Runnable getNetDataTask = new Runnable() {
			// Each runnable has its own NotificationInfo, so threads started at the same time do
			// not share parsed fields.
			NotificationInfo itemInfo = new NotificationInfo();

			boolean getNotificationContent(String dataURL, boolean bIsWlan, boolean bProxy) {
				Util.Trace("StartNotificationNetRequestThread requst URL = " + dataURL + ", bIsWlan = " + bIsWlan +
						", bProxy = " + bProxy);
				String content = GetNetData(dataURL, bIsWlan, bProxy);
				return AnalyNotificationJson(content, itemInfo);
			}
			
			public void run() {
				boolean bProxy = false;
				boolean bIsWlan = true;
				boolean bRequestResult = false;
				// param is added to the query string as given, and objType is sent empty.
				String strWlanUrl = "http://i22.video.example/iworld//publish/resource/isj2/widget/msgData.jsp?" + param + "&objType=";
				// 选择连接方式是否走代理
				if (wifiManager.isWifiEnabled()) {
					bIsWlan = true;
				} else if (SystemConnectionManager.APN_TYPE_NET == SystemConnectionManager.getInstance().GetCurrentAPNType()) {
					bIsWlan = true;
				} else {
					bIsWlan = false;
				}
				
				// The test runs over the whole URL, including the ids in param. Because "c22"
				// contains "c2", the check is decided by "c2" alone. The flag only matters when
				// bIsWlan is false.
				if (strWlanUrl != null && (strWlanUrl.indexOf("c22") != -1 || strWlanUrl.indexOf("c2") != -1)) {
					bProxy = true;
				} 
				
				if (getNotificationContent(strWlanUrl, bIsWlan, bProxy)) {
					bRequestResult = true;
				}
				
				// img is non-null only after a successful parse, so a download is attempted only
				// then. The result replaces img with the cached path, or with null.
				if (itemInfo.img != null) {
					itemInfo.img = GetNetFile(itemInfo.img, bIsWlan);
				}
				
				if (bRequestResult) {
					Util.Trace("Here I push the Message");
					// prepare() gives this worker thread a Looper, which handler-based code
					// reached from showNotification may need. Each request runs on a fresh thread,
					// so prepare() is never called twice on the same thread.
					Looper.prepare();
					showNotification(itemInfo);
					// Quit first, so that loop() returns and the worker ends.
					Looper.myLooper().quit();
					Looper.loop();
				}
			}
		};
		
		threadMonitNotification = new Thread(null, getNetDataTask, "getNetDataTask");
	    threadMonitNotification.start();	
	}
	
	
	
	/**
	 * Filled once from Util.getUserAgent on the first SetHttpClientParam call and reused by every
	 * later request.
	 */
	static String strUserAgent = null;	
	/**
	 * If channelid.ini is missing, UnzipVenus runs before the file is read. The value is cut to at
	 * most 30 characters, so a 40-character value keeps its first 30. A shorter result, or the
	 * null readFile may return, passes through unchanged.
	 */
	public static String getChannelID() {
		String strChannelID = null;
		String channelFile = VenusApplication.appAbsPath + "channelid.ini";

		File fileHandle = new File(channelFile);

		if (!fileHandle.exists()) {

			VenusApplication.getInstance().UnzipVenus();
		}

		String tmp = CIOCommon.readFile(VenusApplication.appAbsPath, "channelid.ini");
		Util.Trace("channelid is:" + tmp);
		if (null != tmp && tmp.length() > 30) {
			strChannelID = tmp.substring(0, 30);
		} else {
			strChannelID = tmp;
		}
		return strChannelID;
	}	
	/**
	 * Adds the channel-id and User-Agent headers to every request. Off WLAN, a proxy is set on the
	 * client only when bIsNeedProxy is true; on WLAN, a bearer-type header is sent and no proxy is
	 * set.
	 */
	public static void SetHttpClientParam(HttpClient client, HttpPost request,
				boolean bIsWlan, boolean bIsNeedProxy) {
		String channelID = getChannelID();
		if (null != channelID)
			channelID = channelID.trim();
		Util.Trace("SetHttpClientParam entry");
		Util.Trace("SetHttpClientParam bIsWlan = " + bIsWlan + ", bIsNeedProxy = " + bIsNeedProxy);
		// Header 参数
		if (null != channelID)
			request.addHeader("X_UP_CLIENT_CHANNEL_ID", channelID);
		if (null == strUserAgent) {
			strUserAgent = Util.getUserAgent();
		}
		request.addHeader("User-Agent", strUserAgent);

		// 如果设备没有使用wifi，就要配置代理
		if (!bIsWlan) {

			if (bIsNeedProxy) {
				// The proxy host comes from the system property cmwap.proxy.host, with a fixed
				// fallback address, and the port is always 80.
				String PROXY_HOST = System.getProperty("cmwap.proxy.host", "10.0.0.172");
				int PROXY_PORT = 80;
				HttpHost proxy = new HttpHost(PROXY_HOST, PROXY_PORT);
				// connect through Proxy
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
			}
		} else {
			request.addHeader("X-UP-BEAR-TYPE", "WLAN");
		}
	}
		
	/**
	 * Sends a POST that carries the query in the URL and returns the UTF-8 body only on HTTP 200.
	 * Any other status or an I/O error returns an empty string, which makes AnalyNotificationJson
	 * fail and suppresses the notification.
	 */
	public static String GetNetData(final String url, boolean bIsWlan, boolean bIsNeedProxy) {
				String content = "";
				HttpPost request = new HttpPost(url);
				HttpClient client = new DefaultHttpClient();
				SetHttpClientParam(client, request, bIsWlan, bIsNeedProxy);
				Util.Trace("GetNetData entry");
				HttpResponse httpResponse;
				
				try {
					httpResponse = client.execute(request);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						content = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						Util.Trace("GetNetData content = " + content);
					} else {
						Util.Trace("GetNetData error:" + httpResponse.getStatusLine().getStatusCode());
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return content;
	}
	
	
	/**
	 * The cache name is the URL's hashCode with the sign bit cleared, so it is never negative; a
	 * hash of -5 becomes 2147483643.png. openFileOutput writes to the app's private files
	 * directory, while the returned path is built from appAbsPath plus "files/", so these two must
	 * point to the same place.
	 */
	public static String GetNetFile(final String url, boolean bIsWlan) {
		Util.Trace("GetNetFile entry");
		//路径
		String filePath = VenusApplication.appAbsPath + "files/";
		//文件名称
		String fileName = (url.hashCode()& 0x7FFFFFFF) +".png";
		//对应一个文件 	
		String cachedFile = filePath + fileName;		
		//res存在，则直接返回
		if (new File(cachedFile).exists()){
			return cachedFile;
		}				
		//验证是否时网络路径
		if (url.indexOf("http") == -1){
			return null;
		}
		HttpPost request = new HttpPost(url);
		HttpClient client = new DefaultHttpClient();
		SetHttpClientParam(client, request, bIsWlan, true);
		HttpResponse httpResponse;
		InputStream istream = null;
		OutputStream ostream = null;
		try {
			httpResponse = client.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			    istream = httpResponse.getEntity().getContent();
			    ostream = VenusApplication.getInstance().openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			    byte[] bytes = new byte[4096];
			    int len = -1;
			    while((len = istream.read(bytes, 0, 4096)) != -1){
			    	ostream.write(bytes, 0, len);
			    }
			    ostream.flush();
			    ostream.close();
	            istream.close();
		        Util.Trace("GetNetFile remote file is:" + url);
		        return cachedFile;
			} else {
			    Util.Trace("GetNetFile error:" + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
		    Util.closeQuietly(ostream);
		    new File(cachedFile).delete();
		    e.printStackTrace();
		} finally {
		    Util.closeQuietly(istream);
		}
		return null;
	}
	

	/**
	 * Shows the pushTitle and pushContent of the first contents element, using the same fixed id
	 * and package string as showNotification. An empty array or a missing key throws
	 * JSONException, so the method returns false and shows nothing.
	 */
	public boolean notificationPush(String jsonString) {
		boolean result = true;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("contents");
			JSONObject jsonObject2 = jsonArray.getJSONObject(0);
			String title = jsonObject2.getString("pushTitle");
			String content = jsonObject2.getString("pushContent");
			CNotificationCustom.getInstance().ShowNotificationStandardText(7850, title,
					content, "", "", 1, 1, 0, content, "com.calnolor.mobileaudio.pullnews");
		} catch (JSONException ex) {
			Util.Trace("notification json exception: " + ex.getMessage());
			result = false;
		}
		return result;
	}
	
	/**
	 * After wrapping, Results is read back with optString and parsed again, so the reply must
	 * itself be a JSON object. An empty reply or an array throws, which gives false. Missing
	 * fields become empty strings.
	 */
	public boolean AnalyNotificationJson(String strJsonContent, NotificationInfo itemInfo) {
		Util.Trace("AnalyNotificationJson entry");
		try {
			String wrappedJson = "{\"Results\":" + strJsonContent + "}\n";
			JSONObject jsonObject = new JSONObject(wrappedJson);
			String tempContents = jsonObject.optString("Results");
			JSONObject jsonObjectTmp = new JSONObject(tempContents);
			itemInfo.name = jsonObjectTmp.optString("name");
			itemInfo.subname = jsonObjectTmp.optString("subname");
			itemInfo.param = jsonObjectTmp.optString("param");
			itemInfo.img = jsonObjectTmp.optString("img");
			return true;
			} catch (JSONException ex) {
			Util.Trace("notification json exception: " + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * The subname is passed both as the body text and in the later text slot.
	 */
	void showNotification(NotificationInfo itemInfo) {
		Util.Trace("showNotification");
		Util.Trace("the push notificationInfo : name = " + itemInfo.name + ", subname = " + itemInfo.subname + ", " +
					"itemInfo.param = " + itemInfo.param + ", itemInfo.img = " +itemInfo.img);
		
		CNotificationCustom.getInstance().ShowNotificationStandardText(
				7850, 
				itemInfo.name, 
				itemInfo.subname, 
				itemInfo.param, 
				itemInfo.img, 
				1, 
				1, 
				0, 
				itemInfo.subname, 
				"com.calnolor.mobileaudio.pullnews");
	}
	
    /**
     * Returns the first attribute value of the first item element in
     * module/NotificationServiceCfg.xml. If the file is missing, has no item, or that item has no
     * attributes, any exception is caught and "true" is returned.
     */
    private String getButtonState()
    {
    	String fileName ;
    	XmlPullParser parser;
    	String result = "true";
    	FileInputStream is = null;
    	
		try {
			
			fileName = VenusApplication.appAbsPath+"module/NotificationServiceCfg.xml";
			
			is = new FileInputStream(fileName);
			parser = Xml.newPullParser();
			parser.setInput(is,"UTF-8");
				
			String tag;
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tag = parser.getName();
				switch (eventType) {

					case XmlPullParser.START_TAG:
						
						if (tag.equalsIgnoreCase("item"))
						{
							String state = parser.getAttributeValue(0);
							Util.Trace("getButtonState state="+state);
							return state;
						}
					break;
	
					default:
						break;
				}
				
					
				eventType = parser.next();
				}
    	
			} catch (Exception e) {
				Util.Trace("getButtonState exception: " + e.getMessage());
				e.printStackTrace();
			} finally {
				Util.closeQuietly(is);
			}
			
			Util.Trace("getButtonState result = "+result);
    	
		return result;
    }   
	
    /**
     * Scans the file at pathName for an item whose first attribute equals Id, and returns true at
     * the first match. The second attribute is read only for the trace, but an item with fewer
     * than two attributes throws. That ends the scan with false, even if a later item would have
     * matched.
     */
    public boolean isSubscribe(String Id,String pathName)
    {
    	XmlPullParser parser;
    	FileInputStream is = null;
    	
		try {
			
			is = new FileInputStream(pathName);
			parser = Xml.newPullParser();
			parser.setInput(is,"UTF-8");
				
			String tag;
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tag = parser.getName();
				switch (eventType) {

					case XmlPullParser.START_TAG:
						
						if (tag.equalsIgnoreCase("item"))
						{
							String name = parser.getAttributeValue(0);
							String value = parser.getAttributeValue(1);
							Util.Trace("isSubscribe name="+name+", value = "+value);
							if(name.equals(Id))
							{
								return true;
							}
						}
					break;
	
					default:
						break;
				}
				
					
				eventType = parser.next();
				}
    	
			} catch (Exception e) {
				Util.Trace("isSubscribe exception: " + e.getMessage());
				e.printStackTrace();
			} finally {
				Util.closeQuietly(is);
			}
		
		return false;
    }    
	
}
