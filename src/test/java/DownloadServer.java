import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on this machine for the downloads: "/files/n" serves file n with Range support,
 * "/go/n" redirects there with a relative address and sets a session cookie, "/private/n" serves n
 * only with that cookie (403 without), "/plain/n" serves n ignoring Range, a path with "/slow/" in it
 * is served slowly, and any other name answers 404; a file goes with the Content-Disposition header
 * in disposition when that is set. Each request is logged as "GET /path Range Cookie".
 */
final class DownloadServer {
	static final String COOKIE = "sid=c2Vzc2lvbg==";

	final HttpServer server;
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/** Milliseconds between the 4 KB blocks of a slow path. */
	volatile int delay = 30;
	volatile String disposition;

	DownloadServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (IOException e) {
					// The client stopped reading.
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/** A file of random bytes served under name. */
	byte[] add(String name, int size) {
		byte[] data = new byte[size];
		new java.util.Random(size).nextBytes(data);
		files.put(name, data);
		return data;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Headers request = exchange.getRequestHeaders();
		String cookie = request.getFirst("Cookie");
		log.add(exchange.getRequestMethod() + " " + path + " " + request.getFirst("Range") + " " + cookie);
		Headers response = exchange.getResponseHeaders();
		if (path.startsWith("/go/")) {
			response.add("Set-Cookie", COOKIE + "; Path=/");
			response.add("Location", "../files/" + path.substring(4));
			exchange.sendResponseHeaders(302, -1);
			return;
		}
		byte[] data = files.get(path.substring(path.lastIndexOf('/') + 1));
		if (data == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		if (path.startsWith("/private/") && (cookie == null || !(";" + cookie.replace(" ", "") + ";").contains(";" + COOKIE + ";"))) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		if (disposition != null) {
			response.add("Content-Disposition", disposition);
		}
		int start = 0;
		int end = data.length - 1;
		String range = path.startsWith("/plain/") ? null : request.getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			start = Integer.parseInt(bounds[0]);
			if (bounds[1].length() > 0) {
				end = Math.min(end, Integer.parseInt(bounds[1]));
			}
			if (start >= data.length) {
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			response.add("Accept-Ranges", "bytes");
			response.add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
			exchange.sendResponseHeaders(206, end - start + 1);
		} else {
			exchange.sendResponseHeaders(200, data.length);
		}
		OutputStream out = exchange.getResponseBody();
		for (int i = start; i <= end; i += 4096) {
			out.write(data, i, Math.min(4096, end + 1 - i));
			out.flush();
			if (path.contains("/slow/")) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
