/*
 * Push client service. Each start command that finds no connection spawns a thread that runs
 * connect(), which builds an XMPP connection from two sources: the login and reconnect gap that
 * ServiceManager saved in shared preferences, and the domain, host and port in the properties
 * file. Incoming messages arrive on Smack's own threads and go to DataProcess. onDestroy
 * disconnects.
 */
package com.calnolor.video.msgpush.androidpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.calnolor.video.Util;
import com.calnolor.video.VenusApplication;

import java.io.FileInputStream;
import java.util.Properties;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Stays connected to the push server (XMPP) as the kept user while it runs, and hands each
 * pushed message to DataProcess. The server is set in module/pushcfg.properties.
 */
public class NotificationService extends Service {
	private XMPPTCPConnection connection = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The network work runs off the main thread. connect() is synchronized and checks
		// connection again, so two quick starts still build only one connection.
		if (connection == null) {
			new Thread(new Runnable() {
				public void run() {
					connect();
				}
			}, "NotificationService").start();
		}
		// START_STICKY asks the system to restart the service after it is killed; a restart may
		// pass a null intent, which this method never reads.
		return START_STICKY;
	}

	private synchronized void connect() {
		if (connection != null) {
			return;
		}
		// These are the same preferences that ServiceManager.setUserID and setGapTime write. They
		// are read once, when the connection is built, so later changes only apply after the
		// service is recreated.
		SharedPreferences prefs = getSharedPreferences(ServiceManager.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		try {
			Properties settings = new Properties();
			// A missing file, or a missing or non-numeric xmppPort (parseInt), throws into the
			// catch below, which logs the failure and returns.
			FileInputStream in = new FileInputStream(VenusApplication.appAbsPath + "module/pushcfg.properties");
			settings.load(in);
			in.close();
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
					.setUsernameAndPassword(prefs.getString(ServiceManager.XMPP_USERNAME, ""),
							prefs.getString(ServiceManager.XMPP_PASSWORD, ""))
					.setXmppDomain(settings.getProperty("xmppDomain"))
					.setHost(settings.getProperty("xmppHost"))
					.setPort(Integer.parseInt(settings.getProperty("xmppPort")))
					.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
					.build();
			connection = new XMPPTCPConnection(config);
			ReconnectionManager reconnection = ReconnectionManager.getInstanceFor(connection);
			reconnection.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
			// The delay between reconnect tries is in seconds, and it is 60 when setGapTime was
			// never called.
			reconnection.setFixedDelay(prefs.getInt(ServiceManager.XMPP_GAP_TIME, 60));
			reconnection.enableAutomaticReconnection();
			connection.addAsyncStanzaListener(new StanzaListener() {
				public void processStanza(Stanza stanza) {
					String body = ((Message) stanza).getBody();
					Util.Trace("NotificationService message: " + body);
					// A body is first offered to notificationPush. Only when that returns false is
					// it stored as a content id, and null bodies are ignored.
					if (body != null && !DataProcess.getInstance().notificationPush(body)) {
						DataProcess.getInstance().setContentId(body);
					}
				}
			}, StanzaTypeFilter.MESSAGE);
			// Login needs an open connection, so connect() must finish first.
			connection.connect().login();
			Util.Trace("NotificationService logged in as " + connection.getUser());
		} catch (Exception e) {
			Util.Trace("NotificationService connect error: " + e);
		}
	}

	@Override
	public void onDestroy() {
		if (connection != null) {
			connection.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
