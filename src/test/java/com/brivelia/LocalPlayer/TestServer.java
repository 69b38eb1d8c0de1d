package com.brivelia.LocalPlayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP server on 127.0.0.1 that the JVM's proxy settings point every http request at, so the
 * hosts the code names are answered here. Unknown addresses get a 404.
 */
public class TestServer implements HttpHandler {

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
	/** The decoded query of the last request. */
	public volatile String lastQuery;

	public TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Serves body at the address that starts with url (host and path, query ignored). */
	public TestServer serve(String url, byte[] body) {
		bodies.put(url, body);
		return this;
	}

	public TestServer serve(String url, String body) {
		return serve(url, body.getBytes());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String url = "http://" + host + ex.getRequestURI().getPath();
		byte[] body = bodies.get(url);
		lastQuery = ex.getRequestURI().getQuery();
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
