/*
 * Tracks whether any network is connected and republishes changes as a local broadcast, picks a
 * local IP address, names the current network, and holds an optional Wi-Fi lock. A single lazily
 * created instance registers a system connectivity receiver and a local app-to-background receiver
 * in its constructor; release() unregisters both and drops the instance. A per-network boolean
 * flag with an expiry is kept in two maps keyed by getNetworkName(). The maps are written to
 * storage when the app goes to background and read back asynchronously by reloadCache().
 * acquireNetworkLock() and releaseNetworkLock() share networkLockHeld and wifiLock, so a second
 * acquire does nothing until a release.
 */
package com.jalletec.indoona.core.analytics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.StorageManager.SerializableReadOperation;
import com.jalletec.indoona.core.operation.StorageManager.SerializableWriteOperation;
import com.jalletec.indoona.core.util.ConnectionPolicy;
import com.jalletec.indoona.core.util.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton class that monitors the network connection state and computes the IP address.
 */
public class NetworkMonitor {
    private static final String logTag = NetworkMonitor.class.getCanonicalName();

    /**
     * Action of the local broadcast sent whenever the connected state flips; it carries no extras,
     * so receivers must call isConnected() themselves.
     */
    public static final String connectivityAction = logTag + ".ACTION_NETWORK_CONNECTIVITY";

    /**
     * Created by getInstance() and cleared by release(), after which the next getInstance() builds
     * and registers a fresh monitor.
     */
    private static NetworkMonitor instance;

    /**
     * Set only when acquireNetworkLock() succeeds and cleared only by releaseNetworkLock(); while
     * it is true, acquire returns true without checking the network again.
     */
    private boolean networkLockHeld;
    /**
     * Non-null only while an acquired Wi-Fi lock is kept; a lock that was created but not acquired
     * is dropped straight away.
     */
    private WifiManager.WifiLock wifiLock;

    private WifiManager wifiManager;

    /**
     * Last state reported through connectivityAction; the receiver compares it with the live state
     * so a broadcast goes out only on a real change.
     */
    private boolean connected; // True if there is some network connection active.

    /**
     * Flags keyed by getNetworkName(); cachedExpiries holds an epoch-millisecond expiry for the
     * same keys, and an entry counts only while that expiry is in the future.
     */
    private final HashMap<String, Boolean> cachedFlags = new HashMap<String, Boolean>();
    private final HashMap<String, Long> cachedExpiries = new HashMap<String, Long>();

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // These extras are only logged; the decision below asks ConnectivityManager for
                // the live state instead.
                boolean notConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, Boolean.FALSE);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

                Logger.info(logTag, "Connectivity action: no_connectivity=" + notConnected + " is_failover=" + isFailover + " reason=" + reason);

                // Several system broadcasts can arrive for one change; flipping only on a mismatch
                // means two "connected" events in a row send one local broadcast, not two.
                if (connected != isConnected()) {
                    connected = !connected;

                    LocalBroadcastManager.getInstance(Indoona.getContext()).sendBroadcast(new Intent(connectivityAction));
                }
            }
        }
    };

    private BroadcastReceiver cacheReceiver;

    private NetworkMonitor() {
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Takes the baseline before the receiver is registered, so the first broadcast it handles
        // is compared against the state at construction time.
        connected = isConnected();
        Indoona.getContext().registerReceiver(connectivityReceiver, connectivityFilter);

        wifiManager = (WifiManager) Indoona.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Save the cache on Indoona.ACTION_APP_TO_BACKGROUND
        cacheReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (Indoona.ACTION_APP_TO_BACKGROUND.equals(action)) {
                    saveCache();
                }
            }
        };

        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addAction(Indoona.ACTION_APP_TO_BACKGROUND);

        // Listens through LocalBroadcastManager, so only broadcasts sent through that manager in
        // this process trigger saveCache().
        LocalBroadcastManager.getInstance(Indoona.getContext()).registerReceiver(cacheReceiver, cacheFilter);
    }

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }

        return instance;
    }

    public static void release() {
        if (instance != null) {
            // Each receiver is unregistered from the same place it was registered: the context for
            // connectivity, the local manager for the cache.
            Indoona.getContext().unregisterReceiver(instance.connectivityReceiver);
            LocalBroadcastManager.getInstance(Indoona.getContext()).unregisterReceiver(instance.cacheReceiver);

            instance = null;
        }
    }

    /**
     * Queries the system on every call rather than reading the connected field; with no active
     * network it returns false.
     */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) Indoona.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();

        return active != null ? active.isConnected() : false;
    }

    public void reloadCache() {
        loadCache();
    }

    /**
     * Returns a non-loopback address of the requested family, preferring a wlan/eth interface,
     * then rmnet, then any other. If enumeration yields nothing usable or throws, it falls back to
     * the local end of an outgoing TCP connection, and returns null if that fails too.
     */
    public String getLocalIpAddress(boolean reqIPv6) {
        String wlan = null;
        String rmnet = null;

        HashMap<String, InetAddress> addrMap = new HashMap<String, InetAddress>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                Logger.debug(logTag, "Computing local IP for interface: " + intf.getName());

                boolean isUp;

                try {
                    isUp = intf.isUp();
                }
                catch (Exception e) {
                    // If the up state cannot be read, the interface is kept, so a failed query
                    // never hides its addresses.
                    isUp = true;
                }

                if (!isUp) {
                    Logger.debug(logTag, "- interface " + intf.getName() + " is not up");
                    continue;
                }

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    Logger.debug(logTag, String.format("- host address: %s", inetAddress.getHostAddress()));

                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    // IPv6 link-local addresses are dropped because they are valid only on one
                    // link; other IPv6 addresses still pass.
                    if (inetAddress instanceof Inet6Address) {
                        Inet6Address addr = (Inet6Address) inetAddress;

                        if (addr.isLinkLocalAddress()) {
                            continue;
                        }
                    }

                    if (inetAddress instanceof Inet4Address && reqIPv6) {
                        continue;
                    }

                    if (inetAddress instanceof Inet6Address && !reqIPv6) {
                        continue;
                    }

                    // Keyed by interface name, so each interface keeps only the last qualifying
                    // address it listed.
                    addrMap.put(intf.getName(), inetAddress);
                }
            }

            Logger.debug(logTag, "Computed address map size is: " + addrMap.size());

            if (addrMap.size() > 0) {
                Iterator it = addrMap.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, InetAddress> pair = (Map.Entry<String, InetAddress>) it.next();

                    String name = pair.getKey();
                    InetAddress addr = pair.getValue();

                    // usb0 is excluded from the wlan/rmnet choice but stays in addrMap, so it can
                    // still come back as the last resort.
                    if (name.equals("usb0")) {
                        continue;
                    }

                    if (name.startsWith("wlan") || name.startsWith("eth")) {
                        wlan = addr.getHostAddress();
                    }
                    else if (name.startsWith("rmnet")) {
                        rmnet = addr.getHostAddress();
                    }
                }

                Logger.debug(logTag, "Found active network interfaces: wlan = " + wlan + " ; rmnet = " + rmnet);

                // Example: with wlan0 and rmnet0 both up, wlan0's address is returned when the
                // Wi-Fi policy allows it, and rmnet0's when only mobile is allowed.
                if (wlan != null && ConnectionPolicy.isWifiAvailable(Indoona.getContext())) {
                    return wlan;
                }
                else if (rmnet != null && ConnectionPolicy.isMobileAvailable(Indoona.getContext())) {
                    return rmnet;
                }
                else {
                    // Reached when neither preferred address is usable, e.g. only usb0 matched or
                    // both policies refuse; addrMap is non-empty here, so next() has an element,
                    // but which one is left to HashMap order.
                    String lastResort = addrMap.values().iterator().next().getHostAddress();

                    Logger.debug(logTag, "Last resort address: " + lastResort);

                    return lastResort;
                }
            }
        } catch (SocketException ex) {
            Logger.error(logTag, ex.toString());
        }

        // At this point, we've failed: try to figure out the IP using a live socket.
        String liveAddr = null;

        try {
            // Connecting makes the OS choose a source address; the host picked by reqIPv6 steers
            // it toward the requested family.
            Socket liveSocket = new Socket(reqIPv6 ? "ipv6.google.com" : "google.com", 80);

            liveAddr = liveSocket.getLocalAddress().getHostAddress();

            liveSocket.close();
        }
        catch (UnknownHostException uhex) {
            Logger.error(logTag, uhex.toString());
        }
        catch (IOException ioex) {
            Logger.error(logTag, ioex.toString());
        }

        Logger.debug(logTag, "Computed IP using a live socket: " + liveAddr);

        // Null when the connection could not be made.
        return liveAddr;
    }

    /**
     * Returns the Wi-Fi SSID, the fixed key "generic.mobile" for mobile and WiMAX, or null when
     * there is no active network, Wi-Fi is off or the type is anything else; the cached-flag
     * methods use it as their map key.
     */
    public String getNetworkName() {
        String selectedSsid = null;

        ConnectivityManager connMgr = Indoona.getConnectivityManager();

        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        if (netInfo == null) {
            Logger.error(logTag, "Failed to get Network information");
        }
        else {
            int netType = netInfo.getType();

            if (netType == ConnectivityManager.TYPE_WIFI) {
                if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                    Logger.debug(logTag, "WiFi not enabled");
                }
                else {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    if (wifiInfo != null) {
                        selectedSsid = wifiInfo.getSSID();
                    }
                }
            }
            else if (netType == ConnectivityManager.TYPE_MOBILE || netType == 6) {    // ConnectivityManager.TYPE_WIMAX
                selectedSsid = "generic.mobile";
            }
        }

        return selectedSsid;
    }

    /**
     * Returns true and marks the lock held when a network is usable: on Wi-Fi that means a Wi-Fi
     * lock was actually acquired, while on mobile it only means the subtype qualifies and no lock
     * object is taken. No active network, another network type or an unsuitable Wi-Fi state
     * returns false and leaves nothing held.
     */
    @SuppressLint("InlinedApi")
    public boolean acquireNetworkLock(boolean highlevel) {
        if (!networkLockHeld) {
            Logger.debug(logTag, "acquireNetworkLock()");

            ConnectivityManager connMgr = Indoona.getConnectivityManager();

            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

            if (netInfo == null) {
                Logger.error(logTag, "Failed to get Network information");

                return false;
            }

            int netType = netInfo.getType();
            int netSubType = netInfo.getSubtype();

            Logger.debug(logTag, String.format("netType=%d and netSubType=%d", netType, netSubType));

            boolean networkAvailable = false;

            if (netType == ConnectivityManager.TYPE_WIFI) {
                // A lock is kept only once it is acquired, and networkLockHeld then skips this
                // block until releaseNetworkLock() clears both.
                if (wifiLock == null) {
                    if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                        Logger.debug(logTag, "WiFi not enabled");

                        networkAvailable = false;
                    }
                    else {
                        // High performance lock when requested and supported, plain full lock otherwise
                        if (highlevel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag);
                        }
                        else {
                            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, logTag);
                        }

                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        if (wifiInfo != null && wifiLock != null) {
                            // The supplicant state is mapped to a coarse state, and the lock is
                            // acquired only while connecting, obtaining an address or connected;
                            // e.g. DISCONNECTED or SCANNING drops the new lock unacquired.
                            NetworkInfo.DetailedState connectionInfo = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

                            if (connectionInfo == NetworkInfo.DetailedState.CONNECTED
                                    || connectionInfo == NetworkInfo.DetailedState.CONNECTING
                                    || connectionInfo == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                                wifiLock.acquire();

                                networkAvailable = true;
                            }
                            else {
                                networkAvailable = false;
                                wifiLock = null;
                            }
                        }
                        else {
                            networkAvailable = false;
                            wifiLock = null;
                        }
                    }
                }
                else {
                    networkAvailable = false;
                }
            }
            else if (netType == ConnectivityManager.TYPE_MOBILE || netType == 6) {    // ConnectivityManager.TYPE_WIMAX
                // Accept UMTS and later, plus GPRS and EDGE
                if (netSubType >= TelephonyManager.NETWORK_TYPE_UMTS || netSubType == TelephonyManager.NETWORK_TYPE_GPRS || netSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    // With GPRS, EDGE and UMTS numbered 1, 2 and 3, every standard subtype passes
                    // except NETWORK_TYPE_UNKNOWN (0); LTE (13), for example, is accepted.
                    networkAvailable = true;
                }
                else {
                    networkAvailable = false;
                }
            }

            if (!networkAvailable) {
                Logger.debug(logTag, "No active network");

                return false;
            }
            else {
                networkLockHeld = true;
            }
        }

        return true;
    }

    /**
     * Releases the Wi-Fi lock only if it is still held, then clears the lock and the flag; with
     * nothing held it just resets the flag, and it returns true on every path.
     */
    public boolean releaseNetworkLock() {
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                Logger.debug(logTag, "releaseNetworkLock()");
                wifiLock.release();
            }

            wifiLock = null;
        }

        networkLockHeld = false;
        return true;
    }

    /**
     * Two reads chained on the storage queue, each with its callback on the main thread: the
     * expiry map is read only after the flag map came back as a HashMap. The in-memory maps are
     * replaced only when both reads succeed, so a missing or unreadable entry leaves the current
     * cache untouched.
     */
    private void loadCache() {
        final Handler handler = new Handler(Looper.getMainLooper());

        // Flags must be present
        final SerializableReadOperation readOp = new SerializableReadOperation(530, "turn_cache");

        OperationQueue.enqueueOn(StorageManager.trimCompleted(), readOp, handler, new Runnable() {

            @Override
            public void run() {
                Serializable out = (Serializable) readOp.getResult();

                if (out != null && out instanceof HashMap) {
                    final HashMap<String, Boolean> settingList = (HashMap<String, Boolean>) out;

                    // Expiration dates could be missing: in that case, no cached info will be loaded anyway
                    final SerializableReadOperation readExpOp = new SerializableReadOperation(531, "turn_cache_expire");

                    OperationQueue.enqueueOn(StorageManager.trimCompleted(), readExpOp, handler, new Runnable() {

                        @Override
                        public void run() {
                            Serializable out = (Serializable) readExpOp.getResult();

                            if (out != null && out instanceof HashMap) {
                                HashMap<String, Long> expList = (HashMap<String, Long>) out;

                                cachedFlags.clear();
                                cachedExpiries.clear();

                                Long exp;
                                for (String name : settingList.keySet()) {
                                    exp = expList.get(name);

                                    // Only unexpired entries survive a load: an entry that expired
                                    // one millisecond ago is dropped, and so is a flag with no
                                    // expiry.
                                    if (exp != null && exp > System.currentTimeMillis()) {
                                        cachedFlags.put(name, settingList.get(name));
                                        cachedExpiries.put(name, exp);
                                    }
                                }
                            }
                        }
                    }, null, 0L);
                }
            }
        }, null, 0L);
    }

    /**
     * Does nothing when StorageManager.trimCompleted() returns null. Otherwise it writes the flag
     * map and, in that write's main-thread callback, the expiry map, so the two are written in
     * that order; the second write has no callback.
     */
    private void saveCache() {
        if (StorageManager.trimCompleted() != null) {
            Handler handler = new Handler(Looper.getMainLooper());

            // Save also the expired entries: the load procedure extracts only valid ones
            SerializableWriteOperation writeOp = new SerializableWriteOperation(532, "turn_cache", cachedFlags);

            OperationQueue.enqueueOn(StorageManager.trimCompleted(), writeOp, handler, new Runnable() {

                @Override
                public void run() {
                    SerializableWriteOperation writeExpOp = new SerializableWriteOperation(533, "turn_cache_expire", cachedExpiries);

                    OperationQueue.enqueueOn(StorageManager.trimCompleted(), writeExpOp, null, null, null, 0L);
                }
            }, null, 0L);
        }
    }

    /**
     * Stores the flag for the current network with an expiry a week ahead, e.g. a call at epoch
     * 1,000 ms stores 604,801,000; with no network name nothing is stored.
     */
    public void setCachedFlag(boolean f) {
        String name = NetworkMonitor.getInstance().getNetworkName();

        if (name != null) {
            cachedFlags.put(name, f);
            // Entries expire after one week
            cachedExpiries.put(name, System.currentTimeMillis() + 604800000L);
        }
    }

    /**
     * Returns the stored flag only while its expiry is in the future; no network name, no entry or
     * an expired entry all give false.
     */
    public boolean getCachedFlag() {
        String name = NetworkMonitor.getInstance().getNetworkName();

        if (name != null) {
            Long exp = cachedExpiries.get(name);

            if (exp != null && exp > System.currentTimeMillis()) {
                Boolean fl = cachedFlags.get(name);

                if (fl != null) {
                    return fl;
                }
            }
        }

        return false;
    }
}
