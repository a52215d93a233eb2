/*
 * Runs a JDK HttpServer on a free local port that serves fixed HTML pages and one redirect. The
 * pages are read with OpenGraphParser directly and through GraphicQueue's OpenGraphTask. The first
 * test pins the parsing rules: only og: meta tags inside head count, the first tag of each name
 * wins, attributes may come in either order or quote style, and entities are decoded. The second
 * test checks how a task spreads the properties over a CacheEntry and when it fails. After each
 * test the queue is released and the server stopped.
 */
package com.jalletec.indoona.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.model.cache.OpenGraphParser;
import com.jalletec.indoona.core.operation.GraphicQueue.OpenGraphTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenGraphTest {

	/**
	 * The page has a repeated og:title, an upper-case META, a single-quoted description with an
	 * entity, a non-og description, two tags on one line, a self-closing tag and one og tag in
	 * body.
	 */
	private static final String ARTICLE = "<html>\n<head>\n<title>Page</title>\n"
			+ "<META property=\"og:title\" content=\"First title\">\n"
			+ "<meta property=\"og:title\" content=\"Second title\">\n"
			+ "<meta content='A \"quoted\" text &amp; more' property='og:description'>\n"
			+ "<meta name=\"description\" content=\"not open graph\">\n"
			+ "<meta property=\"og:type\" content=\"video\"><meta property=\"og:image\" content=\"http://img/1.png\">\n"
			+ "<meta property=\"og:video:duration\" content=\"95\" />\n"
			+ "</head>\n<body><meta property=\"og:site_name\" content=\"Body\"></body></html>\n";

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the real port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/article", 200, ARTICLE);
		serve("/minified", 200, "<html><head><meta property=\"og:title\" content=\"One line\"></head><body>"
				+ "<meta property=\"og:site_name\" content=\"Body\"></body></html>");
		serve("/clip", 200, "<head><meta property=\"og:title\" content=\"Clip\">"
				+ "<meta property=\"og:video:duration\" content=\"1:35\"></head>");
		serve("/plain", 200, "<head><meta property=\"og:description\" content=\"No title\"></head>");
		server.createContext("/moved", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// base is read when a request arrives, which is after it was set below, so the
				// redirect names the live port.
				exchange.getResponseHeaders().set("Location", base + "/article");
				// A length of -1 sends the 302 with no body.
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		GraphicQueue.release(null);
		server.stop(0);
	}

	@Test
	public void onlyTheFirstOpenGraphTagOfEachNameInTheHeadCounts() throws Exception {
		// The parser has to follow the redirect from /moved to /article.
		OpenGraphParser page = new OpenGraphParser(base + "/moved", true);
		assertEquals("First title", page.getProperty("title"));
		// This checks single quotes, content written before property, and &amp; decoded to &.
		assertEquals("A \"quoted\" text & more", page.getProperty("description"));
		assertEquals("video", page.getProperty("type"));
		assertEquals("http://img/1.png", page.getProperty("image"));
		assertEquals("95", page.getProperty("video:duration"));
		// The og tag in body is ignored, and so is the meta with name="description".
		assertNull(page.getProperty("site_name"));

		page = new OpenGraphParser(base + "/minified", true);
		// The same rule holds on a one-line page, so the end of head is found without relying on
		// line breaks.
		assertEquals("One line", page.getProperty("title"));
		assertNull(page.getProperty("site_name"));
		// With false, the same redirected URL yields no title.
		assertNull(new OpenGraphParser(base + "/moved", false).getProperty("title"));
	}

	@Test
	public void linkPreviewTaskFillsACacheEntryAndFailsOnABadDurationOrPage() throws Exception {
		String url = base + "/article";
		OpenGraphTask task = run(url);
		CacheEntry entry = task.getResult();
		// The page properties are spread over the entry: the URL becomes the account, type the
		// first name, title the last name, description the phone, image the email, and
		// og:video:duration the version.
		assertEquals(url, entry.getAccount());
		assertEquals("video", entry.getFirstName());
		assertEquals("First title", entry.getLastName());
		assertEquals("A \"quoted\" text & more", entry.getPhone());
		assertEquals("http://img/1.png", entry.getEmail());
		assertNull(entry.getPhotoUrl());
		assertEquals(95L, entry.getVersion());
		assertTrue(entry.isComplete());

		entry = run(base + "/plain").getResult();
		// /plain has no title and no duration, so the entry gets version 0 and is not complete.
		assertEquals(0L, entry.getVersion());
		assertFalse(entry.isComplete());

		task = run(base + "/clip");
		assertNull(task.getResult());
		// A duration written as "1:35" instead of a plain number like "95" makes the task fail
		// with error 4 and no result. /missing has no context on the server, which answers 404,
		// and it gives the same error.
		assertEquals(Integer.valueOf(4), task.getError());
		assertEquals(Integer.valueOf(4), run(base + "/missing").getError());
	}

	/**
	 * Enqueues the task with one runnable for both success and failure. It then idles the main
	 * looper every 10 ms, for up to 2000 rounds (about 20 s), because Robolectric runs callbacks
	 * posted there only when the looper is idled. A one-element array carries the flag out of the
	 * anonymous class.
	 */
	private OpenGraphTask run(String url) throws InterruptedException {
		final boolean[] called = new boolean[1];
		Runnable done = new Runnable() {
			@Override
			public void run() {
				called[0] = true;
			}
		};
		OpenGraphTask task = new OpenGraphTask(url);
		OperationQueue.enqueueOn(GraphicQueue.getOrCreateInstance(), task, new Handler(Looper.getMainLooper()), done, done, 0);
		for (int i = 0; i < 2000 && !called[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(called[0]);
		return task;
	}

	private void serve(String path, final int status, final String body) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The length is the UTF-8 byte count, not the string length, so the declared
				// length matches the body.
				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}
}
