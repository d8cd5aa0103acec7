/*
 * Drives a 2x4 home-screen widget that shows three items at a time from a list parsed out of a
 * cached JSON file, or a wait view when no items are loaded. update() is the entry point. For
 * click actions it calls a handler on the shared GetInstance() object. For any other intent it
 * loads data if needed and redraws every placed instance. The data view pages through the list
 * with nShowIndex. The wait view uses bNetfail and netfailTime to decide when IsWaitData reports
 * that new data is needed. Clicks on items, search or wait text write a value to widgetsnotify.txt
 * and post a message to the application handler.
 */
package com.calnolor.video.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.widget.RemoteViews;

import com.cmcc.migufm.R;
import com.calnolor.video.Util;
import com.calnolor.video.VenusApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CWidgetsProvider2x4 extends AppWidgetProvider
{
	/**
	 * Values readWidgetXML returns for a config entry of type "right" or "down"; 0 means no match,
	 * and getDataView then falls back to the default layout.
	 */
	public static final int WIDGET_RIGHT = 1;   					
	public static final int WIDGET_DOWN = 2;

	/**
	 * Created on the first GetInstance call and kept for the life of the process; click handlers
	 * and layout builders store their state here.
	 */
	private static CWidgetsProvider2x4 m_handle = null; 
	/**
	 * Replaced as a whole by freshWidgetData when a parse yields items; nothing in this class
	 * empties it again.
	 */
	private List<CMsgElement> m_msgList = new ArrayList<CMsgElement>();
	
	/**
	 * Holds the most recently built RemoteViews; getWaitView and getDataView write it on the
	 * shared instance and return it.
	 */
	RemoteViews dataView = null;
	
	/**
	 * Index of the next item to show once the list has more than 3 items; getNextShowData advances
	 * it, ClickBeforeBtn moves it back, and a fresh load resets it to 0.
	 */
	private int nShowIndex = 0;
	/**
	 * Set by IsWaitData when the cache file has content but yields no items, and by
	 * setWaitViewActionLink from the retry count; cleared in onDisabled.
	 */
	boolean bNetfail = false;	
	/**
	 * Start of the current 5-minute back-off window that IsWaitData measures while bNetfail is
	 * set.
	 */
	private Date netfailTime = null;
	
	/**
	 * Lazy creation without locking, so the shared instance is built by whichever caller gets here
	 * first.
	 */
	public static CWidgetsProvider2x4 GetInstance()
	{
		if(m_handle == null)
		{
			m_handle = new CWidgetsProvider2x4();	
		}
		
		return m_handle;
	}

	public boolean isDataEmpty(){
		if(m_msgList.size() == 0){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns true only when new data should be requested. In failure mode with an empty list,
	 * this happens once per 5-minute window. Otherwise, a widget must be placed, the list must
	 * still be empty after a reload, and the cache file must be missing or empty. Example: the
	 * window opens at t=0; a call at 4 min returns false, and a call at 5 min 1 ms returns true
	 * and restarts the window.
	 */
	public boolean IsWaitData(Context context)
	{
		if(bNetfail)
		{
			if(m_msgList.size() == 0){
				// The first call in failure mode only opens the window, so its difference is 0 and
				// it returns false.
				if(netfailTime==null){
					netfailTime = new Date(System.currentTimeMillis());
				}
				Date curDateTime = new Date(System.currentTimeMillis());
				//5 minute;
				if((curDateTime.getTime() - netfailTime.getTime())> 5*60*1000){
					netfailTime = curDateTime;
					return true;
				}else{
					return false;
				}
			}
			return false;
		}
		
		// With no instance on the home screen there is nothing to fill, so no data is asked for.
		if(!isWidgetsExist(context)){
			return false;
		}
		
		if(m_msgList.size() == 0){
			freshWidgetData();
		}
		
		if(m_msgList.size() == 0){
			// The file is read again to tell a missing or empty file, which means fetch, from one
			// whose content parsed to nothing.
			String strFileContent = CIOCommon.getFileContent(CWidgetsManager.GetFilePath(), "widgetsData.txt");
			
			if(strFileContent == null || strFileContent.length() == 0){
				return true;
			}else{
				// Content exists but gave no items, so later calls go through the timed branch
				// above instead of reporting a fetch right away.
				bNetfail = true;
				return false;
			}
		}
		return false;
	}
	
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		Util.Trace("CWidgetsProvider2x4 onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
    	Util.Trace("CWidgetsProvider2x4 onDisabled");
    	// Clears the failure state once the last instance is removed. The system calls this on a
    	// receiver of its own, so the state is cleared on the shared instance.
    	GetInstance().bNetfail = false;
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
    	Util.Trace("CWidgetsProvider2x4 onEnabled");
    	Intent intent = new Intent(context, CWidgetsService.class);
		context.startService(intent);

        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// A null intent returns before the base class dispatch.
    	if(intent == null){
    		return;
    	}
    	Util.Trace("CWidgetsProvider2x4 onReceive");
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
        int[] appWidgetIds) {
    	
    	Util.Trace("onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
	/**
	 * Does nothing when the intent is null or no instance is placed. The action strings below are
	 * the ones setActionLink and setWaitViewActionLink attach to the views. Each click action runs
	 * its handler on the shared instance and returns without redrawing here. Any other intent,
	 * including one with no action, falls through to a redraw.
	 */
	public void update(Intent intent,Context context)
	{
		if(intent == null){
			return;
		}
		
		//check widgets exist at first;
		if(!isWidgetsExist(context)){
			return;
		}

		if(intent.getAction() != null)
		{
			if(intent.getAction().equals("com.calnolor.mobileaudio.clickWaitViewText"))
			{
				GetInstance().ClickWaitViewText(context);
				return;
			}
			else if(intent.getAction().equals("com.calnolor.mobileaudio.clickSearchBtn"))
			{
				GetInstance().ClickSearchBtn(context);
				return ;
			}
			else if(intent.getAction().equals("com.calnolor.mobileaudio.itemup24"))
			{
				GetInstance().ClickBeforeBtn(context);
				return;
			}
			else if(intent.getAction().equals("com.calnolor.mobileaudio.itemdown24"))
			{
				GetInstance().ClickNextBtn(context);
				return;
			}
			else if(intent.getAction().equals("com.calnolor.mobileaudio.imageItem1"))
			{
				GetInstance().ClickDataViewItem1(context);
				return;
			}
			else if(intent.getAction().equals("com.calnolor.mobileaudio.imageItem2"))
			{
				GetInstance().ClickDataViewItem2(context);
				return;
			}
			else if(intent.getAction().equals("com.calnolor.mobileaudio.imageItem3"))
			{
				GetInstance().ClickDataViewItem3(context);
				return;
			}
		}

		
		// The data view is shown when the list already has items or freshWidgetData just loaded
		// some; otherwise the wait view is shown.
		boolean bShowDataView = true;
		// when try freshData, result is null,then we show wait view;
		if(m_msgList.size() == 0)
		{
			if(false == freshWidgetData())
			{
				bShowDataView = false;
			}
			else
			{
				bShowDataView = true;
			}
		}
		
		updateDataView(intent, bShowDataView, context);
	}
	
	/**
	 * Reads widgetsData.txt from the widget manager's path and parses it with CJsonAnalysis.
	 * Returns false on a parse failure or zero items, and the old list is kept in both cases. On
	 * success it swaps in the new list and restarts paging at index 0.
	 */
	public boolean freshWidgetData()
	{
		String strFileContent = CIOCommon.getFileContent(CWidgetsManager.GetFilePath(), "widgetsData.txt");
		CJsonAnalysis json = new CJsonAnalysis();
		if(true == json.AnalyWidgetsJson(strFileContent))
		{
			Util.Trace("VenusWidget ReadFile success");
			if(json.getMsgList().size() == 0)
			{
				return false;
			}
			else {
				m_msgList = json.getMsgList();			
				nShowIndex = 0;
				return true;
			}
			
		}
		return false;
	}
	
	/**
	 * Builds either the three-slot data view or the wait view. It pushes the result through a
	 * ComponentName, which makes AppWidgetManager replace the views of every placed instance of
	 * this provider at once.
	 */
	public void updateDataView(Intent intent,boolean bShowDataView,Context context)
	{
		RemoteViews updateViews = null;
		if(true == bShowDataView)
		{
			//Show service dataView;
			updateViews = getDataView(context);
			CMsgElement firstContent = new CMsgElement();
			CMsgElement secondContent = new CMsgElement();
			CMsgElement thirdContent = new CMsgElement();
			getNextShowData(firstContent,secondContent,thirdContent);
			
			setActionLink(updateViews, firstContent,secondContent,thirdContent, context);
		}
		else
		{
		   //Show wait view
			updateViews = getWaitView(context);
		}
	    
		ComponentName thisWidget = new ComponentName(context, CWidgetsProvider2x4.class); 
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    manager.updateAppWidget(thisWidget, updateViews);
	}
	
	/**
	 * Expects a non-empty list. update only asks for the data view when the list has items or
	 * freshWidgetData just loaded some. With 1 to 3 items the slots are fixed and nShowIndex is
	 * not touched, and unused slots keep their freshly built elements.
	 */
	public void getNextShowData(CMsgElement firstContent ,CMsgElement secondContent, CMsgElement thirdContent)
	{
		//only 1 data;
		if(m_msgList.size() == 1)
		{
			firstContent.SetElement(m_msgList.get(0).getMsgName(),m_msgList.get(0).getMsgContent(),m_msgList.get(0).getMsgImage());
		}
		//only 2 data
		else if( m_msgList.size() == 2)
		{
			firstContent.SetElement(m_msgList.get(0).getMsgName(),m_msgList.get(0).getMsgContent(),m_msgList.get(0).getMsgImage());
			secondContent.SetElement(m_msgList.get(1).getMsgName(),m_msgList.get(1).getMsgContent(),m_msgList.get(1).getMsgImage());
		}
		//only 3 datas
		else if(m_msgList.size() == 3)
		{
			firstContent.SetElement(m_msgList.get(0).getMsgName(),m_msgList.get(0).getMsgContent(),m_msgList.get(0).getMsgImage());
			secondContent.SetElement(m_msgList.get(1).getMsgName(),m_msgList.get(1).getMsgContent(),m_msgList.get(1).getMsgImage());
			thirdContent.SetElement(m_msgList.get(2).getMsgName(),m_msgList.get(2).getMsgContent(),m_msgList.get(2).getMsgImage());
		}
		//more than 3 datas
		else
		{
			for(int i = 0 ; i < 3 ; ++i)
			{
				if(nShowIndex+1 > m_msgList.size())
				{
					nShowIndex = 0;
				}
			
				if(i == 0)
				{
					firstContent.SetElement(m_msgList.get(nShowIndex).getMsgName(),m_msgList.get(nShowIndex).getMsgContent(),m_msgList.get(nShowIndex).getMsgImage());
					++nShowIndex;
				}
				else if(1 == i)
				{
					secondContent.SetElement(m_msgList.get(nShowIndex).getMsgName(),m_msgList.get(nShowIndex).getMsgContent(),m_msgList.get(nShowIndex).getMsgImage());
					++nShowIndex;
				}
				else if(2 == i)
				{
					thirdContent.SetElement(m_msgList.get(nShowIndex).getMsgName(),m_msgList.get(nShowIndex).getMsgContent(),m_msgList.get(nShowIndex).getMsgImage());
					++nShowIndex;	
				}
			}					
		}
	}
	
	/**
	 * True when at least one instance of this provider is on the home screen.
	 */
	public boolean isWidgetsExist(Context context)
	{
		ComponentName thisWidget = new ComponentName(context, CWidgetsProvider2x4.class); 
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    int[] ids = manager.getAppWidgetIds(thisWidget);
	    if(ids.length > 0)
	    {
	    	return true;
	    }
		return false;
	}
	
	/**
	 * Once the widget manager's try count reaches 3, the wait view switches to its network-error
	 * text. That same flag is copied into this instance's bNetfail by setWaitViewActionLink.
	 */
	public RemoteViews getWaitView(Context context)
	{
		GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4_wait);
		if(CWidgetsService.getInstance().widgetManager.getTryCount() >= 3){
			setWaitViewActionLink(GetInstance().dataView, context,true);
		}
		else{
			setWaitViewActionLink(GetInstance().dataView, context,false);
		}
		
		return GetInstance().dataView;
	}
	
	/**
	 * The hard-coded user-agent prefixes are checked in order and win over the config file; one of
	 * them also matches a generic agent on the JELLY_BEAN SDK level. Only when none match does the
	 * readWidgetXML result pick the right, down or default layout. The config file is parsed
	 * before these checks even when a prefix matches.
	 */
	public RemoteViews getDataView(Context context)
	{
		String ua = Util.getUserAgent();
		int sdk = Util.GetSDK();
		int result = readWidgetXML();
		
		if(ua.startsWith("best_sonny_t982_android"))
		{

			GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4_best_sonny);
		}
		else if(ua.startsWith("epade_a45_android"))
		{

			GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4_epade);
		}
		else if(ua.startsWith("iusai_us6_android"))
		{

			GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4_iusai);
		} 
		else if(ua.startsWith("htc_8088_android") || (sdk == Build.VERSION_CODES.JELLY_BEAN && ua.startsWith("unknown_android")))
		{

			GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4_htc8088);
		} 
		else if(ua.startsWith("samsung_gt-i9158p_android"))
		{
			GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4_samsung);
		}
		else if(result == WIDGET_RIGHT){
			GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4_right);
		}
		else if(result == WIDGET_DOWN){
			GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4_down);
		}
		else
		{	
			GetInstance().dataView=new RemoteViews(context.getPackageName(), R.layout.widgets_2x4);
		}			

		
		return GetInstance().dataView;
	}
	
	/**
	 * Parses module/widgetcfg.xml under the app path and returns 0 if the file is absent or fails
	 * to parse. Direct child elements of the root are scanned in document order. The first one
	 * whose name attribute is a prefix of the user agent and whose type is right or down (any
	 * case) decides the result. Example: with agent "abc_android", an entry with name "abc" and
	 * type "Down" yields WIDGET_DOWN. An entry that matches with another type does not stop the
	 * scan.
	 */
	private int readWidgetXML(){
		int result = 0;
		String ua = Util.getUserAgent();
		String filename = VenusApplication.appAbsPath + "module/widgetcfg.xml";
		DocumentBuilderFactory dbf = DocumentBuilderFactory
				.newInstance();
		Document doc = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			File f = new File(filename);
			if (f.exists()) {
			    doc = db.parse(f);
			}	    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (doc == null){
			return 0;
		}else{
			Element root = doc.getDocumentElement();
    		NodeList children = root.getChildNodes();
    		for (int i = 0; i < children.getLength(); i++) {
    			Node n = children.item(i);
    			if (n instanceof Element) {
    				Element widget = (Element) n;
    		    	String name = widget.getAttribute("name");
    		    	String type = widget.getAttribute("type");
    		    	if (ua.startsWith(name)){
    		    		if (type.equalsIgnoreCase("right")){
    		    			return WIDGET_RIGHT;
    		    		}else if (type.equalsIgnoreCase("down")){
    		    			return WIDGET_DOWN;
    		    		}
    		    	}
    		    }
    		}
		}
		
		return result;
	}
	
	
	public void setWaitViewActionLink(RemoteViews showView ,Context context, boolean bNetFailed)
	{
		// Records on this instance whether the wait view is in its failure state.
		bNetfail = bNetFailed;
		ComponentName serviceName = new ComponentName(context,CWidgetsService.class);
		Intent firstClick = new Intent("com.calnolor.mobileaudio.clickWaitViewText");
		firstClick.setComponent(serviceName);
		// All pending intents here use request code 0 and no flags; they stay distinct because
		// each carries its own action.
		PendingIntent pendingfirstIntent = PendingIntent.getService(context, 0, firstClick, 0);
		showView.setOnClickPendingIntent(R.id.waitwidgetstitle,pendingfirstIntent);
		showView.setOnClickPendingIntent(R.id.waitwidgetscontent, pendingfirstIntent);

		Intent searchBtn = new Intent("com.calnolor.mobileaudio.clickSearchBtn");
		searchBtn.setComponent(serviceName);
		PendingIntent pendingsearchIntent = PendingIntent.getService(context, 0, searchBtn, 0);
		showView.setOnClickPendingIntent(R.id.btn_search, pendingsearchIntent);
		
		// Only in the failure state is the content text replaced with the network-error string;
		// otherwise the layout's own text remains.
		if(bNetFailed)
		{
			String strNetError = VenusApplication.getInstance().getResources().getString(R.string.widgets_neterror);
			showView.setTextViewText(R.id.waitwidgetscontent, strNetError);

		}
	}
	
	
	/**
	 * Reads back the content setActionLink cached for slot 1. An empty string is only traced. A
	 * null result asks the widget manager for network data; "".equals is used first so a null
	 * never throws. Any other value goes to NotifyWidgetsClick.
	 */
	public void ClickDataViewItem1(Context context)
	{
		String strAction = CIOCommon.getFileContent(VenusApplication.appAbsPath, "widgetsPreCacheContent2x4_1.txt");
		
		if("".equals(strAction))
		{
			Util.Trace("error: firstline content is empty");
		}
		else if(strAction == null)
		{
			//request data AND start
			Util.Trace("widget trigger by click item 1");
			CWidgetsService.getInstance().widgetManager.getNetData();			
		}
		else
		{
			Util.Trace(" content:" + strAction);
		NotifyWidgetsClick(strAction);
		}
	}
	
	/**
	 * Same handling as ClickDataViewItem1, for the second slot's cached content.
	 */
	public void ClickDataViewItem2(Context context)
	{
		String strAction = CIOCommon.getFileContent(VenusApplication.appAbsPath, "widgetsPreCacheContent2x4_2.txt");
		
		if("".equals(strAction))
		{
			Util.Trace("error: firstline content is empty");
		}
		else if(strAction == null)
		{
			//request data AND start
			Util.Trace("widget trigger by click item 2");
			CWidgetsService.getInstance().widgetManager.getNetData();			
		}
		else
		{
			Util.Trace(" content:" + strAction);
		NotifyWidgetsClick(strAction);
		}
	}
	/**
	 * Same handling as ClickDataViewItem1, for the third slot's cached content.
	 */
	public void ClickDataViewItem3(Context context)
	{
		String strAction = CIOCommon.getFileContent(VenusApplication.appAbsPath, "widgetsPreCacheContent2x4_3.txt");
		
		if("".equals(strAction))
		{
			Util.Trace("error: firstline content is empty");
		}
		else if(strAction == null)
		{
			//request data AND start
			Util.Trace("widget trigger by click item 3");
			CWidgetsService.getInstance().widgetManager.getNetData();			
		}
		else
		{
			Util.Trace(" content:" + strAction);
		NotifyWidgetsClick(strAction);
		}
		
	}
	/**
	 * Leaves nShowIndex alone, because getNextShowData already left it just after the last shown
	 * item, so the next data-view draw continues from there.
	 */
	public void ClickNextBtn(Context context)
	{
		Intent intent = new Intent(context, CWidgetsService.class);
		context.startService(intent);
	}
	
	/**
	 * Steps back six positions: three to undo the current page and three more to reach the
	 * previous one. Example with 10 items: showing 3..5 leaves nShowIndex at 6, which becomes 0,
	 * so 0..2 is shown next. Showing 0..2 leaves it at 3, which wraps to 10-2-1=7, so 7..9 is
	 * shown next.
	 */
	public void ClickBeforeBtn(Context context)
	{
		if(m_msgList.size() <= 3 )
		{
			nShowIndex = 0;
		}
		// >= 6
		else if(nShowIndex>=6)
		{
			nShowIndex = nShowIndex - 6; 
		}
		// < 6: wrap around to the end of the list
		else if(nShowIndex<6)
		{				
			int nPos = 5 - nShowIndex;
			nShowIndex = m_msgList.size() - nPos - 1;
			// When the list is shorter than the step, the index goes negative; adding the size
			// once brings it back into range.
			if(nShowIndex < 0)
			{
				nShowIndex += m_msgList.size();
			}
		}
		
		Intent intent = new Intent(context, CWidgetsService.class);
		context.startService(intent);
	}
	
	/**
	 * Search clicks only pass a fixed marker to the application through the notify file.
	 */
	public void ClickSearchBtn(Context context)
	{

		NotifyWidgetsClick("widgetSearch");
	}
	
	public void ClickWaitViewText(Context context)
	{

		// Backdating netfailTime by 5 minutes marks the window as already expired. The next
		// IsWaitData call with an empty list then returns true instead of waiting out the rest of
		// the window.
		if(bNetfail){
			netfailTime = new Date(System.currentTimeMillis() - 5*60*1000);
		}
		
      NotifyWidgetsClick("widgetWait");
		
	}
	
	/**
	 * Posts a message with what set to 2 to the application's handler; the message carries nothing
	 * else.
	 */
	public static void startAppbyWidgets(){
		Message msg = new Message();
		msg.what = 2;
		VenusApplication.getInstance().applicationHandler.sendMessage(msg);
	}
	
	public static boolean NotifyWidgetsClick(String content)
	{
		// The message is posted only if writing widgetsnotify.txt succeeded. The method returns
		// true either way.
		if(CIOCommon.writeFile(VenusApplication.appAbsPath, "widgetsnotify.txt", content)){
			startAppbyWidgets();
		}
	    return true;
	}
	
	/**
	 * Returns null when the item has no image, no cache path is found for it, or the cached file
	 * is not on disk; setActionLink then shows the app icon instead.
	 */
	public Uri getFileUri(CMsgElement content){
		if(content.getMsgImage() == null){
			return null;
		}
		
		String path;
    	path = CNetRequest.GetCacheFile(content.getMsgImage());
    	if(path == null){
    		return null;
    	}
    	
    	Uri uri = null;
    	File image = new File(path);
    	if(image.exists()){
    		uri = Uri.fromFile(image);
    	}
    	
    	return uri;
	}
	
	/**
	 * Caches each slot's content so a later click on that slot can read it back. A slot with null
	 * content gets an empty file, which a click on it leaves alone.
	 */
	public void setActionLink(RemoteViews showView , CMsgElement firstContent ,CMsgElement secondContent, CMsgElement thirdContent,Context context)
	{
		if(firstContent.getMsgContent() != null)
		{
			CIOCommon.writeFile(CWidgetsManager.GetFilePath(), "widgetsPreCacheContent2x4_1.txt", firstContent.getMsgContent());
		}
		else
		{
			CIOCommon.writeFile(CWidgetsManager.GetFilePath(), "widgetsPreCacheContent2x4_1.txt", "");
		}
		
		if(secondContent.getMsgContent() != null)
		{
			CIOCommon.writeFile(CWidgetsManager.GetFilePath(), "widgetsPreCacheContent2x4_2.txt", secondContent.getMsgContent());
		}
		else
		{
			CIOCommon.writeFile(CWidgetsManager.GetFilePath(), "widgetsPreCacheContent2x4_2.txt", "");
		}
		
		if(thirdContent.getMsgContent() != null)
		{
			CIOCommon.writeFile(CWidgetsManager.GetFilePath(), "widgetsPreCacheContent2x4_3.txt", thirdContent.getMsgContent());
		}
		else
		{
			CIOCommon.writeFile(CWidgetsManager.GetFilePath(), "widgetsPreCacheContent2x4_3.txt", "");
		}
		
		// Every click target sends its own action to CWidgetsService, and update() dispatches on
		// these same strings.
		ComponentName serviceName = new ComponentName(context, CWidgetsService.class);
		Intent firstClick = new Intent("com.calnolor.mobileaudio.imageItem1");
		firstClick.setComponent(serviceName);
		PendingIntent pendingfirstIntent = PendingIntent.getService(context, 0, firstClick, 0);
		showView.setOnClickPendingIntent(R.id.imageitem1, pendingfirstIntent);
		showView.setOnClickPendingIntent(R.id.textitem1,  pendingfirstIntent);
		// getFileUri is called a second time when the check passes, so the file must still exist
		// at that moment to be set.
		if(getFileUri(firstContent) != null){
			showView.setImageViewUri(R.id.imageitem1, getFileUri(firstContent));
		}else{
			showView.setImageViewResource(R.id.imageitem1, R.drawable.icon);
		}
		// A null name leaves the text the layout already had in that slot.
		if(firstContent.getMsgName() != null)
		{
			showView.setTextViewText(R.id.textitem1,firstContent.getMsgName());		
		}			
		
		Intent secondClick = new Intent("com.calnolor.mobileaudio.imageItem2");
		secondClick.setComponent(serviceName);
		PendingIntent pendingsecondIntent = PendingIntent.getService(context, 0, secondClick, 0);
		showView.setOnClickPendingIntent(R.id.imageitem2, pendingsecondIntent);
		showView.setOnClickPendingIntent(R.id.textitem2, pendingsecondIntent);
	
		if(getFileUri(secondContent) != null){
			showView.setImageViewUri(R.id.imageitem2, getFileUri(secondContent));
		}else{
			showView.setImageViewResource(R.id.imageitem2, R.drawable.icon);
		}
		if(secondContent.getMsgName() != null)
		{
			showView.setTextViewText(R.id.textitem2,secondContent.getMsgName());
		}
		
		Intent threeClick = new Intent("com.calnolor.mobileaudio.imageItem3");
		threeClick.setComponent(serviceName);
		PendingIntent pendingthreeIntent = PendingIntent.getService(context, 0, threeClick, 0);
		showView.setOnClickPendingIntent(R.id.imageitem3, pendingthreeIntent);
		showView.setOnClickPendingIntent(R.id.textitem3, pendingthreeIntent);
		if(getFileUri(thirdContent) != null){
			showView.setImageViewUri(R.id.imageitem3, getFileUri(thirdContent));
		}else{
			showView.setImageViewResource(R.id.imageitem3, R.drawable.icon);
		}
		if(thirdContent.getMsgName() != null)
		{
			showView.setTextViewText(R.id.textitem3,thirdContent.getMsgName());	
		}
		
		Intent searchBtn = new Intent("com.calnolor.mobileaudio.clickSearchBtn");
		searchBtn.setComponent(serviceName);
		PendingIntent pendingsearchIntent = PendingIntent.getService(context, 0, searchBtn, 0);
		showView.setOnClickPendingIntent(R.id.btn_search, pendingsearchIntent);
		
		// The previous and next buttons send the actions update() routes to ClickBeforeBtn and
		// ClickNextBtn.
		Intent upBtn = new Intent("com.calnolor.mobileaudio.itemup24");
		upBtn.setComponent(serviceName);
		PendingIntent pendingupBtnIntent = PendingIntent.getService(context, 0, upBtn, 0);
		showView.setOnClickPendingIntent(R.id.btn_before,pendingupBtnIntent);
		
		Intent downBtn = new Intent("com.calnolor.mobileaudio.itemdown24");
		downBtn.setComponent(serviceName);
		PendingIntent pendingdownBtnIntent = PendingIntent.getService(context, 0, downBtn, 0);
		showView.setOnClickPendingIntent(R.id.btn_next,pendingdownBtnIntent);
	}
}
