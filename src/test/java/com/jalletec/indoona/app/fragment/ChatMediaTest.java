/*
 * Robolectric tests that drive the chat screen's media actions against fake HTTP and XMPP servers
 * running in the same process. The actions covered are picking a file or gallery pictures, sharing
 * a contact card, listing a chat's files, and downloading, opening and deleting received files.
 * Each test queues canned HTTP replies with http.on before it acts, clicks views, hands activity
 * results back with receiveResult, and pumps the runner so background work can finish.
 * Sent.request and Sent.stanza then fetch what reached each server. setUp must store the account's
 * config and auth result before any activity starts, and openChat waits for the chat's archive
 * request before a test goes on.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatMediaListActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.activity.ShareContactActivity;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.util.CacheFiles;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeContactsProvider;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.Sent;
import com.jalletec.indoona.testing.TestAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Media jobs from the chat screen, with the app's services talking to an XMPP server and a REST
 * upload server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

	/**
	 * Full JID of the other party; outgoing stanzas are checked for to="PEER", while its local
	 * part u2 is what the upload body and the media list's chat_xid carry.
	 */
	private static final String PEER = "u2@" + TestAccount.DOMAIN;
	/**
	 * JUnit builds a new test instance for each test, so every test gets its own runner and app
	 * state.
	 */
	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;

	@Before
	public void setUp() throws Exception {
		// Both servers are created before the config is written, because the stored config and
		// auth result embed their addresses.
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		// Config first, then its server address and credentials, so the auth result stored last
		// completes the account.
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.pointConfigAt(http);
		TestAccount.storeCredentials();
		JSONObject account = TestAccount.authResult(http, xmpp);
		// Adds a file size limit of 1000000 to the configuration before it is stored; the files
		// the tests send, 11 bytes of text or a 40 by 30 PNG, are far below it.
		account.getJSONObject("configuration").put("limits", new JSONObject().put("file_max_size", 1000000));
		TestAccount.storeAuthResult(account);
	}

	@After
	public void tearDown() throws Exception {
		// The runner stops before the servers, so the app is shut down while its connections still
		// have a live peer.
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	private ChatActivity openChat() throws Exception {
		// Starts the chat addressed by its peer JID extra and returns the activity only after the
		// wait below succeeds.
		ChatActivity chat = (ChatActivity) runner.start(new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, PEER));
		// The condition is met once any stanza received by the fake server mentions the archive
		// retrieval namespace, meaning the chat has loaded far enough to ask for its history.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return xmpp.stanzas().toString().contains("urn:xmpp:archive_retrieve");
			}
		}));
		return chat;
	}

	/** Job 27: a picked file is uploaded to REST upload, then announced to the peer with its file id. */
	@Test
	public void aPickedFileIsUploadedAndSentAsAnOobMessage() throws Exception {
		// The canned upload reply's size of 11 matches "hello notes", which is 11 bytes in UTF-8,
		// and its id f77 is what the peer's message must carry.
		http.on("POST", "/upload/2/xmessaging/file_upload", 200, "{\"id\":\"f77\",\"type\":\"file\",\"name\":\"notes.txt\","
				+ "\"file\":{\"url\":\"" + http.url() + "/files/f77\",\"mime_type\":\"text/plain\",\"size\":11}}");
		// Registers one activity for the file picker intent, so resolving that intent on the
		// shadowed package manager finds a match.
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "documents";
		picker.activityInfo.name = "documents.Picker";
		shadowOf(runner.app.getPackageManager()).addResolveInfoForIntent(IntentUtils.createFilePickerIntent(), picker);
		// The file lives in the app's cache dir, and its file URI is handed back as the picker's
		// result below.
		File file = new File(runner.app.getCacheDir(), "notes.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("hello notes".getBytes("UTF-8"));
		out.close();

		ChatActivity chat = openChat();
		chat.findViewById(R.id.action_file).performClick();
		// The chat's pick intent must be kept, because receiveResult matches the result to the
		// request through that same intent.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// Delivers RESULT_OK with the file's URI as data, as a document picker would.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		runner.pump();

		// The multipart body must hold the file's contents, its name and the peer's local part u2.
		FakeHttpServer.Request upload = Sent.request(runner, http, "/upload/2/xmessaging/file_upload");
		assertNotNull(upload);
		assertTrue(upload.body, upload.body.contains("hello notes") && upload.body.contains("notes.txt")
				&& upload.body.contains("u2"));
		// The announcement is found by the oob namespace; it carries the server's id f77, not the
		// local file name.
		String message = Sent.stanza(runner, xmpp, "indoona:x:oob");
		assertNotNull(message);
		assertTrue(message, message.contains("to=\"" + PEER + "\"") && message.contains("f77"));
	}

	/** Job 27: two pictures ticked in the gallery of the device's images are uploaded and sent to the peer as two pictures. */
	@Test
	public void picturesPickedFromTheGalleryAreUploadedAndSent() throws Exception {
		// Two replies for one route, one per picture; the test looks for both ids afterwards, so
		// it does not depend on which picture received which id.
		http.on("POST", "/upload/2/xmessaging/file_upload", 200, "{\"id\":\"p1\",\"type\":\"picture\",\"name\":\"sea.jpg\",\"file\":{\"url\":\"" + http.url() + "/files/p1\"}}");
		http.on("POST", "/upload/2/xmessaging/file_upload", 200, "{\"id\":\"p2\",\"type\":\"picture\",\"name\":\"hill.jpg\",\"file\":{\"url\":\"" + http.url() + "/files/p2\"}}");
		// Display names end in .png, yet the upload checks below look only for the stems "sea-"
		// and "hill-" in the multipart filenames.
		picture("sea.png");
		picture("hill.png");

		ChatActivity chat = openChat();
		chat.findViewById(R.id.action_gallery).performClick();
		runner.pump();
		// The selector dialog is found under its class's canonical name as the tag, and item 0 of
		// its list is clicked.
		DialogFragment selector = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag(SelectorDialog.class.getCanonicalName());
		((AlertDialog) selector.getDialog()).getListView().performItemClick(null, 0, 0);
		runner.pump();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The gallery activity is started from the exact intent the chat asked for, so its result
		// can be routed back with that intent.
		MultiImagePickerGalleryActivity gallery = (MultiImagePickerGalleryActivity) runner.start(pick);
		// The gallery fragment's root view is used as the GridView whose cells are ticked.
		GridView grid = (GridView) gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_fragment).getView();
		// Positions 0 and 1 are the two images just inserted into MediaStore.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		shadowOf(gallery).clickMenuItem(R.id.action_done);
		// The gallery's own result code and intent are passed to the chat, as the system would
		// pass them on finish.
		shadowOf(chat).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		runner.pump();

		for (String id : new String[] {"p1", "p2"}) {
			// Each picture message is found by its id inside a url element and must be a "picture"
			// oob addressed to the peer.
			String message = Sent.stanza(runner, xmpp, "<url>" + id + "</url>");
			assertNotNull(message);
			assertTrue(message, message.contains("to=\"" + PEER + "\"") && message.contains("<name>picture</name>"));
		}
		// Exactly two upload calls: one per ticked picture.
		assertEquals(2, http.count("/upload/2/xmessaging/file_upload"));
		String uploads = http.requests().toString();
		assertTrue(uploads.contains("filename=\"sea-") && uploads.contains("filename=\"hill-"));
	}

	/** Adds a picture to the device's images as an app saves one: a row of MediaStore, which names its file, then the file. */
	private void picture(String name) throws Exception {
		// DISPLAY_NAME and MIME_TYPE are the only columns given; the row's file path is read back
		// from the inserted URI.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri image = runner.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// MediaUtils resolves the new row's URI to the path the row names, and the picture is
		// written there.
		File file = new File(MediaUtils.getFilePathFromUri(runner.app, image));
		// The parent directory may not exist yet under the test file system.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A 40 by 30 ARGB_8888 bitmap written as PNG; PNG is lossless, so the quality of 100 has
		// no effect.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Job 30: an app contact picked as a card goes to the peer as a contact extension with its name, surname and number. */
	@Test
	public void aPickedContactIsSentAsACard() throws Exception {
		ChatActivity chat = openChat();
		chat.findViewById(R.id.action_contact).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The contact pick goes to ShareContactActivity, checked by its component's class name.
		assertEquals(ShareContactActivity.class.getName(), pick.getComponent().getClassName());
		// The assertions below tie the value given to setLastName to name, the one given to
		// setSurname to surname, and the one given to setFirstName to phone in the card.
		Person anna = new Person();
		anna.setLastName("Anna");
		anna.setSurname("Rossi");
		anna.setFirstName("+393330000001");
		anna.setAvatar(http.url() + "/avatar/anna.jpg");
		// The picked Person comes back under EXTRA_CONTACT, as ShareContactActivity's result would
		// carry it.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(ShareContactActivity.EXTRA_CONTACT, anna));
		runner.pump();

		// The card is found by its contact extension namespace and must be addressed to the peer.
		String card = Sent.stanza(runner, xmpp, "indoona:x:contact");
		assertNotNull(card);
		assertTrue(card, card.contains("to=\"" + PEER + "\"") && card.contains("<name>Anna</name>")
				&& card.contains("<surname>Rossi</surname>") && card.contains("<phone>+393330000001</phone>"));
	}

	/**
	 * Job 30: a device contact's number unticked on the share screen stays out of the card after its
	 * row's view is reused for the other number, as a scrolling list reuses rows.
	 */
	@Test
	public void anUntickedNumberStaysOutOfTheCardWhenItsRowIsReused() throws Exception {
		// One device contact with two numbers that share a prefix and differ only in their last
		// four digits, which the loop below uses to find them.
		FakeContactsProvider.install().addContact("Bob Bianchi", "+393332220001", "+393332220002");
		ChatActivity chat = openChat();
		chat.findViewById(R.id.action_contact).performClick();
		// The share screen is started from the chat's pick intent rather than through the chat's
		// result.
		ShareContactActivity share = (ShareContactActivity) runner.start(shadowOf(chat).getNextStartedActivityForResult().intent);
		final RecyclerView contacts = (RecyclerView) share.findViewById(R.id.list);
		// Waits until the contacts list shows at least two rows, then opens the last one.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getChildCount() >= 2;
			}
		}));
		contacts.getChildAt(contacts.getChildCount() - 1).performClick();
		runner.pump();
		// The entry list shows the chosen contact's rows; the wait for exactly seven child views
		// ensures the rows are laid out before they are clicked.
		final ListView rows = (ListView) share.findViewById(R.id.lv_entries);
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 7;
			}
		}));
		int first = -1, second = -1;
		// Finds the adapter positions of the two numbers by suffix; items that are not
		// DeviceContactEntry are skipped.
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItemAtPosition(i);
			if (item instanceof DeviceContact.DeviceContactEntry && ((DeviceContact.DeviceContactEntry) item).getAddress().endsWith("0001"))
				first = i;
			if (item instanceof DeviceContact.DeviceContactEntry && ((DeviceContact.DeviceContactEntry) item).getAddress().endsWith("0002"))
				second = i;
		}
		// the first number is unticked, then its row's view is bound to the second number
		rows.performItemClick(rows.getChildAt(first), first, first);
		runner.pump();
		// Calling getView with the first number's row view as convertView rebinds that same view
		// to the second number, as a recycling list would.
		rows.getAdapter().getView(second, rows.getChildAt(first), rows);
		// Done sets the result intent that is read back below.
		shadowOf(share).clickMenuItem(R.id.action_done);

		DeviceContact card = (DeviceContact) shadowOf(share).getResultIntent().getSerializableExtra(ShareContactActivity.EXTRA_CONTACT);
		// The second number must be the card's last entry, and no entry may hold the unticked
		// first number.
		assertEquals("+393332220002", card.getEntries().get(card.getEntries().size() - 1).getAddress());
		for (DeviceContact.DeviceContactEntry entry : card.getEntries())
			assertFalse("the unticked number is in the card", entry.getAddress().equals("+393332220001"));
	}

	/** Job 29: a chat's media list asks REST core for the chat's files and shows them. */
	@Test
	public void theMediaListShowsTheChatsFilesFromTheServer() throws Exception {
		// The first gallery reply lists two files of different types with their message ids and
		// times; total_count is sent as a string.
		http.on("GET", "/2/xmessaging/file_gallery", 200, "{\"total_count\":\"2\",\"files\":["
				+ "{\"id\":\"f1\",\"type\":\"picture\",\"message_id\":\"m1\",\"message_time\":1000,\"file\":{\"url\":\"" + http.url() + "/f1.jpg\",\"mime_type\":\"image/jpeg\"}},"
				+ "{\"id\":\"f2\",\"type\":\"file\",\"message_id\":\"m2\",\"message_time\":2000,\"name\":\"a.pdf\",\"file\":{\"url\":\"" + http.url() + "/f2.pdf\",\"mime_type\":\"application/pdf\"}}]}");
		// A second reply on the same route, empty with total_count 0, queued after the first.
		http.on("GET", "/2/xmessaging/file_gallery", 200, "{\"total_count\":\"0\",\"files\":[]}");
		// The chat is opened first so the session is established before the media list is started.
		openChat();
		// The list activity needs both the peer's xid u2 and its full JID.
		Activity list = runner.start(new Intent(runner.app, ChatMediaListActivity.class)
				.putExtra(ChatActivity.EXTRA_PEER_XID, "u2").putExtra(ChatActivity.EXTRA_PEER_JID, PEER));
		FakeHttpServer.Request request = Sent.request(runner, http, "/2/xmessaging/file_gallery");
		assertNotNull(request);
		// The request must name the chat by xid and ask for 100 files.
		assertEquals("u2", request.param("chat_xid"));
		assertEquals("100", request.param("count"));
		final RecyclerView gallery = (RecyclerView) list.findViewById(R.id.gallery);
		// The wait's result is not asserted; the assert that follows checks the item count after
		// the wait.
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return gallery.getAdapter() != null && gallery.getAdapter().getItemCount() == 2;
			}
		});
		// Two items, one for each file in the first reply.
		assertEquals(2, gallery.getAdapter().getItemCount());
	}

	/** Job 28: a received file's row downloads the file from its file_info URL on a tap, and opens it on a second. */
	@Test
	public void aReceivedFileDownloadsOnATapAndThenOpens() throws Exception {
		// file_info reply for f9; its size of 10 matches "milk, eggs", which is 10 bytes.
		http.on("GET", "/2/xmessaging/file_info", 200, "{\"id\":\"f9\",\"type\":\"file\",\"message_id\":\"r1\",\"name\":\"list.txt\","
				+ "\"file\":{\"url\":\"" + http.url() + "/files/f9\",\"mime_type\":\"text/plain\",\"size\":10}}");
		http.on("GET", "/files/f9", 200, "milk, eggs");
		ChatActivity chat = openChat();
		// The incoming oob message carries only the file id f9 in its url, so the app looks the
		// file up through file_info before it can download.
		xmpp.push("<message id='r1' from='" + PEER + "/phone' to='u1@" + TestAccount.DOMAIN + "' type='chat'>"
				+ "<x xmlns='indoona:x:oob'><name>file</name><url>f9</url></x></message>");
		final StickyListHeadersListView list = (StickyListHeadersListView) chat.findViewById(R.id.conversation_lv);
		// Waits until the newest row has a transfer, which means the file info has been attached
		// to the message.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0 && lastRow(list).getTransfer() != null;
			}
		}));
		// Adapter positions exclude the wrapped ListView's header views while click positions
		// include them, so the header count is added; with one message and no headers the row is
		// 0.
		int row = list.getAdapter().getCount() - 1 + list.getWrappedList().getHeaderViewsCount();
		list.getWrappedList().performItemClick(null, row, 0);
		assertNotNull(Sent.request(runner, http, "/files/f9"));
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				// The first click starts the download; the state must reach DOWNLOADED before the
				// second click opens the file.
				return Message2.DownloadState.DOWNLOADED.equals(lastRow(list).getDownloadState());
			}
		}));

		list.getWrappedList().performItemClick(null, row, 0);
		runner.pump();
		// The last started activity must be a text/plain view of a local file holding the
		// downloaded bytes.
		Intent view = runner.startedActivities.get(runner.startedActivities.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("milk, eggs", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
	}

	/** Jobs 28 and 19: deleting one of two downloaded files removes that file's copy from the device and keeps the other's. */
	@Test
	public void deletingOneOfTwoDownloadedFilesKeepsTheOtherOnTheDevice() throws Exception {
		// Two file_info replies queued in the order the messages arrive below; sizes 5 and 6 match
		// "bread" and "cheese".
		http.on("GET", "/2/xmessaging/file_info", 200, "{\"id\":\"f1\",\"type\":\"file\",\"message_id\":\"r1\",\"name\":\"first.txt\","
				+ "\"file\":{\"url\":\"" + http.url() + "/files/f1\",\"mime_type\":\"text/plain\",\"size\":5}}");
		http.on("GET", "/2/xmessaging/file_info", 200, "{\"id\":\"f2\",\"type\":\"file\",\"message_id\":\"r2\",\"name\":\"second.txt\","
				+ "\"file\":{\"url\":\"" + http.url() + "/files/f2\",\"mime_type\":\"text/plain\",\"size\":6}}");
		http.on("GET", "/files/f1", 200, "bread");
		http.on("GET", "/files/f2", 200, "cheese");
		ChatActivity chat = openChat();
		// Both files are received and downloaded one after the other, so the second wait cannot
		// see the first message's row.
		final File first = receiveAndDownload(chat, "r1", "f1");
		final File second = receiveAndDownload(chat, "r2", "f2");
		assertTrue(first.exists() && second.exists());

		// ChatFragmentTest.select picks the row showing first.txt; the delete action is run on it
		// and its dialog confirmed with OK.
		ChatFragmentTest.select(runner, chat, "first.txt").performIdentifierAction(R.id.action_delete, 0);
		ChatFragmentTest.pressOk(runner, chat);
		// The delete request sent to the XMPP server must name message r1.
		assertNotNull(xmpp.await("msgid=\"r1\"", 20000));
		// the server confirms with the deletion pushed to the account's devices
		xmpp.push("<iq type='set' id='d1'><query xmlns='urn:xmpp:archive_delete'><delete_msg from='u1@" + TestAccount.DOMAIN
				+ "' to='" + PEER + "' msgid='r1'/></query></iq>");
		// Stops waiting as soon as either file disappears, so a wrong deletion is also caught; the
		// asserts below decide which one it was.
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return !first.exists() || !second.exists();
			}
		});
		assertTrue("the other file was removed from the device", second.exists());
		assertFalse("the deleted file is still on the device", first.exists());
		assertEquals("cheese", new String(Files.readAllBytes(second.toPath()), "UTF-8"));
	}

	/** Has the peer send a file, taps its row to download it; returns the file on the device. */
	private File receiveAndDownload(ChatActivity chat, String messageId, String fileId) throws Exception {
		// Pushes an incoming oob message from the peer's phone resource whose url holds only the
		// file id.
		xmpp.push("<message id='" + messageId + "' from='" + PEER + "/phone' to='u1@" + TestAccount.DOMAIN + "' type='chat'>"
				+ "<x xmlns='indoona:x:oob'><name>file</name><url>" + fileId + "</url></x></message>");
		final StickyListHeadersListView list = (StickyListHeadersListView) chat.findViewById(R.id.conversation_lv);
		final String id = messageId;
		// Checking the packet id makes the wait skip a newer row from an earlier call until this
		// message is last.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0
						&& id.equals(lastRow(list).getPacketId()) && lastRow(list).getTransfer() != null;
			}
		}));
		// The message is captured before the click, so the wait below polls this message's state
		// even if rows move.
		final Message2 message = lastRow(list);
		int row = list.getAdapter().getCount() - 1 + list.getWrappedList().getHeaderViewsCount();
		list.getWrappedList().performItemClick(null, row, 0);
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return Message2.DownloadState.DOWNLOADED.equals(message.getDownloadState());
			}
		}));
		// The downloaded copy's path comes from CacheFiles for chat u2 and the message's transfer.
		return CacheFiles.getCacheFile("u2", message.getTransfer());
	}

	/**
	 * Newest message in the conversation; callers check that the adapter has at least one item
	 * first.
	 */
	private static Message2 lastRow(StickyListHeadersListView list) {
		return (Message2) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}
}
