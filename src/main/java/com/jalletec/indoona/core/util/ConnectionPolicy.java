/*
 * Static helpers that check network state through ConnectivityManager, test a URL's scheme, and
 * time a TCP connect to a host. Each call queries the system afresh; nothing is cached between
 * calls.
 */
package com.jalletec.indoona.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectionPolicy {

    /**
     * The active network may be of any type; with no network, info is null and the result is
     * false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileAvailable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * info is null where the device lacks that network type, giving false. The result can be true
     * even when another network is the active one.
     */
    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    /**
     * True only for an http or https url; null and empty give false.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * Milliseconds taken to open a TCP connection to host:port, or -1 when it fails or takes
     * longer than timeoutMs.
     */
    public static long measureLatency(String host, int port, int timeoutMs) {
        Socket socket = new Socket();
        try {
            // The start time is taken before the InetSocketAddress is built, so host name
            // resolution counts toward the latency. An unresolvable host makes connect throw,
            // which gives -1.
            long start = System.currentTimeMillis();
            // A timeoutMs of 0 means no timeout.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return System.currentTimeMillis() - start;
        } catch (IOException e) {
            return -1;
        } finally {
            // Closes the socket after both a success and a failure.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
