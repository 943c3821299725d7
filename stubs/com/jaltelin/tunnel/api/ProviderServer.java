package com.jaltelin.tunnel.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the provider's web API server, which can't be had here (JDK only). "activate"
 * stands in for the licence server and always refuses. "login" is a plain sign-in stand-in: any
 * non-empty user name and password get the SIP and tunnel settings the server was started with.
 * Run: main(port [sipHost sipPort tunnelPort tunnelRemotePort]); port 0 takes a free port.
 */
public final class ProviderServer {
	private final HttpServer server;

	public ProviderServer(int port, final String sipHost, final String sipPort, final String tunnelPort,
			final String tunnelRemotePort) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/activate", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, "OK\nrefused");
			}
		});
		server.createContext("/login", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				if (isEmpty(query.get("user")) || isEmpty(query.get("password"))) {
					answer(exchange, "ERROR\nUser name and password are required");
				} else {
					answer(exchange, "OK\n" + sipHost + "\n" + sipPort + "\n" + tunnelPort + "\n" + tunnelRemotePort);
				}
			}
		});
		server.start();
	}

	/**
	 * The URL to store as settings_key_activation_prefix_url.
	 */
	public String getPrefixUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ProviderServer server = new ProviderServer(Integer.parseInt(args[0]), arg(args, 1, "localhost"),
				arg(args, 2, "5060"), arg(args, 3, "1499"), arg(args, 4, "5060"));
		System.out.println("Provider API stand-in at " + server.getPrefixUrl());
	}

	private static String arg(String[] args, int index, String fallback) {
		return args.length > index ? args[index] : fallback;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
