/*
 * Stand-in for the servers that the app talks to and that can't be had here, on this machine:
 * - the content server (port 80, also reached as the CMWAP proxy) answers GET and POST on any
 *   path with the file of that path under its folder, and keeps the list of requests;
 * - the analytics server (port 9090) stores each posted body as a file in its folder and answers
 *   1 once it is stored.
 * Run: java -cp target/classes stubs.Servers CONTENT_DIR ANALYTICS_DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Servers {
	/** Each content request's target, in order: absolute when it came through the proxy. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer content;
	private static HttpServer analytics;
	private static int stored = 0;

	public static void main(String[] args) throws IOException {
		startContent(new File(args[0]));
		startAnalytics(new File(args[1]));
	}

	public static synchronized void startContent(final File contentDir) throws IOException {
		content = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		content.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				readAll(exchange.getRequestBody());
				URI uri = exchange.getRequestURI();
				requests.add(uri.toString());
				File file = new File(contentDir, uri.getPath());
				if (file.isFile()) {
					reply(exchange, 200, readAll(new FileInputStream(file)));
				} else {
					reply(exchange, 404, new byte[0]);
				}
			}
		});
		content.start();
	}

	public static synchronized void startAnalytics(final File analyticsDir) throws IOException {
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
		if (content != null) {
			content.stop(0);
			content = null;
		}
		if (analytics != null) {
			analytics.stop(0);
			analytics = null;
		}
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
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
