/*
 * Posts standard text notifications through the system NotificationManager.
 * ShowNotificationStandardText builds a PendingIntent that opens VenusActivity with the given
 * action and param, turns the sound and vibrate flags into notification defaults, adds an optional
 * large icon read from a file, and posts the result under the caller's id. It uses the
 * VenusApplication instance as its context.
 */
package com.calnolor.video.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.cmcc.migufm.R;
import com.calnolor.video.Util;
import com.calnolor.video.VenusActivity;
import com.calnolor.video.VenusApplication;

import java.io.File;

public class CNotificationCustom {
	private static CNotificationCustom instance = null;

	public static CNotificationCustom getInstance() {
		if (instance == null) {
			instance = new CNotificationCustom();
		}
		return instance;
	}

	/**
	 * Posts a notification under id. Sound and vibration play when their flags are 1; hide 1
	 * clears it once clicked. A click opens VenusActivity with action and the "param" extra.
	 */
	public void ShowNotificationStandardText(int id, String ticker, String title, String param, String iconFile,
			int sound, int vibrate, int hide, String content, String action) {
		Util.Trace("ShowNotificationStandardText id = " + id + ", title = " + title + ", action = " + action);
		Context context = VenusApplication.getInstance();
		Intent intent = new Intent(context, VenusActivity.class);
		intent.setAction(action);
		intent.putExtra("param", param);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// id doubles as the request code. Intents that are equal apart from their extras still get
		// a separate PendingIntent for each id.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, 0);

		// Only the value 1 turns a flag on. For example, sound 1 with vibrate 0 gives
		// DEFAULT_SOUND alone.
		int defaults = 0;
		if (sound == 1) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (vibrate == 1) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setTicker(ticker).setContentTitle(title).setContentText(content).setContentIntent(pendingIntent)
				.setDefaults(defaults).setAutoCancel(hide == 1);
		// The large icon is set only when iconFile names an existing file. Otherwise the
		// notification shows just the small app icon.
		if (iconFile != null && new File(iconFile).exists()) {
			builder.setLargeIcon(BitmapFactory.decodeFile(iconFile));
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again under the same id replaces that notification.
		manager.notify(id, builder.getNotification());
	}
}
