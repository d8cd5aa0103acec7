/*
 * Test sender for the push server stand-in (prosody, stubs/push-server.sh): logs in as a second
 * account and sends one message, as the push server's operator would.
 * Run: java -cp target/classes:DEPENDENCIES stubs.SendPush FROM PASSWORD TO BODY
 */
package stubs;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

public class SendPush {
	public static void main(String[] args) throws Exception {
		send(args[0], args[1], args[2], args[3]);
	}

	public static void send(String from, String password, String to, String body) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(from, password).setXmppDomain("localhost").setHost("localhost")
				.setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		connection.connect().login();
		connection.sendStanza(new Message(JidCreate.from(to + "@localhost"), body));
		connection.disconnect();
	}
}
