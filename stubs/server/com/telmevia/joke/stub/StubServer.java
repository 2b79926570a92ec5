/*
 * Stand-in for the two web APIs that the app calls, the joke gateway and the timeline API, which
 * can't be had here. A small JDK HTTP server on 127.0.0.1:80 that answers from stubs/data/jokes.json
 * and serves the files in stubs/files; stubs/hosts points the app's host names at it.
 */
package com.telmevia.joke.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	private static final File DIR = new File("stubs");
	private static final String FILES_URL = "http://api.jokeapp.example/files/";

	private static HttpServer server;
	private static JsonObject data;
	/** The version that method=check offers; read from the data file, a test may change it. */
	public static String latestVersion;

	/** Starts the server; a second start is a no-op. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		data = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "data/jokes.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		latestVersion = data.get("latest_version").getAsString();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				File file = new File(DIR, path.substring(1));
				if (!file.isFile() || path.contains("..")) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
				}
				return;
			}
			boolean gateway = path.equals("/weibo/gateway.cgi");
			if (!gateway && !path.equals("/statuses/user_timeline.json")) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Any header beginning with "Basic " is accepted here without checking the
			// credentials, whereas the real APIs would verify them.
			if (auth == null || !auth.startsWith("Basic ")) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"joke\"");
				send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			Object answer;
			if (!gateway) {
				answer = page(params);
			} else if ("list".equals(params.get("method"))) {
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				result.put("total_count", data.getAsJsonArray("jokes").size());
				result.put("data", page(params));
				result.put("ad_pic_url", data.get("ad_pic_url").getAsString());
				result.put("ad_url", data.get("ad_url").getAsString());
				answer = result;
			} else if ("check".equals(params.get("method"))) {
				Map<String, String> result = new LinkedHashMap<String, String>();
				if (compareVersions(latestVersion, params.get("version")) > 0) {
					String file = data.get("update_file").getAsString();
					result.put("update", "1");
					result.put("url", FILES_URL + file);
					result.put("filename", file);
				} else {
					result.put("update", "0");
				}
				answer = result;
			} else {
				send(exchange, 400, "text/plain", "unknown method".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 200, "application/json;charset=UTF-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Jokes start..start+count-1, counting from 1 (defaults 1 and 20); the timeline's page n (from 1)
	 * starts at (n-1)*count+1.
	 */
	private static List<Object> page(Map<String, String> params) {
		int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
		int start = params.containsKey("start") ? Integer.parseInt(params.get("start"))
				: params.containsKey("page") ? (Integer.parseInt(params.get("page")) - 1) * count + 1 : 1;
		JsonArray all = data.getAsJsonArray("jokes");
		List<Object> jokes = new ArrayList<Object>();
		for (int i = Math.max(start, 1) - 1; i < start - 1 + count && i < all.size(); i++) {
			jokes.add(all.get(i));
		}
		return jokes;
	}

	/** Compares dot-separated numbers; a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong(x[i]) : 0;
			long q = i < y.length ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String contentType(String path) {
		if (path.endsWith(".png")) {
			return "image/png";
		}
		if (path.endsWith(".gif")) {
			return "image/gif";
		}
		return path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
