/*
 * Stand-in for the servers that the app talks to and that can't be had here, on this machine:
 * the analytics server (port 9090) stores each posted body as a file in its folder and answers 1
 * once it is stored.
 * Run: java -cp target/classes stubs.Servers ANALYTICS_DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class Servers {
	private static HttpServer analytics;
	private static int stored = 0;

	public static void main(String[] args) throws IOException {
		start(new File(args[0]));
	}

	public static synchronized void start(final File analyticsDir) throws IOException {
		analyticsDir.mkdirs();
		analytics = HttpServer.create(new InetSocketAddress("127.0.0.1", 9090), 0);
		analytics.createContext("/shm_video_interface/client", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = readAll(exchange.getRequestBody());
				synchronized (Servers.class) {
					OutputStream out = new FileOutputStream(new File(analyticsDir, "request-" + (++stored) + ".json"));
					out.write(body);
					out.close();
				}
				reply(exchange, 200, "1".getBytes("utf-8"));
			}
		});
		analytics.start();
	}

	public static synchronized void stop() {
		analytics.stop(0);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int len;
		while ((len = in.read(bytes)) != -1) {
			buffer.write(bytes, 0, len);
		}
		in.close();
		return buffer.toByteArray();
	}

	static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
