/*
 * Runs authenticated HTTP API operations and chains the prerequisite steps each one needs. The
 * main configuration supplies the base URL, an authorize call returns a public token in the
 * "Authorized" response header, and an authenticate call with the stored credentials opens the
 * session. perform dispatches on the operation's type, and when no base URL is known it fetches
 * the configuration first and then re-runs the original operation. When an API call fails,
 * recoverFromError maps the status to a chain of config, authorize and authenticate requests, and
 * the call is repeated once. The configuration, token and last auth result are static fields
 * guarded by one lock, and each falls back to PrefsCache when empty.
 */
package com.jalletec.indoona.core.operation;

import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.ui.CaptivePortalChecker;
import com.jalletec.indoona.core.parser.ServerConfigParser;
import com.jalletec.indoona.core.util.HttpUtil;
import com.jalletec.indoona.core.util.JsonUtil;
import com.jalletec.indoona.core.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses supply how a request is opened and the log tag; everything else, including recovery,
 * is shared through the static state below.
 */
public abstract class ApiAuthManager extends RetryingOperation {

    /**
     * Single monitor for all three static fields below. Getters copy a field under it and then
     * read prefs outside it, so prefs I/O never runs while holding the lock.
     */
    private static Object lock = new Object();

    /**
     * Parsed configuration; null means not yet loaded in memory, and getMainConfig then tries
     * prefs.
     */
    private static JSONObject mainConfig;
    /**
     * Rebuilt from each new "Authorized" header by setPublicApiToken.
     */
    private static ApiAuthManager.AuthToken publicApiToken;

    /**
     * Last result of an authenticate, myself or activate call, as recorded by handleResponse.
     */
    private static JSONObject authResult;

    protected final int retryLimit = 2;

    protected ApiAuthManager(int priority) {
        super(priority);
    }

    @Override
    protected boolean perform(OperationQueue.Operation<?, ?> op) {

        // execute main configuration request

        if (op instanceof MainConfigRequest) {
            MainConfigRequest operation = (MainConfigRequest) op;
            // No query and no headers; the URL can be overridden through prefs, see getConfigUrl.
            HttpURLConnection connection = HttpUtil.openGet(getConfigUrl(), null, null);

            // A missing connection becomes -2 when a captive portal is detected, else -1.
            // MainConfigRequest.shouldRetry excludes -2, so a portal stops further automatic
            // retries.
            if (connection == null) {
                if (CaptivePortalChecker.getInstance().isCaptivePortal()) {
                    operation.setError(-2);
                    // Re-runs the portal probe so that a later attempt sees fresh state.
                    CaptivePortalChecker.getInstance().check();             //re-check
                } else {
                    operation.setError(-1);
                }
                return false;
            }

            int statusCode = HttpUtil.getResponseCode(connection);
            boolean ok = false;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                JSONObject json = JsonUtil.parseObject(HttpUtil.readResponse(connection));
                // A 200 whose body is not JSON is handled like no connection, since it is treated
                // the same way as a portal page.
                if(json == null) {
                    if (CaptivePortalChecker.getInstance().isCaptivePortal()) {
                        operation.setError(-2);
                        CaptivePortalChecker.getInstance().check();             //re-check
                    } else {
                        operation.setError(-1);
                    }
                } else {
                    operation.setResult(json);
                    // Stored at once, so getAuthBaseUrl sees the new base URL in the same call
                    // chain.
                    setMainConfig(json);
                    ok = true;
                }
            } else {
                // Non-200 statuses are stored unchanged as the error code.
                operation.setError(statusCode);
            }

            // Reached on both parse success and parse failure, so the connection is released
            // either way.
            connection.disconnect();
            return ok;
        }

        // check main configuration

        String baseUrl = getAuthBaseUrl();
        // Every non-config operation needs the base URL. It is empty only when neither memory nor
        // prefs holds a configuration.
        if (TextUtils.isEmpty(baseUrl)) {
            MainConfigRequest chainOp = new MainConfigRequest(true);

            // A non-null config always yields a URL ending in "/2", so the second pass finds a
            // base URL and this recursion goes at most one level deep.
            if (perform(chainOp)) {
                op.setError(null);
                return perform(op);
            } else {
                // The caller sees the config fetch's -1, -2 or HTTP status instead of its own.
                op.copyErrorFrom(chainOp);
            }
            return false;
        }

        // execute authorize request

        if (op instanceof AuthorizeRequest) {
            AuthorizeRequest operation = (AuthorizeRequest) op;
            Map<String, String> query = new HashMap<>();
            query.put("app_id", "YOUR_APP_ID");
            // Authorize is a GET carrying only the app_id query and no auth headers.
            HttpURLConnection connection = HttpUtil.openGet(baseUrl + "/account/authorize", query, null);

            if (connection == null) {
                operation.setError(-1);
                return false;
            }

            int statusCode = HttpUtil.getResponseCode(connection);

            boolean ok = false;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // The token comes back in a response header, not the body; a 200 without it counts
                // as -1.
                String header = connection.getHeaderField("Authorized");

                if (header != null) {
                    // true keeps the token out of prefs here; AuthorizeRequest is itself a
                    // CachedOperation keyed on the same prefs key.
                    storeAuthToken(header, true);
                    operation.setResult(header);
                    ok = true;
                } else {
                    operation.setError(-1);
                }
            } else {
                operation.setError(statusCode);
            }

            connection.disconnect();
            return ok;
        }

        // execute api operation

        if (op instanceof ApiRequest) {
            ApiRequest operation = (ApiRequest) op;
            HttpURLConnection connection;

            if (op instanceof AuthenticateRequest) {
                // Authenticate posts its params as strings with null values dropped, and still
                // sends the current public token header.
                Map<String, String> params = removeDependents(op);
                connection = HttpUtil.openPost(baseUrl + "/account/authenticate", params, getAuthHeaders());
            } else {
                connection = openConnection(baseUrl, operation, getAuthHeaders());
            }

            // handleResponse records either the result or the error on the operation.
            if (handleResponse(operation, connection)) {
                return true;
            } else if (!operation.isRetried() && recoverFromError(operation)) {
                operation.markRetried();
                return perform(operation);
            }
        }

        // Reached for failed requests with no recovery and for operation types matched by none of
        // the branches.
        return false;
    }

    /**
     * Used for every ApiRequest except authenticate, which perform opens itself.
     */
    protected abstract HttpURLConnection openConnection(String baseUrl, ApiRequest operation, Map<String, String> headers);

    protected abstract String getLogTag();

    /**
     * Returns true only on HTTP 200. A null connection gives -1, which ApiRequest.shouldRetry
     * treats as retryable.
     */
    protected boolean handleResponse(ApiRequest operation, HttpURLConnection connection) {
        boolean ok = false;

        if (connection == null) {
            operation.setError(-1);

        } else {
            int statusCode = HttpUtil.getResponseCode(connection);
            String headerAuthorized = connection.getHeaderField("Authorized");
            // the header carries the session token, so only its presence is logged
            Logger.d(getLogTag(), String.format("Api response received for operation %s, statusCode: %d, authHeader: %s", operation.getType(), statusCode, headerAuthorized != null ? "<hidden>" : null));

            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (headerAuthorized != null) {
                    // Persisted, unlike the authorize path, with the header's ttl as expiry.
                    storeAuthToken(headerAuthorized, false);
                }

                JSONObject result = operation.parseResponse(connection);
                operation.setResult(result);
                ok = true;

                // Intercept authenticate, myself and activate operations results
                if (operation instanceof AuthenticateRequest || operation instanceof AccountApi.MyselfOperation || operation instanceof AccountApi.ActivateOperation) {
                    setAuthResult(result);
                }


            } else {
                // The synthetic codes let recoverFromError pick a chain: 903 leads to a fresh
                // authorize, and 904 leads to a config reload followed by an authorize.
                if (HttpURLConnection.HTTP_FORBIDDEN == statusCode && headerAuthorized != null) { // 403 with a token header -> 903
                    statusCode = 903;

                } else if (HttpURLConnection.HTTP_NOT_FOUND == statusCode && operation instanceof AuthenticateRequest) { // 404 on authenticate -> 904
                    statusCode = 904;
                }

                operation.setError(statusCode);
            }

            connection.disconnect();
        }

        return ok;
    }

    /**
     * A true result means the prerequisites are now in place and perform should repeat the
     * operation. Recovery is chosen from the error code set by handleResponse.
     */
    private boolean recoverFromError(ApiRequest operation) {
        Integer errorCode = operation.getError();
        String errorMessage = String.format("api operation %d executed with error %d", operation.getType(), errorCode);

        switch (errorCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // On 401, only AuthorizedRequest subclasses are re-authenticated; other requests
                // fall through to the final log.
                if (operation instanceof AuthorizedRequest) {
                    Logger.a(getLogTag(), errorMessage + ", trying to recover...");
                    return recoverWithAuthenticate(operation);
                }
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                if (operation instanceof AuthenticateRequest) {
                    Logger.a(getLogTag(), errorMessage + ", trying to recover...");
                    return recoverWithMainConfig(operation);
                }
                break;

            // 903 applies to any ApiRequest, not only authorized ones.
            case 903:
                Logger.a(getLogTag(), errorMessage + ", trying to recover...");
                return recoverWithAuthorize(operation);


            case 904:
                Logger.a(getLogTag(), errorMessage + ", trying to recover...");
                return recoverWithMainConfig(operation);
        }

        // Any other code is left as the final error.
        Logger.a(getLogTag(), errorMessage + ", no special handling...");
        return false;
    }

    /**
     * Chain of config, then authorize, then authenticate if the request is authorized. Each step
     * that fails copies its error into the original operation.
     */
    private boolean recoverWithMainConfig(ApiRequest operation) {
        boolean ok = false;
        // Passing true makes isCacheDisabled return true for this chained request.
        MainConfigRequest chainOp = new MainConfigRequest(true);
        ok = perform(chainOp);

        Logger.a(getLogTag(), "recoverErrorWithMainConfigChainOperations(), main config success=" + ok);

        if (ok) {
            ok = recoverWithAuthorize(operation);
        } else {
            operation.copyErrorFrom(chainOp);
        }

        return ok;
    }

    private boolean recoverWithAuthorize(ApiRequest operation) {
        boolean ok = true;
        AuthorizeRequest chainOp = new AuthorizeRequest(true);
        // This pass goes through perform, so it too first checks for a base URL before calling
        // authorize.
        ok = perform(chainOp);

        Logger.a(getLogTag(), "recoverErrorWithAuthorizeChainOperations(), authorize success=" + ok);

        if (ok) {
            // Plain ApiRequests need only the public token, so the chain stops here for them.
            if (operation instanceof AuthorizedRequest) {
                ok = recoverWithAuthenticate(operation);
            }
        } else {
            operation.copyErrorFrom(chainOp);
        }

        return ok;
    }

    private boolean recoverWithAuthenticate(ApiRequest operation) {
        boolean ok = true;

        // Credentials come from prefs as written by saveCredentials or saveMsisdn; a value is null
        // when nothing was stored.
        String msisdn = getMsisdn();
        String password = getPassword();

        AuthenticateRequest chainOp = new AuthenticateRequest(msisdn, password, true);

        // Success goes through handleResponse, which stores the session token and the auth result.
        // The chained authenticate can run one recovery of its own; for example, a 903 makes it
        // authorize and try again, and its retried flag limits that to one level.
        ok = perform(chainOp);

        Logger.a(getLogTag(), "recoverErrorWithAuthenticateOperation(), authenticate success=" + ok);

        if (!ok) {
            operation.copyErrorFrom(chainOp);
        }
        return ok;
    }

    /**
     * Converts params to strings with toString and drops null values, so {msisdn: "x", password:
     * null} becomes {msisdn: "x"}.
     */
    protected Map<String, String> removeDependents(OperationQueue.Operation<?, ?> op) {
        Map<String, String> result = new HashMap<>();
        Map<String, Object> params = op.getParams();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                result.put(entry.getKey(), value.toString());
            }
        }
        return result;
    }

    private String getAuthBaseUrl() {
        JSONObject config = getMainConfig();
        // Null when no configuration exists in memory or prefs; otherwise the core API URL with
        // "/2" appended.
        return config != null ? ServerConfigParser.getCoreApiUrl(config) + "/2" : null;
    }

    protected Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        ApiAuthManager.AuthToken token = getPublicApiToken();

        // Without a token the request carries no Authorization header.
        if (token != null) {
            // Realm and session token come from the parsed token; the app id is the same fixed
            // value sent to authorize.
            headers.put("Authorization", String.format("chatappAuth realm=\"%s\",app_id=\"%s\",session_token=\"%s\"", token.getRealm(), "YOUR_APP_ID", token.getSessionToken()));
        }

        return headers;
    }

    /**
     * The header is parsed into publicApiToken before persisting, so the expiry is read from the
     * token just set.
     */
    private void storeAuthToken(String header, boolean inMemoryOnly) {
        if (header != null) {
            setPublicApiToken(header);

            if (!inMemoryOnly) {
                // Expiry is the header's ttl, which is 0 when the header has no numeric ttl.
                PrefsCache.putWithExpiry("KEY_PUBLIC_API_AUTHORIZATION_TOKEN", header, publicApiToken.getTtl());
            }
        }
    }

    /**
     * The setting KEY_CONFIG_URL, where present, points the configuration download elsewhere.
     */
    public static String getConfigUrl() {
        return PrefsCache.getString("KEY_CONFIG_URL", "https://config.chatapp.example/app_3_prod/android");
    }

    /**
     * Writes both keys in one putAll batch, each with ttl 0.
     */
    public static void saveCredentials(String msisdn, String password) {
        List<PrefsCache.PrefEntry> prefEntries = new ArrayList<>();
        PrefsCache.PrefEntry entry1 = new PrefsCache.PrefEntry("KEY_CREDENTIALS_MSISDN", msisdn, 0);
        PrefsCache.PrefEntry entry2 = new PrefsCache.PrefEntry("KEY_CREDENTIALS_PASSWORD", password, 0);
        prefEntries.add(entry1);
        prefEntries.add(entry2);
        PrefsCache.putAll(prefEntries);
    }

    public static void saveMsisdn(String msisdn) {
        PrefsCache.put(new PrefsCache.PrefEntry("KEY_CREDENTIALS_MSISDN",msisdn,0));
    }

    public static String getMsisdn() {
        return PrefsCache.getString("KEY_CREDENTIALS_MSISDN", null);
    }

    public static String getPassword() {
        return PrefsCache.getString("KEY_CREDENTIALS_PASSWORD", null);
    }

    public static JSONObject getMainConfig() {
        return loadMainConfig(false);
    }

    /**
     * Memory first, then prefs; a value parsed from prefs is kept in memory for later calls.
     * recoverCache is passed through to PrefsCache unchanged.
     */
    public static JSONObject loadMainConfig(boolean recoverCache) {
        JSONObject config;
        synchronized (lock) {
            config = mainConfig;
        }
        if (config == null) {
            String jsonString = PrefsCache.getString("KEY_MAIN_CONFIGURATION_RESULT", null, recoverCache);
            if(jsonString != null) {
                config = JsonUtil.parseObject(jsonString);
                setMainConfig(config);
            }
        }
        return config;
    }

    public static void setMainConfig(JSONObject config) {
        synchronized (lock) {
            mainConfig = config;
        }
    }

    public static ApiAuthManager.AuthToken getPublicApiToken() {
        ApiAuthManager.AuthToken token;
        synchronized (lock) {
            token = publicApiToken;
        }
        if (token == null) {
            // When prefs hold no token, a built-in default header is parsed instead, and the
            // parsed token is then kept in memory.
            String value = PrefsCache.getString("KEY_PUBLIC_API_AUTHORIZATION_TOKEN", "chatappAuth realm=\"https://api.chatapp.example\",session_token=\"\",ttl=0");
            if(value != null) {
                setPublicApiToken(value);
                synchronized (lock) {
                    token = publicApiToken;
                }
            }
        }
        return token;
    }

    private static void setPublicApiToken(String header) {
        synchronized (lock) {
            publicApiToken = new ApiAuthManager.AuthToken(header);
        }
    }

    /**
     * Same memory-then-prefs lookup as loadMainConfig, under the key that AuthenticateRequest
     * caches.
     */
    public static JSONObject loadAuthResult(boolean recoverCache) {
        JSONObject result;
        synchronized (lock) {
            result = authResult;
        }
        if(result == null) {
            String jsonString = PrefsCache.getString("KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT", null, recoverCache);
            // Logs the stored JSON text at debug level.
            Logger.d("xmpp", "Authenticate result was null, recovering from cache: " + jsonString);
            if(jsonString != null) {
                result = JsonUtil.parseObject(jsonString);
                setAuthResult(result);
            }
        }
        return result;
    }

    public static void setAuthResult( JSONObject authResult) {
        synchronized (lock) {
            ApiAuthManager.authResult = authResult;
        }
    }

    /**
     * Type 5, priority 10. Its cache key is shared with the myself and activate results, and its
     * cache lifetime is 86400 s, one day.
     */
    public static class AuthenticateRequest extends ApiRequest implements OperationQueue.CachedOperation {

        private final boolean persistent;
        private boolean resultFromCache;

        public AuthenticateRequest(final String msisdn, final String password, boolean persist) {
            // Params are filled in an anonymous HashMap initializer; null values are dropped later
            // by removeDependents.
            super(5, 10, new HashMap<String, Object>() {
                {
                    put("msisdn", msisdn);
                    put("password", password);
                    put("device_id", Indoona.getDeviceInstanceId());
                }
            });
            persistent = persist;
        }

        @Override
        public String getCacheKey() { return "KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT"; }
        @Override
        public int getCacheTtl() { return 86400; }
        @Override
        public boolean isCacheDisabled() { return persistent; }
        @Override
        public void setCachedValue(String value, boolean fromCache) { result = JsonUtil.parseObject(value); resultFromCache = fromCache; }
    }

    /**
     * The result is the raw header string, cached for 20 * 60 = 1200 s.
     */
    public static class AuthorizeRequest extends RetryableOperation<String, Integer> implements OperationQueue.CachedOperation {

        private final boolean persistent;
        private boolean resultFromCache;

        public AuthorizeRequest(boolean persist) {
            super(0, 10, null);
            persistent = persist;
        }

        @Override
        public int getExpirySeconds() {
            return 10;
        }

        @Override
        public String getCacheKey() {
            return "KEY_PUBLIC_API_AUTHORIZATION_TOKEN";
        }

        @Override
        public int getCacheTtl() {
            return 20 * 60;
        }

        @Override
        public boolean isCacheDisabled() {
            return persistent;
        }

        @Override
        public void setCachedValue(String value, boolean fromCache) {
            this.result = value;
            this.resultFromCache = fromCache;
        }

        @Override
        protected boolean shouldRetry() {
            // Retries every error except 403 and 404; with a null error nothing is retried.
            return error != null && (error != HttpURLConnection.HTTP_FORBIDDEN && error != HttpURLConnection.HTTP_NOT_FOUND);
        }

        @Override
        protected long getRetryDelay(int retry) {
            return createWorker(retry);
        }

        @Override
        protected int getMaxRetries() {
            return 3;
        }
    }

    /**
     * Caches the configuration JSON for 24 * 60 * 60 = 86400 s.
     */
    public static class MainConfigRequest extends RetryableOperation<JSONObject, Integer> implements OperationQueue.CachedOperation {

        private final boolean persistent;
        private boolean resultFromCache;

        public MainConfigRequest(boolean persist) {
            super(1, 10, null);
            persistent = persist;
        }

        @Override
        public int getExpirySeconds() {
            return 10;
        }

        @Override
        public String getCacheKey() {
            return "KEY_MAIN_CONFIGURATION_RESULT";
        }

        @Override
        public int getCacheTtl() {
            return 24 * 60 * 60;
        }

        @Override
        public boolean isCacheDisabled() {
            return persistent;
        }

        @Override
        public void setCachedValue(String value, boolean fromCache) {
            result = JsonUtil.parseObject(value);
            resultFromCache = fromCache;
        }

        public boolean isResultFromCache() {
            return resultFromCache;
        }

        @Override
        protected boolean shouldRetry() {
            // Every error except -2 (captive portal) is retried, up to getMaxRetries.
            return getError() != null && getError() != -2;
        }

        @Override
        protected long getRetryDelay(int retry) {
            return createWorker(retry);
        }

        @Override
        protected int getMaxRetries() {
            return 3;
        }
    }

    /**
     * Only subclasses of this type are re-authenticated on 401 and after a successful authorize.
     */
    public static abstract class AuthorizedRequest extends ApiRequest {
        protected AuthorizedRequest(int type, int priority, Map<String, Object> params) {
            super(type, priority, params);
        }
    }

    /**
     * Base for API calls: the queue retries transport failures, while perform handles auth
     * failures through recovery.
     */
    public static abstract class ApiRequest extends RetryableOperation<JSONObject, Integer> {

        /**
         * Set by perform before the single repeat; nothing here clears it.
         */
        private boolean retried;

        protected ApiRequest(int type, int priority, Map<String, Object> params) {
            super(type, priority, params);
        }

        public boolean isRetried() {
            return retried;
        }

        public void markRetried() {
            retried = true;
        }

        @Override
        protected boolean shouldRetry() {
            // Queue-level retries cover only -1 (no connection) and 500; other codes either go to
            // recovery or stay final.
            return error != null && (error == -1 || error == HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        @Override
        protected long getRetryDelay(int retry) {
            return createWorker(retry);
        }

        @Override
        protected int getMaxRetries() {
            return 3;
        }

        @Override
        public int getExpirySeconds() {
            return 10;
        }

        /**
         * Subclasses can override this to parse the response body differently.
         */
        public JSONObject parseResponse(HttpURLConnection connection) {
            return HttpUtil.fetchJson(connection);
        }
    }

    /**
     * Parses a header of the form scheme, then comma-separated name=value pairs whose values may
     * be quoted.
     */
    private static class AuthToken {

        private String realm;
        private String sessionToken;
        private int ttl;

        public AuthToken(String header) {
            // Drops the scheme up to the first space; with no space, indexOf gives -1 + 1 = 0 and
            // the whole header is parsed.
            String[] pairs = header.substring(header.indexOf(' ') + 1).split(",");

            for (String pair : pairs) {
                // Limit 2 keeps any "=" inside a value, so realm="a=b" yields name realm and value
                // "a=b".
                String[] nameVal = pair.split("=", 2);

                if (nameVal.length == 2) {
                    String name = nameVal[0];
                    String value;
                    // Strips quotes only when both ends are quoted and the value is longer than
                    // one character; a lone quote is kept as is.
                    if (nameVal[1].length() > 1 && nameVal[1].startsWith("\"") && nameVal[1].endsWith("\"")) {
                        value = nameVal[1].substring(1, nameVal[1].length() - 1);
                    } else {
                        value = nameVal[1];
                    }

                    if (name.equals("realm")) {
                        realm = value;
                    } else if (name.equals("session_token")) {
                        sessionToken = value;
                    } else if (name.equals("ttl")) {
                        // A non-numeric ttl is ignored and stays 0; unknown names are skipped.
                        try {
                            ttl = Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

            // Logs realm and ttl but not the session token.
            Logger.a("PublicApiManager", realm + " " + String.valueOf(ttl));
        }

        public String getRealm() {
            return realm;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public int getTtl() {
            return ttl;
        }
    }
}
