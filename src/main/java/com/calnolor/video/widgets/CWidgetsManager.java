/*
 * Decides when home-screen widget data should be fetched from the network, and fetches it.
 * update() runs only while the 2x4 widget provider reports widgets. It asks for a fetch when the
 * refresh interval and hour window allow it, or when the provider is waiting for data. The fetch
 * request goes out as a broadcast, guarded by bGetWidgetsNetData. StartWidgetNetRequestThread runs
 * the fetch on a background thread, which saves the reply and its images, refreshes the provider
 * on success and clears the guard. The last request time is kept both in lastGetNetDateTime and in
 * a file under the app path.
 */
package com.calnolor.video.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.cmcc.migufm.R;
import com.calnolor.video.Util;
import com.calnolor.video.VenusApplication;
import com.calnolor.video.msgpush.androidpn.DataProcess;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CWidgetsManager {
	WifiManager wifiManager = null;
	boolean bNetRetry = false;
	int nNetTrycount = 0;
	boolean bGetWidgetsNetData = false;
    CConfigManager configManager = null;
    List<CMsgElement> itemList = null;
    int nTryCount = 0;
    /**
     * Counts request broadcasts sent since the last successful refresh; freshWidgetData resets it
     * to zero.
     */
    int getTryCount(){
    	return nTryCount;
    }
    public void init(CConfigManager configMgr, WifiManager mgr)
	{
    	wifiManager = mgr;
    	configManager = configMgr;
    	itemList = new ArrayList<CMsgElement>();
	}
    public void getNetData(){
    	//in request update
    	if(bGetWidgetsNetData == false)
    	{
    		// The flag is set before broadcasting so that further update() calls send nothing
    		// while a request is pending; it is cleared only at the end of the worker thread's
    		// run.
    		bGetWidgetsNetData = true;
    		nTryCount++;
    		Intent it = new Intent("com.calnolor.mobileaudio.widgetNetRequest");
    		VenusApplication.getInstance().sendBroadcast(it);   		
    	}
    }
    public void update(Intent intent, Context context) {
      if(CWidgetsProvider2x4.GetInstance().isWidgetsExist(context))
      {
	      // Both checks may pass in one call, but the second getNetData() returns at once because
	      // the flag is already set.
	      if(true == checkWidgetTime())
	      {
	    	  Util.Trace("widget trigger by time out");
	    	  getNetData();
	      }

	      if(CWidgetsProvider2x4.GetInstance().IsWaitData(context))
	      {
	    	  Util.Trace("trigger by wait data");
	    	  getNetData();
	      }
	      CWidgetsProvider2x4.GetInstance().update(intent, context);
      }
    }
    public void freshWidgetData() {
		nTryCount = 0;
		CWidgetsProvider2x4.GetInstance().freshWidgetData();
		updateNetTime();
	}
  	public static String GetFilePath()
  	{
  		return VenusApplication.appAbsPath;
  	}
  	
    void StartWidgetNetRequestThread()
    {
        Runnable getNetDataTask = new Runnable()
        {
 			 @Override
			public void run()
			{
				String strWlanUrl = configManager.getWidgetsWlanURL();
				String strCmwapUrl = configManager.getWidgetCmwapURL();
				String netType = VenusApplication.getInstance().getResources().getString(R.string.netType);
				if(strWlanUrl == null || strWlanUrl.length() == 0)
				{
					strWlanUrl = CConfigManager.getDefaultWidgetsURL(netType,true);
				}
				if(strCmwapUrl == null || strCmwapUrl.length()==0)
				{
					strCmwapUrl = CConfigManager.getDefaultWidgetsURL(netType,false);
				}
				
				// 尝试优先wifi
				boolean bRequestResult = false;
				boolean bTryWifi = false;
				boolean bTryWap = false;
				// Each of the two passes uses a different URL: the WLAN one first when Wi-Fi is
				// enabled, otherwise the WAP one first, then the other, so dataURL is never null.
				for (int i = 0; i < 2; i++)
				{

					boolean bIsWlan = true;
					String dataURL = null;
					if( CWidgetsManager.this.wifiManager.isWifiEnabled() == true && !bTryWifi ) {
						dataURL = strWlanUrl;
						bTryWifi = true;
						bIsWlan = true;
					} else if ( !bTryWap ) {
						dataURL = strCmwapUrl;
						bTryWap = true;
						bIsWlan = false;
					}
					else if( !bTryWifi )
					{
						dataURL = strWlanUrl;
						bTryWifi = true;
						bIsWlan = true;						
					}
					boolean bProxy = false;
					// A proxy is requested whenever the URL contains "c2".
					if( dataURL.indexOf("c22") != -1 || dataURL.indexOf("c2") != -1 ) {
						bProxy = true;
					}
					if(getWidgetsContent(dataURL, bIsWlan, bProxy) )
					{
						bRequestResult = true;
						break;
					}
				}
				if(bRequestResult)
				{
					freshWidgetData();
				}
				// This runs whether or not a fetch succeeded, so a failed attempt can be retried
				// on the next trigger.
				bGetWidgetsNetData = false;
			}
			
			boolean getWidgetsContent(String dataURL, boolean bIsWlan, boolean bProxy){
				Util.Trace("VenusWidget requst data:"+dataURL);
				String content = DataProcess.GetNetData(dataURL, bIsWlan, bProxy);
				CJsonAnalysis json = new CJsonAnalysis();
				boolean result = false;
				if (json.AnalyWidgetsJson(content))
				{
					Util.Trace("VenusWidget requst data" + json.getMsgList().size());
					Util.Trace("VenusWidget save to file");
					// The raw JSON is stored only after it parses, and then each message's image
					// is downloaded over the same network type.
					CIOCommon.writeFile(GetFilePath(), "widgetsData.txt", content);
					for(int i = 0;i<json.getMsgList().size();i++)
					{
						DataProcess.GetNetFile(json.getMsgList().get(i).getMsgImage(),bIsWlan);
					}
					bNetRetry = false;
					nNetTrycount = 0;
					result = true;
				}
				else
				{
					bNetRetry = true;
				}
				
				return result;
			}
        };
            
        Thread threadMonit = new Thread(null, getNetDataTask, "getNetDataTask");
        threadMonit.start();
    	
    }
	private Date lastGetNetDateTime = null;
    void updateNetTime(){
    	Date curDateTime = new Date(System.currentTimeMillis());
    	// The time is stored as epoch milliseconds in decimal; lastGetNetDateTime is not changed
    	// here.
    	CIOCommon.writeFile(VenusApplication.appAbsPath, 
    			"widgetslastRequestTime.txt", String.format("%d", curDateTime.getTime()));
    }
	boolean checkWidgetTime() {
		boolean bGetData = false;
		// While the screen is off, no refresh is timed.
		if(CWidgetsService.getInstance().bIsScreenOn == false)
		{
			bGetData = false;
		}else
		if(lastGetNetDateTime == null)
		{
			String strLastRequestTime = CIOCommon.readFile(VenusApplication.appAbsPath, "widgetslastRequestTime.txt");
			// If no time has been stored yet, the current time is written and a fetch is requested
			// at once; a stored time is only loaded, and that call returns false.
			if(strLastRequestTime.length() == 0)
			{
				//set last time
				strLastRequestTime = String.format("%d", System.currentTimeMillis());
		    	CIOCommon.writeFile(VenusApplication.appAbsPath, 
		    			"widgetslastRequestTime.txt", strLastRequestTime);
		    	lastGetNetDateTime = new Date(Long.parseLong(strLastRequestTime));
		    	bGetData = true;
			}
			else
			{
				lastGetNetDateTime = new Date(Long.parseLong(strLastRequestTime));
				bGetData = false;
			}
		}else
		{
			Date curDateTime = new Date(System.currentTimeMillis());
			// If the clock moved backwards, the baseline resets to now, so the elapsed time
			// becomes zero rather than negative.
			if(curDateTime.getTime() < lastGetNetDateTime.getTime())
			{
				//系统时间被调整，设置一个合理的时间
				lastGetNetDateTime = curDateTime;
			}
			//判断请求流程
			long lMinSecond = curDateTime.getTime() - lastGetNetDateTime.getTime();
			// The elapsed milliseconds must exceed the configured interval, and the local hour
			// must lie in [start, end); with start 7 and end 23, 22:59 passes but 23:00 does not.
			if(lMinSecond > configManager.getWidgetRequestTime())
			{
				//判断时段
				if(curDateTime.getHours() >= configManager.getWidgetStartTime()
						&&
						curDateTime.getHours() < configManager.getWidgetEndTime()
						)
				{
					lastGetNetDateTime = curDateTime;
			    	updateNetTime();
			    	bGetData = true;
				}
			}
		}
		return bGetData;
	}	
}
