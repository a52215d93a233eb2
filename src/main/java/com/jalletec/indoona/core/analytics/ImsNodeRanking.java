/*
 * Ranks IMS servers for each network by measured connect latency and hands out the current
 * primary, group and relay choices from that ranking. When the current network has no valid
 * ranking, it falls back to the pool built from the auth configuration. start reads the saved
 * rankings from storage and then books a connectivity test; network broadcasts and expired or
 * mismatched rankings book further tests. A test claims the network under indexLock, starts one
 * probe thread per server and one indexing thread that waits, sorts by latency and stores a
 * ranking valid for three days. The ranking cache is shared by these threads under its own monitor
 * and is written back to storage after changes.
 */
package com.jalletec.indoona.core.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.ui.CaptivePortalChecker;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.model.ImsServer;
import com.jalletec.indoona.core.model.ServerPool;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.ConnectionPolicy;
import com.jalletec.indoona.core.util.CurrencyUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.VoipConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImsNodeRanking {

    private static final String logTag = ImsNodeRanking.class.getCanonicalName();

    /**
     * Held for the process; releaseInstance clears it, so the next getInstance builds a new
     * instance and registers a fresh receiver.
     */
    private static ImsNodeRanking instance;

    /**
     * Rankings keyed by network name, guarded by synchronizing on the map itself; where indexLock
     * is needed too, it is taken first, and that order has to be kept so two threads never wait on
     * each other.
     */
    HashMap<String, ServerPool> rankingCache = new HashMap<>();
    
    /**
     * Pool built from the auth configuration with expiry 0; it is the fallback whenever no valid
     * ranking exists and the source of the server list that a test ranks.
     */
    ServerPool authData;
    /**
     * Network currently claimed by a running test, or null; read and written under indexLock.
     */
    private String indexingNetwork;
    /**
     * Servers being ranked in the running test; probe threads update entries and the indexing
     * thread sorts them, both under indexLock.
     */
    private List<ImsServer> sortedNodes;
    /**
     * Relay groups taken from authData when a test starts and passed into the ranking it produces.
     */
    private HashMap<String, List<ImsServer>> nodesByNetwork;

    // public access methods
    // *********************

    public static ImsNodeRanking getInstance() {
        if (instance == null)
            instance = new ImsNodeRanking();
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            LocalBroadcastManager.getInstance(Indoona.getAppContext()).unregisterReceiver(instance.networkReceiver);
            instance = null;
        }
    }

    public void start() {
        loadCachedRanking();
    }

    /**
     * Builds a candidate pool from the config and replaces the current one only when the hash of
     * its server list or of its relay groups differs, so an unchanged config keeps the existing
     * pool object.
     */
    public void updateAuthData(JSONObject vcfg) {
        if (vcfg != null) {
            ServerPool newAuth = new ServerPool("authenticate_data", parseNodes(vcfg),
                    parseNodeMap(vcfg), 0L);
            if (authData == null) {
                authData = newAuth;
            } else {
                boolean updateAuth = false;
                if (authData.getServers().hashCode() != newAuth.getServers().hashCode())
                    updateAuth = true;
                else if (authData.getServersByGroup().hashCode() != newAuth.getServersByGroup().hashCode())
                    updateAuth = true;
                if (updateAuth)
                    authData = newAuth;
            }
        }
    }

    /**
     * Takes the current server of the valid ranking, but a cached ranking may name a server that
     * is no longer in the auth data. In that case the ranking is evicted, an immediate test is
     * booked, and the auth data's current server is returned instead.
     */
    public ImsServer getPrimaryNode() {
        ImsServer result = null;
        ServerPool ranking = getValidRanking();
        if (ranking != null) {
            result = ranking.getCurrent();
            // double check, we keep cached rankings for any network
            // even if it is not the current one
            if (!authData.contains(result)) {
                result = null;
                // evict the old ranking and fetch a new one
                evictRanking(ranking.getName());
                scheduleTestNow();

            }
        }
        return result != null ? result : authData.getCurrent();
    }

    /**
     * Same scheme as getPrimaryNode, using the current server within its group and the group
     * lookup of the auth data.
     */
    public ImsServer getSecondaryNode() {
        ImsServer result = null;
        ServerPool ranking = getValidRanking();
        if (ranking != null) {
            result = ranking.getCurrentInGroup();
            // double check, we keep cached rankings for any network
            // even if it is not the current one
            if (!authData.containsInGroup(result)) {
                result = null;
                // evict the old ranking and fetch a new one
                evictRanking(ranking.getName());
                scheduleTestNow();
            }
        }
        return result != null ? result : authData.getCurrentInGroup();
    }

    /**
     * Returns the size of the valid ranking, else the size of the auth data, else 0 when neither
     * exists.
     */
    public int getPriority() {
        int result = 0;
        ServerPool ranking = getValidRanking();
        if (ranking != null)
            result = ranking.size();
        // if ranking not valid, fall back to the auth data
        else if (authData != null)
            result = authData.size();

        return result;
    }

    /**
     * Advances the chosen pool, then writes the whole cache to storage, so an advanced cached
     * ranking is what gets stored; the write also happens when the auth data was the one advanced.
     */
    public boolean isOutboundAllowed() {
        boolean result = false;
        ServerPool ranking = getValidRanking();
        // if ranking not valid, fall back to the auth data
        if (ranking == null)
            ranking = authData;

        result = ranking.advance();
        saveRanking();
        return result;
    }

    /**
     * Like isOutboundAllowed, but advances within the current group.
     */
    public boolean isInboundAllowed() {
        boolean result = false;
        ServerPool ranking = getValidRanking();
        // if ranking not valid, fall back to the auth data
        if (ranking == null)
            ranking = authData;

        result = ranking.advanceInGroup();
        saveRanking();
        return result;
    }

    /**
     * Like isOutboundAllowed, but moves on to the next group.
     */
    public boolean isRelayAllowed() {
        boolean result = false;
        ServerPool ranking = getValidRanking();
        // if ranking not valid, fall back to the auth data
        if (ranking == null)
            ranking = authData;

        result = ranking.advanceToNextGroup();
        saveRanking();
        return result;
    }

    // helper methods
    // **************

    private ImsNodeRanking() {
        // Registers for local connectivity broadcasts for the lifetime of the instance;
        // releaseInstance undoes this.
        IntentFilter filter = new IntentFilter();
        filter.addAction(NetworkMonitor.connectivityAction);
        LocalBroadcastManager.getInstance(Indoona.getAppContext()).registerReceiver(networkReceiver, filter);
    }

    /**
     * Returns the ranking for the current network name, or null when there is no name, no entry,
     * or an expired entry. An expired entry is evicted and an immediate test is booked, so callers
     * use authData in the meantime.
     */
    private ServerPool getValidRanking() {
        ServerPool ranking = null;
        String networkName = NetworkMonitor.getInstance().getNetworkName();

        if (networkName != null)
            synchronized (rankingCache) {
                ranking = rankingCache.get(networkName);
            }

        // if there is a ranking, but it is not valid, evict it
        // from the cache and schedule a new connectivity test
        if (ranking != null)
            if (!ranking.isValid()) {
                ranking = null;
                evictRanking(networkName);
                scheduleTestNow();
            }

        return ranking;
    }

    /**
     * Builds one ImsServer per host and port pair of each node: a node with 2 hosts and 3 ports
     * yields 6 entries that share its name. Nodes missing a name, hosts or ports are skipped; the
     * result is null only when the config or its node array is missing.
     */
    private List<ImsServer> parseNodes(JSONObject vcfg) {
        List<ImsServer> nodes = null;
        if (vcfg != null) {
            JSONArray imsNodes = VoipConfig.getImsNodes(vcfg);
            if (imsNodes != null) {

                int nnodes = imsNodes.length();

                nodes = new ArrayList<>();

                for (int ni = 0; ni < nnodes; ni++) {
                    String name = VoipConfig.getImsNodeName(vcfg, ni);
                    String[] hosts = VoipConfig.getProxyServers(vcfg, ni);
                    int[] ports = VoipConfig.getProxyPorts(vcfg, ni);
                    if (name != null && hosts != null && ports != null)
                        for (int hi = 0; hi < hosts.length; hi++)
                            for (int pi = 0; pi < ports.length; pi++)
                                nodes.add(new ImsServer(name, hosts[hi], ports[pi]));
                }
            }
        }
        return nodes;
    }

    /**
     * Maps each node name to its relay servers, all on the node's single relay port; a repeated
     * name replaces the earlier list.
     */
    private HashMap<String, List<ImsServer>> parseNodeMap(JSONObject vcfg) {

        HashMap<String, List<ImsServer>> nodeMap = null;
        if (vcfg != null) {
            JSONArray imsNodes = VoipConfig.getImsNodes(vcfg);
            if (imsNodes != null) {

                int nnodes = imsNodes.length();

                nodeMap = new HashMap<>();

                for (int ni = 0; ni < nnodes; ni++) {
                    String name = VoipConfig.getImsNodeName(vcfg, ni);
                    String[] relays = VoipConfig.getTurnServers(vcfg, ni);
                    int port = VoipConfig.getTurnPort(vcfg, ni);
                    List<ImsServer> relayList = new ArrayList<>();
                    for (int ri = 0; ri < relays.length; ri++)
                        relayList.add(new ImsServer(name, relays[ri], port));

                    nodeMap.put(name, relayList);
                }
            }
        }
        return nodeMap;
    }

    /**
     * Reads the serialized cache on the storage queue, with callbacks on the main thread. On
     * success the whole cache is replaced with only the still-valid entries. Success and failure
     * both book a test after 10 seconds, which runConnectivityTest skips if a valid ranking was
     * loaded for the current network.
     */
    private void loadCachedRanking() {
        Handler handler = new Handler(Looper.getMainLooper());

        StorageManager.SerializableReadOperation readOp = new StorageManager.SerializableReadOperation(IMS_RANKING_OP_CODE,
                                                                                                       IMS_RANKING_FILENAME);

        OperationQueue.enqueueOn(StorageManager.trimCompleted(),
                                 readOp,
                                 handler,
                                 new Runnable() {

                                     @Override
                                     public void run() {

                                         Serializable result = (Serializable) readOp.getResult();
                                         // Anything that is not a HashMap, including a null
                                         // result, leaves the in-memory cache untouched.
                                         if (result instanceof HashMap) {
                                             HashMap<String, ServerPool> retrieved = (HashMap<String, ServerPool>) result;
                                             synchronized (rankingCache) {
                                                 rankingCache.clear();
                                                 // keep only the retrieved rankings
                                                 // that may still be used
                                                 for (String networkName : retrieved.keySet()) {
                                                     ServerPool ranking = retrieved.get(networkName);
                                                     if (ranking != null && ranking.isValid())
                                                         rankingCache.put(networkName, ranking);
                                                 }
                                                 Logger.d(logTag, "Ranking loaded from cache");
                                             }
                                         }
                                         // Whatever happens with the cache request just
                                         // run the servers connectivity test.
                                         // If there is a valid ranking for the same network
                                         // in cache, the indexing job will be skipped
                                         scheduleTest(10000);

                                     }
                                 },
                                 // even in case of error, schedule the test
                                 new Runnable() {

                                     @Override
                                     public void run() {

                                         scheduleTest(10000);
                                     }
                                 },
                                 0);
    }

    /**
     * Enqueues a write of the whole cache map to the ranking file; it returns at once, and no
     * completion or error callback is attached.
     */
    private void saveRanking() {
        Handler handler = new Handler(Looper.getMainLooper());

        StorageManager.SerializableWriteOperation writeOp = new StorageManager.SerializableWriteOperation(IMS_SAVE_RANKING_OP_CODE,
                                                                                                          IMS_RANKING_FILENAME,
                                                                                                          rankingCache);

        OperationQueue.enqueueOn(StorageManager.trimCompleted(),
                                 writeOp,
                                 handler,
                                 null,
                                 null,
                                 0);
    }

    /**
     * Writes to storage only when an entry was actually removed, so repeated evictions of the same
     * network cost a single write.
     */
    private void evictRanking(String networkName) {
        
        synchronized (rankingCache) {
            if (rankingCache.remove(networkName) != null)
                saveRanking();
        }
    }

    /**
     * True while a connectivity test claims a network, until its indexing job ends.
     */
    public boolean isRankingInProgress() {
        synchronized (indexLock) {
            return indexingNetwork != null;
        }
    }

    public void scheduleTestNow() {
        // A 1 ms delay still goes through the main-thread post, so the test never runs on the
        // caller's thread.
        scheduleTest(1);
    }

    /**
     * Posts to the main looper after delayMs and from there starts a new thread, keeping the
     * network work off the main thread; behind a captive portal the test is skipped without being
     * rebooked.
     */
    public void scheduleTest(long delayMs) {
        Logger.d(logTag,
                 "Booking for IMS servers connectivity test after delay: " + delayMs);

        // the job is always scheduled on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Thread testThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (CaptivePortalChecker.getInstance().isCaptivePortal())
                            Logger.d(logTag,
                                     "- skipping, we are behind a captive portal");
                        else
                            runConnectivityTest();
                    }
                });
                testThread.setName("IMS connectivity test");
                testThread.start();
            }
        }, delayMs);
    }

    /**
     * Runs on the test thread and checks, in order: connected, a non-empty network name, no test
     * already claiming this network, no still-valid cached ranking, and auth data present, loading
     * it from the stored auth result if needed. If every check passes, it claims the network and
     * takes the server list and groups from authData before starting the probes.
     */
    private void runConnectivityTest() {
        if (NetworkMonitor.getInstance().isConnected()) {

            final String networkName = NetworkMonitor.getInstance().getNetworkName();
            Logger.d(logTag, "Starting IMS servers connectivity test...");
            Logger.d(logTag, "- current network name: " + networkName);

            if (!TextUtils.isEmpty(networkName)) {
                // the whole check runs under the index lock,
                // so the same test is not started twice
                synchronized (indexLock) {
                    // Only the same network is skipped. A test for a different network replaces
                    // the claim, and the older indexing job then finds the name changed and does
                    // nothing.
                    if (indexingNetwork != null && indexingNetwork.equals(networkName)) {
                        Logger.d(logTag,
                                 "- indexing in progress for the same network. skipping the job");
                        return;
                    }

                    // skip the job if the ranking for this network
                    // is still valid
                    synchronized (rankingCache) {
                        ServerPool indexedNetwork = rankingCache.get(networkName);
                        if (indexedNetwork != null && indexedNetwork.isValid()) {
                            Logger.d(logTag,
                                     "- indexing for the current network is still valid. skipping the job");
                            return;
                        }
                    }

                    if (authData == null) {
                        Logger.d(logTag,
                                 "- indexing for the auth data is null. initializing from auth data");

                        JSONObject jauth = ApiAuthManager.loadAuthResult(false);
                        if (jauth != null)
                            updateAuthData(jauth);
                    }

                    if (authData == null) {
                        Logger.d(logTag,
                                 "- indexing for the auth data is still null. skipping the job");
                        return;
                    }

                    // The claim is set before indexLock is released, so a second test for this
                    // network stops at the check above.
                    indexingNetwork = networkName;
                    sortedNodes = authData.getServerList();
                    nodesByNetwork = authData.getServerGroups();

                    // The threads are created from the main thread; each probe and the indexing
                    // job then run on threads of their own.
                    CurrencyUtils.runOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            // schedule a job for each node, then another
                            // one for indexing the network
                            for (ImsServer node : sortedNodes)
                                probeNode(networkName, node, 5000L);
                            // Booked after the probes with the same 5000 ms timeout, so its wait
                            // can outlast their connect deadline.
                            indexNetwork(networkName, 5000L);
                        }
                    });
                }
            }
        } else
            Logger.d(logTag, "IMS servers connectivity test skipped (not connected)");
    }

    /**
     * Waits, then, if its network is still claimed and there are servers, sorts them by latency,
     * stores a new ranking and reports the fastest one. The claim on its own network is released
     * at the end whatever the list held.
     */
    private void indexNetwork(final String networkName, final long timeoutMs) {
        if (!TextUtils.isEmpty(networkName)) {

            Runnable indexingTask = new Runnable() {

                @Override
                public void run() {
                    // wait for a while, so that connectivity tests have a time to conclude;
                    // give it 20% more than the connect timeout
                    try {
                        // With the 5000 ms timeout this sleeps 5000 * 1.2 = 6000 ms; probes that
                        // finish after the sort are not reflected in this ranking's order.
                        Thread.sleep((long) (timeoutMs*1.2));
                    } catch (InterruptedException ie) {
                        // simply let it wake up
                    }
                    synchronized (indexLock) {
                        // make sure the test is still running for this network
                        if (networkName.equals(indexingNetwork) && !sortedNodes.isEmpty()) {

                            // Sorting under indexLock keeps probe threads from replacing list
                            // entries during the sort. The expiry below is 24*60*60*1000*3 =
                            // 259,200,000 ms, three days, which fits in an int before being added
                            // to the long time.
                            Collections.sort(sortedNodes,
                                             new ImsServer.ImsServerLatencyComparator());

                            // create a pool with the sorted servers, valid for three days
                            ServerPool rankingForNetwork = new ServerPool(networkName,
                                                                          sortedNodes,
                                                                          nodesByNetwork,
                                                                          System.currentTimeMillis()
                                                                                  +
                                                                                  24 * 60 * 60 * 1000 * 3);

                            // update the cache in any case,
                            // but save only if the service is ready
                            synchronized (rankingCache) {
                                // The in-memory ranking is used at once even when the service is
                                // not ready; it reaches storage on a later save.
                                rankingCache.put(networkName, rankingForNetwork);
                                if (QueueManagementService.isServiceReady())
                                    saveRanking();
                            }

                            // report the winning node to the server
                            if (QueueManagementService.isServiceReady()) {
                                // After the sort, index 0 holds the entry ordered first by
                                // ImsServerLatencyComparator; only its node name is sent through
                                // AccountApi.
                                ImsServer winner = sortedNodes.get(0);

                                AccountApi.ConnectionMeasureOperation cmOp = AccountApi.ConnectionMeasureOperation.forConnection(
                                                                                                                                 winner.getName());

                                OperationQueue.enqueueOn(AccountApi.getInstance(),
                                                         cmOp,
                                                         null,
                                                         null,
                                                         null,
                                                         0);
                                Logger.d(logTag,
                                         String.format("- indexing job done. best node: %s. connection time: %d ms",
                                                       winner.getName(),
                                                       winner.getLatencyMs()));
                            } else
                                Logger.d(logTag,
                                         "- indexing job done. winner cannot be saved because service is not ready (anymore)");
                            // Clearing the claim here makes the check below a no-op on this path.
                            indexingNetwork = null;
                        }
                        // An empty server list leaves no ranking, but the claim is released too.
                        if (networkName.equals(indexingNetwork))
                            indexingNetwork = null;
                    }
                }
            };
            Thread indexingThread = new Thread(indexingTask);
            indexingThread.setName(String.format("IMS connectivity test, network: %s",
                                                 networkName));
            indexingThread.start();
        }
    }

    /**
     * Measures one server's connect latency on its own thread. A negative value means no
     * measurement and leaves the server's previous latency as it was; otherwise the value is
     * stored on the node and the list entry is set under indexLock.
     */
    private void probeNode(final String networkName, final ImsServer node, final long timeoutMs) {
        if (!TextUtils.isEmpty(networkName)) {
            Runnable nodeProbeTask = new Runnable() {

                @Override
                public void run() {

                    long latencyMs = ConnectionPolicy.measureLatency(node.getHost(), node.getPort(), (int)timeoutMs);
                    if (latencyMs >= 0) {
                        node.setLatencyMs(latencyMs);
                        synchronized (indexLock) {
                            int idx = sortedNodes.indexOf(node);
                            sortedNodes.set(idx, node);
                        }
                    }
                }
            };
            Thread nodeProbeThread = new Thread(nodeProbeTask);
            nodeProbeThread.setName(String.format("IMS connectivity test, %s %s:%d",
                                                  node.getName(),
                                                  node.getHost(),
                                                  node.getPort()));
            nodeProbeThread.start();
        }
    }

    /**
     * On a connectivity broadcast, with a connection and no valid ranking, books a test in 10
     * seconds. getValidRanking may already have booked an immediate test when it evicted an
     * expired entry, and a duplicate test stops at the claim check.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (NetworkMonitor.connectivityAction.equals(intentAction))
                // for a network connection without a valid ranking,
                // run the connectivity test (internally the test is
                // skipped when it is already running for the same network)
                if (NetworkMonitor.getInstance().isConnected() &&
                        getValidRanking() == null)
                    scheduleTest(10000);
        }
    };

    // network indexing data
    // *********************

    private Object indexLock = new Object();

    // constants
    // *********

    private static final String IMS_RANKING_FILENAME = "ims_nodes_ranking";

    /**
     * Operation codes passed to StorageManager, one for the read of the ranking file and one for
     * its write.
     */
    private static final int IMS_RANKING_OP_CODE = 534;
    private static final int IMS_SAVE_RANKING_OP_CODE = 535;

}
