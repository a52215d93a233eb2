/*
 * Runs the contact sync on the sync framework's worker thread. When the extras carry a true
 * "force" flag, it copies the device contacts from the ContactsService instance and passes them,
 * with the owning service, to ContactSyncHelper.performSync.
 */
package com.jalletec.indoona.core.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.Bundle;

import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.Logger;

import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
		
	private static final String logTag = SyncAdapter.class.getCanonicalName();

	private final Service service;

	public SyncAdapter(Service service, boolean autoInitialize) {
		// The autoInitialize argument is ignored and true is always passed.
		super(service.getApplicationContext(), true);
		this.service = service;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		Logger.d(logTag, " onPerformSync() called");
		
		// A sync without a true "force" extra returns without touching contacts.
		if (!extras.getBoolean("force",false)) {
			Logger.d(logTag, " - skipping due to missing manual flag");
			return;
		}

		ContactsService contactsService = ContactsService.getInstance();

		// If no ContactsService instance exists, nothing is synced.
		if (contactsService != null) {
			List<DeviceContact> deviceContacts = contactsService.getDeviceContactsCopy(); 
			ContactSyncHelper.performSync(service, account, deviceContacts);
		}

	}

}
