/*
 * Runs HttpUtil against a real HttpServer on a free loopback port that is created before each test
 * and stopped after it. The /echo handler copies what each request carried into shared fields. A
 * test therefore sends with HttpUtil, calls getResponseCode so that the exchange completes, and
 * only then asserts on those fields. /list, /html and /moved give fixed answers for array parsing,
 * non-JSON replies and redirects. Failures show up as null connections and a response code of -1.
 */
package com.jalletec.indoona.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	/**
	 * Rebuilt for every test, because stopServer shuts it down after each one.
	 */
	private HttpServer server;
	private String base;

	// what the server saw of the last request
	private String method, query, contentType, authorization, body;

	@Before
	public void startServer() throws IOException {
		// Port 0 picks any free port, and a backlog of 0 leaves the queue length at the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				method = exchange.getRequestMethod();
				query = exchange.getRequestURI().getRawQuery();
				contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				authorization = exchange.getRequestHeaders().getFirst("Authorization");
				// The body is read as UTF-8 text so that form and multipart bodies can be compared
				// with expected strings.
				body = new String(readAll(exchange.getRequestBody()), "UTF-8");
				respond(exchange, 200, "{\"ok\":true}");
			}
		});
		server.createContext("/list", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange, 200, "[\"a\",\"b\"]");
			}
		});
		server.createContext("/html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange, 200, "<html>portal</html>");
			}
		});
		server.createContext("/moved", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				readAll(exchange.getRequestBody());
				// The Location header points back at /echo. A client that follows redirects
				// therefore ends with 200, while one that does not sees the 302.
				exchange.getResponseHeaders().set("Location", base + "/echo");
				respond(exchange, 302, "");
			}
		});
		server.start();
		// The base URL is built only after the bind, because the real port is unknown until port 0
		// has been resolved.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void getSendsParamsInTheQueryAndHeaders() {
		Map<String, Object> params = new LinkedHashMap<>();
		// Form encoding turns "a b&c" into a+b%26c and the Integer 20 into "20". The null max_id
		// is left out of the query entirely.
		params.put("chat_xid", "a b&c");
		params.put("count", 20);
		params.put("max_id", null);
		HttpURLConnection connection = HttpUtil.openGet(base + "/echo", params,
				Collections.singletonMap("Authorization", "Token t1"));

		// The handler fills the fields only once the request has gone out, so the response code
		// has to be read before they are checked.
		assertEquals(200, HttpUtil.getResponseCode(connection));
		assertTrue(HttpUtil.fetchJson(connection).optBoolean("ok"));
		assertEquals("GET", method);
		assertEquals("chat_xid=a+b%26c&count=20", query);
		assertEquals("Token t1", authorization);

		// a url that already has a query gets the params appended
		HttpUtil.getResponseCode(HttpUtil.openGet(base + "/echo?v=2", Collections.singletonMap("x", "1"), null));
		assertEquals("v=2&x=1", query);
	}

	@Test
	public void postSendsAFormBodyAndFollowsRedirectsOnlyWhenAsked() {
		Map<String, String> params = new LinkedHashMap<>();
		// The leading + has to arrive as %2B, because an unencoded + would be read back as a
		// space; "p w" becomes p+w.
		params.put("msisdn", "+39123");
		params.put("password", "p w");
		HttpURLConnection connection = HttpUtil.openPost(base + "/echo", params, null);

		assertEquals(200, HttpUtil.getResponseCode(connection));
		assertEquals("POST", method);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("msisdn=%2B39123&password=p+w", body);

		// With the flag false the 302 is returned as is. With true the POST follows Location to
		// /echo and ends with 200.
		assertEquals(302, HttpUtil.getResponseCode(HttpUtil.openPostWithMode(base + "/moved", params, null, false)));
		assertEquals(200, HttpUtil.getResponseCode(HttpUtil.openPostWithMode(base + "/moved", params, null, true)));
	}

	@Test
	public void multipartPostSendsTextPartsAndFiles() throws IOException {
		// A one-element array lets the anonymous stream record its close from inside the subclass.
		final boolean[] closed = { false };
		InputStream media = new ByteArrayInputStream("JPEGDATA".getBytes("UTF-8")) {
			@Override
			public void close() throws IOException {
				closed[0] = true;
			}
		};
		// All three file maps use the key "file", which ties the stream, its MIME type and its
		// file name to a single part.
		HttpURLConnection connection = HttpUtil.openMultipartPost(base + "/echo",
				Collections.singletonMap("chat_xid", "peer@host"),
				Collections.singletonMap("Authorization", "Token t1"),
				Collections.singletonMap("file", media),
				Collections.singletonMap("file", "image/jpeg"),
				Collections.singletonMap("file", "photo.jpg"));

		assertEquals(200, HttpUtil.getResponseCode(connection));
		// openMultipartPost closes the media stream it was handed.
		assertTrue(closed[0]);
		assertEquals("Token t1", authorization);
		// The boundary is read from the Content-Type header; the 9 skips the length of
		// "boundary=".
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		assertTrue(contentType.startsWith("multipart/form-data"));
		// The text part comes before the file part, every line ends with CRLF, and the body closes
		// with the boundary followed by "--".
		assertEquals("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"chat_xid\"\r\n\r\npeer@host\r\n"
				+ "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\nJPEGDATA\r\n"
				+ "--" + boundary + "--\r\n", body);
	}

	@Test
	public void readsArraysAndGivesNullOrMinusOneOnFailures() throws IOException {
		// /list answers a two-element JSON array.
		assertEquals(2, HttpUtil.fetchJsonArray(HttpUtil.openGet(base + "/list", null, null)).length());
		// a captive portal answers html where json is expected
		assertNull(HttpUtil.fetchJson(HttpUtil.openGet(base + "/html", null, null)));

		// Binding and then closing a socket yields a port with nothing listening, so a connection
		// to it is refused.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		String unreachable = "http://127.0.0.1:" + closedPort + "/x";
		// A failed connection gives null from both the GET and the POST opener instead of an
		// exception, and getResponseCode turns a null connection into -1.
		assertNull(HttpUtil.openGet(unreachable, null, null));
		assertNull(HttpUtil.openPost(unreachable, null, null));
		assertEquals(-1, HttpUtil.getResponseCode(null));
	}

	private static void respond(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		// For HttpServer, a length of -1 means no body, which the empty 302 answer needs; a length
		// of 0 would mean a chunked body.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}
}
