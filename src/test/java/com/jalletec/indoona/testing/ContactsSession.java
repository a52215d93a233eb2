package com.jalletec.indoona.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;

import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.sync.IndoonaSyncService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

/**
 * A registered user's session as far as contacts go: the device's address book (a
 * {@link FakeContactsProvider}), the REST core at a {@link FakeHttpServer}, the stored account,
 * and the queue and contacts services, created as Android creates them. On start ContactsService
 * reads the address book and uploads it (POST /2/contact/add); the server answers with the app
 * contacts given to {@link #start}. {@link #sync} runs the system Contacts sync.
 */
public class ContactsSession {

	public final FakeHttpServer http;
	public final FakeContactsProvider device;
	private ServiceController<QueueManagementService> queues;
	private ServiceController<ContactsService> contacts;
	private ServiceController<IndoonaSyncService> syncService;

	public ContactsSession() throws Exception {
		http = new FakeHttpServer();
		device = FakeContactsProvider.install();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
	}

	/**
	 * An app contact as the contact API lists it: xid, name, surname, its number in E.164 and the
	 * numbers it is known by.
	 */
	public static JSONObject appContact(String xid, String name, String surname, String e164) throws Exception {
		return new JSONObject().put("xid", xid).put("name", name).put("surname", surname).put("e164", e164)
				.put("msisdns", new JSONArray().put(e164));
	}

	/** Starts the services and waits (5 s at most) until the app contacts of the answer are known. */
	public ContactsService start(JSONObject... appContacts) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject contact : appContacts)
			list.put(contact);
		http.on("POST", "/2/contact/add", 200, new JSONObject().put("version", 1).put("indoona_contacts", list).toString());
		queues = Robolectric.buildService(QueueManagementService.class).create();
		contacts = Robolectric.buildService(ContactsService.class).create();
		ContactsService service = contacts.get();
		for (int i = 0; i < 500 && service.getIndoonaContacts().size() < appContacts.length; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("app contacts not received", service.getIndoonaContacts().size() == appContacts.length);
		return service;
	}

	/** Destroys ContactsService and creates it again, as after the app's process is restarted. */
	public ContactsService restartContacts() {
		contacts.destroy();
		contacts = Robolectric.buildService(ContactsService.class).create();
		return contacts.get();
	}

	/**
	 * Plays the sync framework: binds the app's sync service (which binds ContactsService) and has
	 * its adapter run a sync of the account, as the system does after ContentResolver.requestSync.
	 */
	public void sync(Account account, Bundle extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("android.content.SyncAdapter").setClass(app, IndoonaSyncService.class);
		if (syncService == null) {
			Intent contactsIntent = new Intent(app, ContactsService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(contactsIntent,
					new ComponentName(app, ContactsService.class), contacts.get().onBind(contactsIntent));
			syncService = Robolectric.buildService(IndoonaSyncService.class, bind).create();
			shadowOf(Looper.getMainLooper()).idle();
		}
		final CountDownLatch finished = new CountDownLatch(1);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(syncService.get().onBind(bind)).startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished.countDown();
			}
		}, ContactsContract.AUTHORITY, account, extras);
		assertTrue("sync not finished", finished.await(5, TimeUnit.SECONDS));
	}

	public void stop() {
		if (syncService != null)
			syncService.destroy();
		if (contacts != null)
			contacts.destroy();
		if (queues != null)
			queues.destroy();
		http.stop();
		TestAccount.reset();
	}
}
