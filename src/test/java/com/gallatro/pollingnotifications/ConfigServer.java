/*
 * A test HTTP server that answers each request with the config stored under the request's path.
 * Tests put configs into the shared concurrent map at any time, even while the server runs, and
 * build request URLs with url().
 */
package com.gallatro.pollingnotifications;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves configs over HTTP on 127.0.0.1 at a free port; a path with no config answers 404. */
public class ConfigServer {
	public final Map<String, String> configs = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public ConfigServer() throws IOException {
		// Port 0 lets the system pick a free port; url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String config = configs.get(exchange.getRequestURI().getPath());
			byte[] body = config == null ? new byte[0] : config.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends headers with no body, which is what a 404 needs. An empty
			// config string likewise goes out as a 200 with no body.
			exchange.sendResponseHeaders(config == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
