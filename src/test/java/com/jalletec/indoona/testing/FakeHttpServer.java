package com.jalletec.indoona.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP server on 127.0.0.1 (a free port) for tests. A test registers the answer per method and
 * path with {@link #on}; several answers for the same method and path are given in turn, the last
 * one again and again. An unregistered request gets 404. Every request is recorded.
 */
public class FakeHttpServer {

	public static class Response {
		final int status;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Response(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		/** Adds a response header, e.g. header("Authorized", "chatappAuth realm=...") */
		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, String> headers = new HashMap<String, String>();
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		/** A request header by name, in any case. */
		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		/** A parameter from the query string or, for a form body, the body; null when absent. */
		public String param(String name) {
			String found = find(query, name);
			return found != null ? found : find(body, name);
		}

		private static String find(String encoded, String name) {
			if (encoded == null)
				return null;
			try {
				for (String pair : encoded.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name))
						return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return null;
		}

		@Override
		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "") + " " + body;
		}
	}

	private final HttpServer server;
	private final Map<String, List<Response>> responses = new HashMap<String, List<Response>>();
	private final List<Request> requests = new ArrayList<Request>();

	public FakeHttpServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** e.g. "http://127.0.0.1:4567" */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Registers the next answer to method (GET, POST...) on path (e.g. "/2/account/myself"). */
	public Response on(String method, String path, int status, String body) {
		try {
			return on(method, path, status, body.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The same with a body of bytes, e.g. a zip archive. */
	public synchronized Response on(String method, String path, int status, byte[] body) {
		Response response = new Response(status, body);
		String key = method + " " + path;
		if (!responses.containsKey(key))
			responses.put(key, new ArrayList<Response>());
		responses.get(key).add(response);
		return response;
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The last request to path, or null. */
	public synchronized Request last(String path) {
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).path.equals(path))
				return requests.get(i);
		return null;
	}

	/** The number of requests to path so far. */
	public synchronized int count(String path) {
		int count = 0;
		for (Request request : requests)
			if (request.path.equals(path))
				count++;
		return count;
	}

	/** Waits up to timeoutMs for a request to path; returns the last one, or null. */
	public Request await(String path, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		Request request;
		while ((request = last(path)) == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return request;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), new String(readAll(exchange.getRequestBody()), "UTF-8"));
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
			request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
		Response response;
		synchronized (this) {
			requests.add(request);
			List<Response> list = responses.get(request.method + " " + request.path);
			response = list == null ? new Response(404, new byte[0]) : list.size() > 1 ? list.remove(0) : list.get(0);
		}
		for (Map.Entry<String, String> header : response.headers.entrySet())
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		byte[] body = response.body;
		exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) != -1)
			bytes.write(buffer, 0, length);
		return bytes.toByteArray();
	}
}
