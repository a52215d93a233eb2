package com.jalletec.indoona.core.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.jalletec.indoona.app.Indoona;

public class SyncAccountManager
{

	/**
	 * Setup account with forced sync
	 */
	public static boolean setupAccount()
	{

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
		boolean setupComplete = pref.getBoolean("setup_complete", false );
		boolean newAccount = false;

		// Create account, if it's missing. (Either first run, or user has
		// deleted account.)
		Account account = null;
		AccountManager accountManager = AccountManager.get(Indoona.getAppContext());
		account = new Account(AccountConstants.accountName, "com.jalletec.indoona.account");
		// Returns false when the account already exists, so the syncable and auto-sync settings
		// are applied only on creation.
		if (accountManager.addAccountExplicitly(account, null, null))
		{
			Log.d("INDOONA3", "INDOONA CREATE account");
			// Inform the system that this account supports sync
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			// Inform the system that this account is eligible for auto sync
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			newAccount = true;
		}
		if (newAccount || !setupComplete)
		{
			requestSync();
			// Written after the request, so later calls request nothing unless the account is
			// recreated.
			pref.edit().putBoolean("setup_complete", true).commit();
			return true;
		}
		return false;
	}

	/**
	 * Removes all indoona accounts
	 */
	public static void removeAccounts()
	{
		AccountManager accountManager = AccountManager.get(
				Indoona.getAppContext());
		Account[] accounts = accountManager.getAccounts();
		for (int i = 0; i < accounts.length; i++)
		{
			// intern() returns the pooled instance, so == matches the literal whenever the strings
			// are equal.
			if (accounts[i].type.intern() == "com.jalletec.indoona.account")
			{
				accountManager.removeAccount(accounts[i], null, null);
			}
		}
	}

	/**
	 * Manually-request a sync for the account.
	 */
	public static void requestSync()
	{
		// The manual and expedited flags make the framework run the sync at once, ignoring backoff
		// and the auto-sync setting.
		Bundle settingsBundle = new Bundle();
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(new Account(AccountConstants.accountName,
				"com.jalletec.indoona.account"), ContactsContract.AUTHORITY,
				settingsBundle);		
	}
}
