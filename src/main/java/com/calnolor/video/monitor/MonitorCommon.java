/*
 * Char codes 0 to 5 tag the monitored device states (battery, screen, WiFi, SD card, contacts,
 * calls); the count constant is six, one past the highest code.
 */
package com.calnolor.video.monitor;

public class MonitorCommon {
	public final static char MONITOR_TYPE_SCREEN = 1;	// 屏幕
	public final static char MONITOR_TYPE_WIFI = 2;			// WIFI状态
	public final static char MONITOR_TYPE_SD = 3;				// SD卡状态
	public final static char MONITOR_TYPE_CONTACTS = 4;	// 联系人
	public final static char MONITOR_TYPE_PHONECALL = 5;	// 通话
	public final static char MONITOR_TYPE_COUNT = 6;		// 子类型总数
	public final static char MONITOR_TYPE_BATTERY = 0;	//电量
}
