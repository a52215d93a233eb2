package com.jalletec.indoona.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.Duration;

/**
 * The IMS node ranking that the queue service starts: 10 s later every node of the stored
 * configuration is probed, the one that answers becomes the primary node, and the winner is
 * reported to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ImsNodeRankingTest {

	private FakeHttpServer http;
	private ServerSocket liveNode;
	private ServiceController<QueueManagementService> queues;

	@After
	public void stop() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		queues.destroy();
		liveNode.close();
		http.stop();
	}

	@Test
	public void theNodeThatAnswersIsRankedFirstAndReported() throws Exception {
		http = new FakeHttpServer();
		http.on("POST", "/2/account/measure/send", 200, "{}");
		liveNode = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		ServerSocket closed = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		int deadPort = closed.getLocalPort();
		closed.close();

		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		JSONObject account = TestAccount.authResult(http, null);
		account.getJSONObject("configuration").put("voip", new JSONObject("{\"domain\":\"voip.test\",\"ims_nodes\":["
				+ "{\"name\":\"dead\",\"proxy_servers\":[\"127.0.0.1\"],\"proxy_ports\":[" + deadPort + "],\"turn_servers\":[\"127.0.0.1\"],\"turn_port\":1},"
				+ "{\"name\":\"live\",\"proxy_servers\":[\"127.0.0.1\"],\"proxy_ports\":[" + liveNode.getLocalPort() + "],\"turn_servers\":[\"127.0.0.1\"],\"turn_port\":1}]}"));
		TestAccount.storeAuthResult(account);
		queues = Robolectric.buildService(QueueManagementService.class).create();

		// The stored ranking is read on the storage queue; the test is booked 10 s after that.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		FakeHttpServer.Request report = http.await("/2/account/measure/send", 10000);

		assertNotNull(report);
		assertEquals("ims.nodes", report.param("namespace"));
		assertEquals("live", report.param("value"));
		assertEquals("live", ImsNodeRanking.getInstance().getPrimaryNode().getName());
	}
}
