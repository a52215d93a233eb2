/*
 * Setup points the stored config at a local FakeHttpServer, stores the credentials and the
 * account, and seeds the session token t1 in PrefsCache, so requests can be signed without a first
 * authenticate. Each test runs MessagingService requests through its queue, then checks what the
 * server recorded and each request's result. Teardown destroys the service and stops the server.
 */
package com.jalletec.indoona.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MessagingService against a server on 127.0.0.1: media (the avatar) goes as multipart to REST
 * upload (the account's upload_api + "/2"), signed with the session token, whose renewal in an
 * answer is kept; its other requests go through the REST core and recover a 401 by authenticating.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

	private FakeHttpServer http;
	private JSONObject account;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		account = TestAccount.authResult(http, null);
		TestAccount.storeAuthResult(account);
		// The token is seeded directly so the upload below is signed with t1; the upload's answer
		// then replaces it with t2.
		PrefsCache.put(new PrefsCache.PrefEntry("KEY_PUBLIC_API_AUTHORIZATION_TOKEN", "chatappAuth realm=\"r1\",session_token=\"t1\",ttl=600", 0));
	}

	@After
	public void tearDown() {
		MessagingService.destroy(null);
		http.stop();
	}

	@Test
	public void theAvatarIsUploadedAsMultipartToRestUpload() throws Exception {
		http.on("POST", "/upload/2/avatar/upload", 200, "{\"url\":\"http://127.0.0.1/a.jpg\"}")
				.header("Authorized", "chatappAuth realm=\"r1\",session_token=\"t2\",ttl=600");
		MessagingService.AvatarUploadRequest upload = new MessagingService.AvatarUploadRequest(
				new ByteArrayInputStream("JPEGDATA".getBytes("UTF-8")), "avatar.jpg", null, null);
		assertTrue(Operations.run(MessagingService.getInstance(), upload));

		FakeHttpServer.Request request = http.last("/upload/2/avatar/upload");
		// The boundary changes from request to request, so only the prefix is compared.
		assertTrue(request.header("Content-Type").startsWith("multipart/form-data; boundary="));
		// The part carries the name "media", the file name given to the request and the stream's
		// bytes unchanged, and each header line ends with CRLF as multipart requires.
		assertTrue(request.body.contains("Content-Disposition: form-data; name=\"media\"; filename=\"avatar.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA\r\n"));
		assertTrue(request.header("Authorization").contains("session_token=\"t1\""));
		assertEquals("http://127.0.0.1/a.jpg", upload.getResult().getString("url"));
		// the renewed token is kept for the next requests
		assertTrue(PrefsCache.getString("KEY_PUBLIC_API_AUTHORIZATION_TOKEN", null).contains("t2"));
	}

	@Test
	public void otherRequestsGoToRestCoreAndRecoverAnExpiredSession() throws Exception {
		// The first answer is 401, then 200 on the retry that follows authenticate. This
		// authenticate answer has no Authorized header.
		http.on("POST", "/2/xmessaging/push_notification/suspend", 401, "");
		http.on("POST", "/2/xmessaging/push_notification/suspend", 200, "{}");
		http.on("POST", "/2/account/authenticate", 200, account.toString());
		assertTrue(Operations.run(MessagingService.getInstance(), new MessagingService.PushNotificationSuspendRequest("u2@chat.test", 3600)));
		FakeHttpServer.Request suspend = http.last("/2/xmessaging/push_notification/suspend");
		assertEquals("u2@chat.test", suspend.param("chat_xid"));
		// The integer ttl 3600 is sent as text.
		assertEquals("3600", suspend.param("ttl"));
		assertEquals(TestAccount.PASSWORD, http.last("/2/account/authenticate").param("password"));

		// the suspended chats come back as a list under "silent_chat_list"
		http.on("GET", "/2/xmessaging/push_notification/suspended", 200, "[{\"chat_xid\":\"u2@chat.test\"}]");
		MessagingService.SilentChatListRequest list = new MessagingService.SilentChatListRequest();
		assertTrue(Operations.run(MessagingService.getInstance(), list));
		assertEquals("u2@chat.test", list.getResult().getJSONArray("silent_chat_list").getJSONObject(0).getString("chat_xid"));
	}
}
