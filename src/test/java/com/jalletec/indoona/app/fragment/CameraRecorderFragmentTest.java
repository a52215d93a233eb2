/*
 * Drives the chat's photo action end to end under Robolectric and checks the result. An offline
 * config and a cached auth result let the chat open, and one shadow back camera lets the recorder
 * take a picture. The recorder's result is then handed back to the chat, and the newest
 * conversation row must be a picture whose attachment is the file the recorder wrote.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.CameraRecorderActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.testing.Screens;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraRecorderFragmentTest {

	@Test
	public void aPhotoTakenFromTheChatIsConfirmedAndJoinsTheChatAsAPicture() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Screens.storeOfflineConfig();
		ApiAuthManager.setAuthResult(null);
		// The cached auth lives 86400 seconds, one day, so it outlasts the test; it carries
		// messaging credentials, the chat domains and picture limits of 1280x960 at compression
		// 0.8.
		PrefsCache.putWithExpiry("KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT", "{\"private\":{\"credentials\":{\"xmessaging\":{\"xid\":\"ann\",\"password\":\"p\"}}},\"configuration\":{"
				+ "\"xmessaging\":{\"domain\":\"chat.test\",\"group_domain\":\"group.chat.test\"},"
				+ "\"limits\":{\"picture_max_resolution\":[1280,960],\"picture_compression\":0.8}}}", 86400);
		// Camera id 0 is registered as back-facing so the recorder has a camera to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);

		ChatActivity chat = Screens.start(new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, "bob@chat.test"));
		chat.findViewById(R.id.action_photo).performClick();
		// The intent is kept because receiveResult below must get the same intent to route the
		// recorder's result to the chat.
		ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
		CameraRecorderActivity recorder = Screens.start(open.intent);
		recorder.findViewById(R.id.broadcaster_picture_record_bt).performClick();
		// The send button only appears after the capture. The loop polls every 20 ms, idling the
		// main looper each time, for at most 100 tries, about two seconds. If the button never
		// appears, the click below throws a NullPointerException.
		for (int i = 0; i < 100 && recorder.findViewById(R.id.broadcaster_send_bt) == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		recorder.findViewById(R.id.broadcaster_send_bt).performClick();
		assertTrue(recorder.isFinishing());
		File photo = new File(shadowOf(recorder).getResultIntent().getData().getPath());
		assertTrue(photo.isFile());

		// The looper is idled after the result is delivered so the chat adds the message before
		// the list is read.
		shadowOf(chat).receiveResult(open.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		StickyListHeadersListView messages = (StickyListHeadersListView) chat.findViewById(R.id.conversation_lv);
		Message2 sent = (Message2) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
		assertEquals("picture", sent.getOobName());
		assertEquals(photo.getPath(), sent.getAttachment().main.uri.getPath());
	}
}
