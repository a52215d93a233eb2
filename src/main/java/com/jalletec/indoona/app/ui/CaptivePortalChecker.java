/*
 * A singleton that decides when to open the captive-portal screen. performCheck runs only if the
 * main server config can be loaded, and it suppresses repeat launches for two minutes while the
 * network name stays the same; resetCheckTimer restarts that window. isCaptivePortal separately
 * reports whether the config carries a valid captive-portal test URL.
 */
package com.jalletec.indoona.app.ui;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.CaptivePortalActivity;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.parser.ServerConfigParser;
import com.jalletec.indoona.core.util.ConnectionPolicy;
import com.jalletec.indoona.core.util.CurrencyUtils;

import org.json.JSONObject;

public class CaptivePortalChecker {

    private static CaptivePortalChecker instance;

    private long lastCheckTime = 0;

    private String lastNetworkId = null;


    public static CaptivePortalChecker getInstance() {
        if (null == instance) {
            instance = new CaptivePortalChecker();
        }
        return instance;
    }

    private CaptivePortalChecker() {

    }

    public boolean isCaptivePortal() {
        JSONObject responseObj = ApiAuthManager.loadMainConfig(true);
        String url = (null != responseObj) ? ServerConfigParser.getCaptivePortalTestUrl(responseObj) : null;
        if (!ConnectionPolicy.isValidUrl(url)) {
            return false;
        }
        return true;
    }

    public void check() {
        performCheck(false);
    }

    public void performCheck(boolean force) {
        if (ApiAuthManager.loadMainConfig(true) == null) {
            return;
        }

        long now = System.currentTimeMillis();
        final String networkId = NetworkMonitor.getInstance().getNetworkName();

        // An unforced check is skipped only when the network matches the previous one and less
        // than 120000 ms (two minutes) have passed. For example, a call at t+60000 on the same
        // network returns, while one at t+130000 or on another network proceeds. A null
        // lastNetworkId, as on the first call, never skips.
        if(!force && (lastNetworkId != null && lastNetworkId.equals(networkId) && (now < lastCheckTime + 120000))){
            return;
        }

        lastCheckTime = now;
        lastNetworkId = networkId;

        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CaptivePortalActivity.start(Indoona.getAppContext());
            }
        });
    }

    public void resetCheckTimer(){
        lastCheckTime = System.currentTimeMillis();
    }
}
