/*
 * Schedules periodic pulls of two kinds of server messages, general notifications and community
 * messages for a stored user ID, and posts each one as a status-bar text notification. A caller
 * runs init once with the config and Wi-Fi managers, then calls update repeatedly. update uses
 * checkTime and checkCommunityNotificationTime to decide whether the request interval has passed
 * and the local hour is inside the configured window, and if so starts one background worker of
 * that kind. Each worker builds a URL from the config, the network type and optional extra
 * parameters, then fetches and parses the JSON. It saves the raw reply and its node ID to files,
 * downloads any icon and shows the result. Request times are kept both in memory and in files
 * under the app path, so the schedule carries over across restarts, while notificationPush shows a
 * pushed message at once without any scheduling.
 */
package com.calnolor.video.widgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.cmcc.migufm.R;
import com.calnolor.video.Util;
import com.calnolor.video.VenusApplication;
import com.calnolor.video.msgpush.androidpn.DataProcess;
import com.calnolor.video.connection.SystemConnectionManager;
import com.calnolor.video.notification.CNotificationCustom;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统通知管理器<BR>
 * <p/>
 * 定时请求通知及社区消息并在通知栏显示<BR>
 */
public class CNotificationManager {
    /**
     * Set by init. Every schedule, window and URL value comes from here, and while it is null
     * enableNotification reports false, so update only stops workers.
     */
    CConfigManager configManager = null;
    WifiManager wifiManager = null;
    boolean bNetRetry = false;

    /**
     * One flag per kind keeps update from starting a second worker of that kind while one is still
     * running: update sets it before starting the thread and the worker clears it at the end of
     * run.
     */
    boolean bGetNotificationNetData = false;
    boolean bGetCommunityNetData = false;
    int nNetTrycount = 0;
    int nCountNumber = 0;

    /**
     * One parsed message. Defaults apply when a reply omits a field: type 2 is the only type the
     * show methods post, so a reply without a type is shown as text, with sound and vibration on
     * and hide off. iconFile stays null unless the reply names an icon, and afterwards holds
     * whatever the icon download returns.
     */
    class NotificationInfo {
        public int nType = 2;
        public int enablesound = 1;
        public int enablevibrate = 1;
        public int enableDelete = 0;
        public int enableHide = 0;
        public String lastUpTime = new String();
        public String tick = new String();
        public String title = new String();
        public String content = new String();
        public String iconFile = null;
    }

    /**
     * Must be called before update, because both workers read these two managers.
     */
    public void init(CConfigManager mgr, WifiManager wifiMgr) {
        configManager = mgr;
        wifiManager = wifiMgr;
    }

    public boolean enableNotification() {
        if (configManager == null) {
            return false;
        }
        return configManager.getEnableNotificationFlag();
    }

    /**
     * Community scheduling state, mirroring the notification trio further down: the last accepted
     * request time, a per-instance random start delay in seconds, and whether that delay has been
     * drawn yet.
     */
    private Date lastGetCommunityNetDateTime = null;
    private int randomCommunityOffset = 0;
    private boolean firstCommunityupdate = true;

    /**
     * Decides whether now falls in the daily community window. The start is the begin hour plus a
     * random delay of 0 to 1799 seconds, drawn on the first call and kept for the life of this
     * object, compared against seconds since local midnight; the end is compared by hour only and
     * is exclusive. The begin hour comes from getNotificationBeginTime, shared with the
     * notification schedule. On success the time is stored in memory and in
     * communityRequestTime.txt, so the interval restarts from this moment.
     */
    private boolean checkCommunityTime(Date curDateTime) {
        if (firstCommunityupdate) {
            try {
                randomCommunityOffset = (int) ((Math.random()) * 30 * 60);
                Util.Trace("$$$ checkCommunityTime randomCommunityOffset===" + randomCommunityOffset);
            } catch (Exception e) {
                Util.Trace("$$$checkCommunityTime randomCommunityOffset Error");
            }
            firstCommunityupdate = false;
        }

        // Example: a begin hour of 8 and a delay of 900 give 8*3600+900 = 29700 seconds, which is
        // 08:15:00.
        int notificationCommunityBeginTime = configManager.getNotificationBeginTime() * 60 * 60 + randomCommunityOffset;

        int nSecond = curDateTime.getHours() * 60 * 60 + curDateTime.getMinutes() * 60 + curDateTime.getSeconds();

        // At 08:10:00 nSecond is 29400, below 29700, so the result is false. At 08:20:00 it is
        // 30000, and the result is true when the end hour is, say, 22.
        if (nSecond >= notificationCommunityBeginTime) {
            if (curDateTime.getHours() < configManager.getCommunityEndTime()) {
                lastGetCommunityNetDateTime = curDateTime;
                // 将更新的时间写入文件(每次产生+0～30min之间的一个随机时间)
                CIOCommon.writeFile(VenusApplication.appAbsPath, "communityRequestTime.txt",
                        String.format("%d", lastGetCommunityNetDateTime.getTime()));

                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Community gate used by update. The first call in a process seeds the in-memory time from
     * communityRequestTime.txt. An empty file means no request was ever made, so now is written
     * and true is returned to fetch at once. A stored value only loads the time and returns false,
     * so the first update after a restart never fetches. Later calls compare the elapsed
     * milliseconds with getCommunityRequestTime and only then test the window. A non-numeric
     * stored value makes Long.parseLong throw NumberFormatException.
     */
    public boolean checkCommunityNotificationTime() {
        if (null == lastGetCommunityNetDateTime) {
            String strLastRequestTime = CIOCommon.readFile(VenusApplication.appAbsPath, "communityRequestTime.txt");
            // 如果为空返回通知true,并将当前时间写入文件,否则只记录上次请求时间
            if (0 == strLastRequestTime.length()) {
                strLastRequestTime = String.format("%d", System.currentTimeMillis());
                // 写入文件
                CIOCommon.writeFile(VenusApplication.appAbsPath, "communityRequestTime.txt", strLastRequestTime);
                // 初始化最后一次请求成功的时间
                lastGetCommunityNetDateTime = new Date(Long.parseLong(strLastRequestTime));
                return true;
            } else {
                // 初始化最后一次请求成功的时间
                lastGetCommunityNetDateTime = new Date(Long.parseLong(strLastRequestTime));
                return false;
            }
        } else {
            // 判断是否超过设置项时间，通知
            Date curDateTime = new Date(System.currentTimeMillis());
            // 时间会回退
            if (curDateTime.getTime() < lastGetCommunityNetDateTime.getTime()) {
                // If the clock moved back, the elapsed time would be negative. Rebasing to now
                // makes the interval count from the new clock instead of waiting out the gap.
                lastGetCommunityNetDateTime = curDateTime;
            }
            long dt = curDateTime.getTime() - lastGetCommunityNetDateTime.getTime();
            int notificationCommunityRequestTime = configManager.getCommunityRequestTime();
            // 超过请求间隔后再检查时间段
            if (dt > notificationCommunityRequestTime) {
                return checkCommunityTime(curDateTime);
            }
        }
        return false;
    }

    /**
     * Periodic entry point. With notifications disabled it interrupts any running workers. They
     * check the interrupt flag only just before posting, so a request already in flight still
     * completes and writes its files but posts nothing. Otherwise each gate is evaluated and a
     * worker is started if none of that kind is running. The community gate is consulted only when
     * userId.txt has content, so without a user ID the community schedule does not advance.
     */
    public void update() {
        if (!enableNotification()) {
            // 停止联网线程
            try {
                if (null != threadMonitCommunity) {
                    threadMonitCommunity.interrupt();
                }
                if (null != threadMonitNotification) {
                    threadMonitNotification.interrupt();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (true == checkTime()) {
                Util.Trace("notification trigger by time out");
                // 建立联网线程
                if (!bGetNotificationNetData) {
                    bGetNotificationNetData = true;
                    StartNotificationNetRequestThread();
                }
            }

            String userID = CIOCommon.readFile(VenusApplication.appAbsPath, "userId.txt");
            if (null != userID && 0 != userID.length()) {
                if (true == checkCommunityNotificationTime()) {
                    Util.Trace("community trigger by time out  for todo");
                    // 建立联网线程
                    if (!bGetCommunityNetData) {
                        bGetCommunityNetData = true;
                        StartCommunityNetRequestThread();
                    }
                }
            }
        }
    }

    /**
     * Wraps the reply as the value of Results, so the reply itself must be a JSON object holding a
     * community array; only its first element is read. Example:
     * {"community":[{"tick":"t","title":"h","content":"c"}]} becomes
     * {"Results":{"community":[...]}} and fills tick, title and content. Any of the following
     * throws JSONException and returns false, possibly after some fields were already set: one of
     * those three missing, a missing or empty array, or a null reply, which concatenates as the
     * text null. Unlike the notification parser, nodeID is optional here.
     */
    public boolean AnalyCommunityJson(String strJsonContent, NotificationInfo itemInfo) {
        Util.Trace("VenusNotification" + " " + "AnalyCommunityJson:" + strJsonContent);

        try {
            strJsonContent = "{\"Results\":" + strJsonContent + "}";
            strJsonContent += "\n";
            JSONObject json = new JSONObject(strJsonContent);
            JSONObject json2 = json.getJSONObject("Results");
            JSONObject objnotification = (JSONObject) json2.getJSONArray("community").get(0);

            itemInfo.tick = objnotification.getString("tick");
            itemInfo.title = objnotification.getString("title");
            itemInfo.content = objnotification.getString("content");

            // 以下字段可以没有

            try {
                // Optional fields left out of the response keep the holder's defaults, since each
                // worker parses into a new holder.
                itemInfo.nType = objnotification.getInt("type");
            } catch (JSONException e) {
            }

            try {
                itemInfo.enablesound = objnotification.getInt("enablesound");
            } catch (JSONException e) {
            }
            try {
                itemInfo.enablevibrate = objnotification.getInt("enablevibrate");
            } catch (JSONException e) {
            }
            try {
                itemInfo.enableDelete = objnotification.getInt("enableDelete");
            } catch (JSONException e) {
            }
            try {
                itemInfo.enableHide = objnotification.getInt("enableHide");
            } catch (JSONException e) {
            }
            try {
                itemInfo.iconFile = objnotification.getString("icon");
            } catch (JSONException e) {
            }
            try {
                // nodeID, when present, becomes lastUpTime, which the worker writes to
                // communityUpTime.txt; when absent, the empty default is written.
                itemInfo.lastUpTime = objnotification.getString("nodeID");
            } catch (JSONException e) {
            }
            return true;
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * Same wrapping and first-element rule as the community parser, but reading the notification
     * array. nodeID is required here along with tick, title and content. It is read first, so a
     * reply lacking it fails before any field is set. Its value becomes the checkTime sent with
     * the next request.
     */
    public boolean AnalyNotificationJson(String strJsonContent, NotificationInfo itemInfo) {
        // parse data
        Util.Trace("VenusNotification" + " " + "AnalyNotificationJson:" + strJsonContent);
        JSONObject json = null;
        try {
            strJsonContent = "{\"Results\":" + strJsonContent + "}";
            strJsonContent += "\n";
            json = new JSONObject(strJsonContent);

            JSONObject json2 = json.getJSONObject("Results");
            JSONObject objnotification = (JSONObject) json2.getJSONArray("notification").get(0);
            itemInfo.lastUpTime = objnotification.getString("nodeID");
            itemInfo.tick = objnotification.getString("tick");
            itemInfo.title = objnotification.getString("title");
            itemInfo.content = objnotification.getString("content");

            // 以下字段可以没有
            try {
                itemInfo.nType = objnotification.getInt("type");
            } catch (JSONException e) {
            }

            try {
                itemInfo.enablesound = objnotification.getInt("enablesound");
            } catch (JSONException e) {
            }
            try {
                itemInfo.enablevibrate = objnotification.getInt("enablevibrate");
            } catch (JSONException e) {
            }
            try {
                itemInfo.enableDelete = objnotification.getInt("enableDelete");
            } catch (JSONException e) {
            }
            try {
                itemInfo.enableHide = objnotification.getInt("enableHide");
            } catch (JSONException e) {
            }

            try {
                itemInfo.iconFile = objnotification.getString("icon");
            } catch (JSONException e) {
            }

            return true;
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * Posts only type 2 messages; any other type is dropped without a notification.
     */
    void showCommunity(NotificationInfo itemInfo) {
        if (itemInfo.nType == 2) { // 文本通知
            CNotificationCustom.getInstance().ShowNotificationStandardText(7850, itemInfo.tick,
                    itemInfo.title, "", itemInfo.iconFile, itemInfo.enablesound, itemInfo.enablevibrate,
                    itemInfo.enableHide, itemInfo.content, "com.calnolor.mobileaudio.community");
        }
    }

    /**
     * Same call as showCommunity, differing only in the final tag string, so both kinds pass the
     * same first argument 7850.
     */
    void showNotification(NotificationInfo itemInfo) {
        if (itemInfo.nType == 2) { // 文本通知
            CNotificationCustom.getInstance().ShowNotificationStandardText(7850, itemInfo.tick,
                    itemInfo.title, "", itemInfo.iconFile, itemInfo.enablesound, itemInfo.enablevibrate,
                    itemInfo.enableHide, itemInfo.content, "com.calnolor.mobileaudio.pullnews");
        }
    }

    private String encrypt(String strOld, String strKey) {
        byte[] data = strOld.getBytes();
        byte[] keyData = strKey.getBytes();
        int keyIndex = 0;

        for (int x = 0; x < strOld.length(); x++) {

            data[x] ^= keyData[keyIndex++];

            if (keyIndex == keyData.length) {
                keyIndex = 0;
            }
        }

        return new String(data);
    }

    Thread threadMonitCommunity = null;
    static final String notificationType = "strNotificationType";

    /**
     * Returns the contents of module/msgparam.txt under the app path as they are, or null when the
     * file is empty. Workers append & and place it before their own query, so a=1 gives
     * url?a=1&userID=42.
     */
    public String getMsgParam() {
        String FilePath = VenusApplication.appAbsPath + "module/";
        String strContent = CIOCommon.readFile(FilePath, "msgparam.txt");

        if (strContent.length() != 0) {
            return strContent;
        }
        return null;
    }

    /**
     * Starts a fresh worker with its own NotificationInfo, so nothing carries over between runs.
     * The thread is kept in threadMonitCommunity so update can interrupt it. The caller must have
     * set bGetCommunityNetData; run clears it on both of its paths.
     */
    void StartCommunityNetRequestThread() {
        Runnable getNetDataTask = new Runnable() {
            NotificationInfo itemInfo = new NotificationInfo();

            // Fetches and parses in one step. Only a reply that parses is saved: its nodeID to
            // communityUpTime.txt and the raw text to communityInfo.txt. The return value says
            // whether parsing succeeded.
            boolean getCommunityContent(String dataURL, boolean bIsWlan, boolean bProxy) {
                boolean bRequestResult = true;
                Util.Trace("VenusCommunity" + " " + "requst data:" + dataURL);
                // 打开连接获得内容
                String content = DataProcess.GetNetData(dataURL, bIsWlan, bProxy);

                // 解析content
                if (AnalyCommunityJson(content, itemInfo)) {
                    // 成功写入文件
                    CIOCommon.writeFile(VenusApplication.appAbsPath, "communityUpTime.txt", itemInfo.lastUpTime);
                    CIOCommon.writeFile(VenusApplication.appAbsPath, "communityInfo.txt", content);
                    // 置状态值
                    bNetRetry = false;
                    nNetTrycount = 0;
                } else {
                    // 添加重试
                    bRequestResult = false;
                    bNetRetry = true;
                }

                return bRequestResult;
            }

            @Override
            public void run() {
                // 加载数据
                String strWlanUrl = configManager.getCommunityWlanURL();
                String strCmwapUrl = configManager.getCommunityCmwapURL();

                String strNetType = VenusApplication.getInstance().getResources().getString(R.string.netType);
                boolean bRequestResult = false;
                boolean bProxy = false;
                boolean bIsWlan = true;
                String userID = CIOCommon.readFile(VenusApplication.appAbsPath, "userId.txt");

                // userId.txt is read again here because it may have changed since update checked
                // it. With no user ID the worker only releases its flag.
                if (null == userID || 0 == userID.length()) {
                    bGetCommunityNetData = false;
                    Util.Trace("Venus Community" + " " + "userID is invaild:");
                } else {

                    // 判断是否wlan可用
                    String dataURL = strWlanUrl;
                    // URL choice: when Wi-Fi is enabled the WLAN URL is used. Otherwise the cmwap
                    // URL is used unless the current APN type is APN_TYPE_NET, in which case the
                    // WLAN URL is kept. bIsWlan records the choice for both the fetch and the icon
                    // download. This tests whether Wi-Fi is enabled, not whether it is connected.
                    if (!wifiManager.isWifiEnabled()) {
                        if (SystemConnectionManager.APN_TYPE_NET != SystemConnectionManager.getInstance().GetCurrentAPNType()) {
                            dataURL = strCmwapUrl;
                            bIsWlan = false;
                        }
                    }
                    // The proxy flag is set when the chosen URL contains either substring.
                    if (dataURL.indexOf("c22") != -1 || dataURL.indexOf("c2") != -1) {
                        bProxy = true;
                    }

                    String strParam = getMsgParam();
                    if (null != strParam) {
                        strParam = strParam + "&";
                    } else {
                        strParam = "";
                    }
                    String msgString = dataURL + "?" + strParam + "userID=" + userID;

                    // 请求并解析内容
                    if (getCommunityContent(msgString, bIsWlan, bProxy)) {
                        bRequestResult = true;
                    }

                    // The icon is downloaded before the interrupt check, so an interrupted worker
                    // may still fetch it.
                    if (null != itemInfo.iconFile) {
                        // 下载图标
                        itemInfo.iconFile = DataProcess.GetNetFile(itemInfo.iconFile, bIsWlan);
                    }
                    // Posting requires a parsed reply and no interrupt from update.
                    if (true == bRequestResult && !Thread.currentThread().isInterrupted()) {
                        showCommunity(itemInfo);
                    }

                    bGetCommunityNetData = false;
                }
            }
        };

        threadMonitCommunity = new Thread(null, getNetDataTask, "getNetDataTask");
        threadMonitCommunity.start();
    }

    Thread threadMonitNotification = null;

    /**
     * Notification counterpart of the community worker, with the same flag, thread field and
     * per-run holder pattern. It needs no user ID, falls back to the default URLs from
     * CConfigManager when the configured ones are empty, and sends the last stored node ID as
     * checkTime.
     */
    void StartNotificationNetRequestThread() {
        Runnable getNetDataTask = new Runnable() {
            NotificationInfo itemInfo = new NotificationInfo();

            // On a parsed reply, nodeID goes to notifylastUpTime.txt, which feeds the next
            // request's checkTime, and the raw text goes to notificationInfo.txt.
            boolean getNotificationContent(String dataURL, boolean bIsWlan, boolean bProxy) {
                boolean bRequestResult = true;
                Util.Trace("VenusNotification" + " " + "requst data:" + dataURL);
                // 打开连接获得内容
                String content = DataProcess.GetNetData(dataURL, bIsWlan, bProxy);

                // 解析content
                if (AnalyNotificationJson(content, itemInfo)) {
                    // 成功写入文件
                    CIOCommon.writeFile(VenusApplication.appAbsPath, "notifylastUpTime.txt", itemInfo.lastUpTime);
                    CIOCommon.writeFile(VenusApplication.appAbsPath, "notificationInfo.txt", content);
                    // 置状态值
                    bNetRetry = false;
                    nNetTrycount = 0;
                } else {
                    // 添加重试
                    bRequestResult = false;
                    bNetRetry = true;
                }

                return bRequestResult;
            }

            @Override
            public void run() {
                boolean bRequestResult = false;
                boolean bProxy = false;
                boolean bIsWlan = true;
                // 加载数据
                String strWlanUrl = configManager.getNotificationWlanURL();
                String strNetType = VenusApplication.getInstance().getResources().getString(R.string.netType);
                String lastUpTime = CIOCommon.readFile(VenusApplication.appAbsPath, "notifylastUpTime.txt");
                if (lastUpTime == "")
                    lastUpTime = "0";
                // An empty configured WLAN URL falls back to the default for the netType resource,
                // with true selecting the WLAN variant. The cmwap branch below does the same with
                // false.
                if (null == strWlanUrl || 0 == strWlanUrl.length()) {
                    strWlanUrl = CConfigManager.getDefaultNotificationURL(strNetType, true);
                }
                // 判断是否wlan可用
                String dataURL = strWlanUrl;
                if (!wifiManager.isWifiEnabled()) {
                    if (SystemConnectionManager.APN_TYPE_NET != SystemConnectionManager.getInstance().GetCurrentAPNType()) {
                        String strCmwapUrl = configManager.getNotificationCmwapURL();
                        if (null == strCmwapUrl || 0 == strCmwapUrl.length()) {
                            strCmwapUrl = CConfigManager.getDefaultNotificationURL(strNetType, false);
                        }
                        dataURL = strCmwapUrl;
                        bIsWlan = false;
                    }
                }

                if (dataURL != null && (dataURL.indexOf("c22") != -1 || dataURL.indexOf("c2") != -1)) {
                    bProxy = true;
                }

                String strParam = getMsgParam();
                if (null != strParam) {
                    strParam = strParam + "&";
                } else {
                    strParam = "";
                }
                // enableNoti is normally true, since update starts this worker only when
                // notifications are enabled, but it reads false if they were turned off before
                // this point.
                String strNotification = "false";
                if (!enableNotification()) {
                    strNotification = "false";
                } else {
                    strNotification = "true";
                }

                // Example: URL u, msgparam a=1 and stored node 17 give
                // u?a=1&checkTime=17&enableNoti=true.
                String msgString = dataURL + "?" + strParam + "checkTime=" + lastUpTime + "&enableNoti=" + strNotification;
                // 请求并解析内容
                if (getNotificationContent(msgString, bIsWlan, bProxy)) {
                    bRequestResult = true;
                }

                // The icon named by this worker's response, if any, is replaced by what
                // GetNetFile returns.
                if (null != itemInfo.iconFile) {
                    // 下载图标
                    itemInfo.iconFile = DataProcess.GetNetFile(itemInfo.iconFile, bIsWlan);
                }

                // Shown only when the response parsed and the worker was not asked to stop.
                if (true == bRequestResult && !Thread.currentThread().isInterrupted()) {
                    showNotification(itemInfo);
                }

                // Cleared last, so update cannot start a second notification worker while this one
                // is still downloading or posting.
                bGetNotificationNetData = false;
            }
        };

        threadMonitNotification = new Thread(null, getNetDataTask, "getNetDataTask");
        threadMonitNotification.start();
    }

    /**
     * Notification scheduling state: the last accepted request time, the random start delay, and
     * whether that delay has been drawn.
     */
    private Date lastGetNetDateTime = null;

    private int randomNotificationOffset = 0;

    private boolean firstUpdate = true;

    /**
     * Same window test as checkCommunityTime, but with its own random delay, the notification end
     * hour and notificationlastRequestTime.txt. The two delays are drawn independently of each
     * other.
     */
    private boolean checkNotificationTime(Date curDateTime) {
        if (firstUpdate) {
            try {

                randomNotificationOffset = (int) ((Math.random()) * 30 * 60);
                Util.Trace("$$$randomNotificationOffset===" + randomNotificationOffset);
            } catch (Exception e) {
                Util.Trace("$$$randomNotificationOffset Error");
            }
            firstUpdate = false;
        }

        int notificationBeginTime = configManager.getNotificationBeginTime() * 60 * 60 + randomNotificationOffset;

        int nSecond = curDateTime.getHours() * 60 * 60 + curDateTime.getMinutes() * 60 + curDateTime.getSeconds();

        if (nSecond >= notificationBeginTime) {
            if (curDateTime.getHours() < configManager.getNotificationEndTime()) {
                lastGetNetDateTime = curDateTime;
                // 将更新的时间写入文件(每次产生0~30min之间的一个随机时间)
                CIOCommon.writeFile(VenusApplication.appAbsPath, "notificationlastRequestTime.txt",
                        String.format("%d", lastGetNetDateTime.getTime()));

                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Notification gate for update, with the same logic as checkCommunityNotificationTime but
     * using getNotificationRequestTime and notificationlastRequestTime.txt. An empty file fetches
     * now, a stored time delays the first fetch to a later call, and a backwards clock rebases to
     * now.
     */
    boolean checkTime() {
        if (null == lastGetNetDateTime) {
            String strLastRequestTime = CIOCommon.readFile(VenusApplication.appAbsPath, "notificationlastRequestTime.txt");
            // 如果为空返回通知true,并将当前时间写入文件,否则只记录上次请求时间
            if (0 == strLastRequestTime.length()) {
                strLastRequestTime = String.format("%d", System.currentTimeMillis());
                // 写入文件
                CIOCommon.writeFile(VenusApplication.appAbsPath, "notificationlastRequestTime.txt", strLastRequestTime);
                // 初始化最后一次请求成功的时间
                lastGetNetDateTime = new Date(Long.parseLong(strLastRequestTime));
                return true;
            } else {
                // 初始化最后一次请求成功的时间
                lastGetNetDateTime = new Date(Long.parseLong(strLastRequestTime));
                return false;
            }
        } else {
            // 判断是否超过设置项时间，通知
            Date curDateTime = new Date(System.currentTimeMillis());
            // 时间会回退
            if (curDateTime.getTime() < lastGetNetDateTime.getTime()) {
                lastGetNetDateTime = curDateTime;
            }
            long dt = curDateTime.getTime() - lastGetNetDateTime.getTime();
            int notificationRequestTime = configManager.getNotificationRequestTime();
            // 超过请求间隔后再检查时间段
            if (dt > notificationRequestTime) {
                return checkNotificationTime(curDateTime);
            }
        }
        return false;
    }

    /**
     * Shows a pushed message immediately, bypassing the schedule and the enable flag. data must be
     * a JSON object with a contents array whose first object holds pushTitle and pushContent.
     * pushTitle goes where the scheduled path passes tick, and pushContent where it passes title
     * and again as the last text argument. Sound and vibration are on, hide is off and there is no
     * icon. Any missing part throws JSONException and returns false without showing anything.
     */
    public boolean notificationPush(String data) {
        Util.Trace("notification data: " + data);
        try {
            JSONObject json = new JSONObject(data);
            JSONArray array = json.getJSONArray("contents");
            JSONObject contentJSONObject = array.getJSONObject(0);

            String title = contentJSONObject.getString("pushTitle");
            String content = contentJSONObject.getString("pushContent");

            CNotificationCustom.getInstance().ShowNotificationStandardText(7850, title, content, "", "", 1,
                    1, 0, content, "com.calnolor.mobileaudio.pullnews");
        } catch (JSONException e) {
            Util.Trace("notification json exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    private boolean needProxy() {
        ConnectivityManager manager = (ConnectivityManager) VenusApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return info.getTypeName().equals("mobile") && info.getExtraInfo().equals("cmwap");
        } else {
            return false;
        }
    }
}
