/*
 * Acts as the entry point for sending JSON-RPC calls to a list of cloud servers. The static init
 * must run before any instance is built: it sets up the guardian and the CloudPrefs singleton and
 * stores the client key, and both the prefs field and CloudRequester's field initializers read
 * those values during construction. Each sendRequest first calls refreshServers, which at most
 * once per benchmark interval fetches a config and rebuilds the server list. It then wraps the
 * call in a JSON-RPC envelope and hands it to the CloudRequester, which tries the servers in list
 * order.
 */
package app.melnorex;

import android.content.Context;

import callbacks.CloudCommListener;

import common.Logger;

import guardian.CloudGuardian;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdMelnoRex {
    /**
     * Set by init and read by each CloudRequester when it is created, so a requester built earlier
     * keeps the key it saw then.
     */
    private static String clientKey;
    /**
     * Read by reportError and reportMessage; while it is null, reports are dropped.
     */
    private static CloudCommListener listener;

    /**
     * Holds normalized server base URLs; the requester gets a copy through setServers, so changes
     * here reach it only when setServers is called again.
     */
    private CopyOnWriteArrayList servers = new CopyOnWriteArrayList();
    private boolean refreshing = false;
    /**
     * Read at construction, so init must have run; otherwise getInstance returns null and
     * loadServers fails on it.
     */
    private final CloudPrefs prefs = CloudPrefs.getInstance();
    private final CloudRequester requester;
    private boolean enabled;

    public BdMelnoRex() {
        // Runs before the requester is created because setServers copies the list loaded here.
        this.loadServers();
        this.requester = new CloudRequester();
        this.requester.setServers(this.servers);
        // Must follow the requester's creation, since setEnabled also turns on its retries.
        this.setEnabled(true);
    }

    public static String getUserAgent() {
        return CloudUtils.getUserAgent(CloudPrefs.getInstance().getContext());
    }

    public static String getClientKey() {
        return clientKey;
    }

    public static String getClientUuid() {
        return CloudPrefs.getInstance().getClientUuid();
    }

    /**
     * Builds a JSON-RPC 2.0 object whose id is always 1. Params entries are copied key by key, and
     * connectSource goes under params.connect_source, replacing any same-named key from params.
     * The params member is left out when both inputs are null or empty; e.g. method "ping" with no
     * params gives {"id":1,"jsonrpc":"2.0","method":"ping"}.
     */
    private JSONObject buildRequest(String method, JSONObject params, JSONObject connectSource) {
        JSONObject request = new JSONObject();
        JSONObject p = new JSONObject();

        try {
            request.put("id", 1);
            request.put("jsonrpc", "2.0");
            request.put("method", method);
        } catch (JSONException ignored) {

        }

        try {
            if (params != null && params.length() > 0) {
                Iterator keys = params.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    p.put(key, params.get(key));
                }
            }
        } catch (JSONException ignored) {

        }

        try {
            if (connectSource != null && connectSource.length() > 0) {
                p.put("connect_source", connectSource);
            }
        } catch (JSONException ignored) {

        }

        if (p.length() > 0) {
            try {
                request.put("params", p);
            } catch (JSONException ignored) {

            }
        }

        return request;
    }

    public static void init(Context context, String clientKey) {
        CloudGuardian.init();

        CloudPrefs.init(context);

        BdMelnoRex.clientKey = clientKey;
    }

    private void loadServers() {
        // Null only when the stored value is not a JSON array; both that case and an empty list
        // fall back to the single default server below.
        List serverList = prefs.getServerList();
        if (serverList == null) {
            this.servers = new CopyOnWriteArrayList();
        } else {
            this.servers = new CopyOnWriteArrayList(serverList);
        }

        if (this.servers.size() == 0) {
            this.servers.add(BdMelnoRex.normalizeServer(CloudPrefs.getInstance().getDefaultServer()));
        }
    }

    static void reportError(Throwable t) {
        // Copying to a local keeps the null check and the call on the same reference.
        CloudCommListener l = listener;
        if (l != null) {
            l.onError(t);
        }
    }

    static void reportMessage(String msg) {
        CloudCommListener l = listener;
        if (l != null) {
            l.onMessage(msg);
        }
    }

    static String normalizeServer(String server) {
        if (server == null || server.isEmpty()) {
            return "https://nimbus.lantavia.net";
        }

        if (!server.startsWith("http")) {
            server = "https://" + server;
        }

        if(server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }

        return server;
    }

    protected void refreshServers() {
        if (!this.enabled || this.refreshing) {
            return;
        }

        // The gap is taken in seconds and made absolute so a clock set backwards still counts;
        // with the default stored time of 0, the first call always refreshes.
        long lastRefresh = this.prefs.getLastRefreshTime();
        long current = DateTimeUtils.currentTimeMillis();
        long interval = Math.abs(current - lastRefresh) / 1000;

        if (interval < this.prefs.getBenchmarkInterval()) {
            return;
        }

        Logger.debug("DISPATCH", "Servers set in BdMelnoRexWrapper...");

        // Uses the current server list with an empty JSON body; on a non-200 answer or a missing
        // body the refresh time is not saved, so the next request tries again.
        CloudResponse result = this.requester.post("bdnc/config", (new JSONObject()).toString());

        if (result != null && result.getCode() == 200) {
            JSONObject resultJson = result.getBodyJson();
            if (resultJson != null) {

                try {
                    // getInt throws when the key is missing, which skips both the server update
                    // and the time save through the catch below.
                    int benchmarkInterval = resultJson.getInt("benchmarkInterval");
                    Logger.debug("DISPATCH", " benchmarkInterval = " + benchmarkInterval);

                    this.prefs.setBenchmarkInterval(benchmarkInterval);

                    JSONArray servers = resultJson.optJSONArray("servers");
                    if (servers != null) {
                        Logger.debug("DISPATCH", "Loading backup server list... ");

                        if (this.servers == null) {
                            this.servers = new CopyOnWriteArrayList();
                        } else {
                            this.servers.clear();
                        }

                        // The default server is added first so it stays first in the order tried.
                        String defaultServer = BdMelnoRex.normalizeServer(CloudPrefs.getInstance().getDefaultServer());
                        if (!this.servers.contains(defaultServer)) {
                            this.servers.add(defaultServer);
                        }

                        List tempServers = new LinkedList();
                        for (int i = 0; i < servers.length(); i++) {
                            String server = servers.getString(i);
                            server = BdMelnoRex.normalizeServer(server);
                            if (!tempServers.contains(server)) {
                                tempServers.add(server);
                                Logger.debug("DISPATCH", " server = " + server);
                            }
                        }

                        // we will randomize only servers loaded from backend
                        Collections.shuffle(tempServers);
                        this.servers.addAll(tempServers);
                        this.requester.setServers(this.servers);
                        // Pushes a copy to the requester and persists the list so the next
                        // construction loads it.
                        this.prefs.saveServerList(this.servers);
                    }

                    // Saved even when the response has no servers array, in which case only the
                    // interval changes.
                    this.prefs.saveLastRefreshTime(DateTimeUtils.currentTimeMillis());
                } catch (JSONException jsonException) {
                    Logger.error("DISPATCH", " jsonException = " + jsonException);
                }
            }
        }
    }

    public CloudResponse sendRequest(String url, String method, JSONObject params, JSONObject connectSource) {
        // May make a blocking network call before the actual request.
        this.refreshServers();

        JSONObject request = this.buildRequest(method, params, connectSource);

        return this.requester.post(url, request.toString());
    }

    /**
     * Goes straight to the requester, with no server refresh and no JSON-RPC envelope.
     */
    public CloudResponse postForm(String url, Map params) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        return this.requester.postForm(url, params);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.requester.setRetryEnabled(enabled);
    }
}
