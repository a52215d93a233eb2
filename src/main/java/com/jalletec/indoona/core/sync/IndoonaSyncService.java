/*
 * Android service that starts and binds ContactsService, keeps copies of its device and indoona
 * contact lists, and hands out the binder of a SyncAdapter to whoever binds to it. onCreate
 * registers a local broadcast receiver, starts and binds ContactsService, and creates the adapter;
 * the lists are first loaded when the connection arrives and later refreshed from the broadcasts.
 * onDestroy undoes the registration and binding and drops the adapter.
 */
package com.jalletec.indoona.core.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.ContactsService;

import java.util.ArrayList;
import java.util.List;

/**
 * User profiles synchronization service
 *
 */
public class IndoonaSyncService extends Service {
    /**
     * Sizes of the last stored lists; the receiver compares fresh list sizes against them to
     * decide whether to replace a list.
     */
    private int indoonaContactsSize;
    private int deviceContactsSize;
    private ContactsService contactsService;
    private boolean bound;
    /**
     * Result of bindService, kept so onDestroy unbinds even if the connection never arrived and
     * bound is still false.
     */
    private boolean bindRequested;
    private BroadcastReceiver receiver;
    private List<DeviceContact> deviceContacts;
    private List<Person> indoonaContacts;

    private ServiceConnection serviceConnection  = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ContactsService.LocalBinder b = (ContactsService.LocalBinder) binder;
            contactsService = b.getService();
            bound = true;
            // The load helpers read contactsService, so they return lists only once it is set
            // above; before that they return null.
            indoonaContacts = loadIndoonaContacts();
            deviceContacts = loadDeviceContacts();
            indoonaContactsSize = indoonaContacts.size();
            deviceContactsSize = deviceContacts.size();
        }
    };

    @Override
    public void onCreate() {

        deviceContactsSize=0;
        indoonaContactsSize=0;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A list is replaced only when its new size differs from the stored count: stored
                // 10 and now 12 replaces it, stored 10 and now 10 keeps the old list even if
                // entries changed. Each check calls the load helper again, and a null result while
                // unbound is skipped.
                if (ContactsService.ACTION_DEVICE_CONTACTS_UPDATED.equals(intent.getAction()))
                {
                    if ((loadDeviceContacts()!=null) && (deviceContactsSize!=loadDeviceContacts().size()))
                    {
                        deviceContacts = loadDeviceContacts();
                        deviceContactsSize =deviceContacts.size();
                        Log.d("INDOONA3", "INDOONA syncContacts ACTION_DEVICE_CONTACTS_UPDATED mDeviceContactsSize:"+deviceContactsSize);
                    }
                }
                else
                if (ContactsService.ACTION_INDOONA_CONTACTS_UPDATED.equals(intent.getAction()))
                {

                    if ((loadIndoonaContacts()!=null) && (indoonaContactsSize!=loadIndoonaContacts().size()) )
                    {
                        indoonaContacts = loadIndoonaContacts();
                        indoonaContactsSize = indoonaContacts.size();
                        Log.d("INDOONA3", "INDOONA syncContacts ACTION_INDOONA_CONTACTS_UPDATED mIndoonaContactsSize:"+indoonaContactsSize);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ContactsService.ACTION_DEVICE_CONTACTS_UPDATED);
        filter.addAction(ContactsService.ACTION_INDOONA_CONTACTS_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        Intent i = new Intent(this, ContactsService.class);
        // Starting as well as binding keeps ContactsService running past the unbind in onDestroy.
        startService(i);
        bindRequested = bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        synchronized ( lock ) {
            ensureSyncAdapter();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (bound || bindRequested) {
            unbindService(serviceConnection);
            bound = false;
            bindRequested = false;
        }
        if (syncAdapter != null) {
            // Nulling the static adapter affects every instance; the next onCreate builds a new
            // one.
            syncAdapter = null;
        }
        super.onDestroy();
    }

    /**
     * lock and syncAdapter are static, so one adapter is shared by every instance of this service
     * and its creation happens under the shared lock.
     */
    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    private void ensureSyncAdapter() {
        if (syncAdapter == null) {
            syncAdapter = new SyncAdapter(this, true);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binder for the sync framework
        return syncAdapter.getSyncAdapterBinder();
    }

    public ContactsService getContactsService() {
        return contactsService;
    }



    private List<DeviceContact> loadDeviceContacts() {
        return contactsService != null? contactsService.getDeviceContacts() : null;
    }
    /**
     * Returns null when unbound, an empty list when the service has no map, otherwise the map's
     * values copied into a new list in the map's iteration order.
     */
    private List<Person> loadIndoonaContacts() {
        List<Person> list = contactsService == null ? null : new ArrayList<Person>();
        if (contactsService!=null && contactsService.getIndoonaContacts()!=null)
        {
            for(Person p: contactsService.getIndoonaContacts().values())
            {
                list.add(p);
            }
        }
        return list;
    }

}
