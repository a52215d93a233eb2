/*
 * Builds the account, credit, payment and measurement requests sent to the server, and reads
 * fields out of the JSON they return. Each operation class hands its parent a numeric type, an
 * expiry value and a parameter map or null. openConnection turns that type into a path and opens a
 * GET or POST. perform serves the country list, whose URL comes from the main configuration, and
 * push registration, whose URL comes from the operation's parameters. The static parse helpers
 * take a response object and fall back to null, -1 or 0 when a field is missing, and one shared
 * instance is created lazily and dropped by release.
 */
package com.jalletec.indoona.core.operation;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.core.model.PhoneNumber;
import com.jalletec.indoona.core.util.HttpUtil;
import com.jalletec.indoona.core.util.JsonUtil;
import com.jalletec.indoona.core.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type numbers passed by the operation constructors below pick the path in openConnection.
 * CountryListOperation and PushRegisterOperation are recognised by class in perform instead. A
 * type that matches no case leaves openConnection without a path and returning a null connection.
 */
public class AccountApi extends ApiAuthManager {

    // debug
    private static final String LOG_TAG = "INDOONA3";

    /**
     * Set by getOrCreateInstance and cleared by release, so it is null before the first creation
     * and after each release.
     */
    private static AccountApi instance;

    /**
     * The country of the account, from the stored authentication result; "" before there is one.
     */
    public static String getCountry() {
        JSONObject authResult = loadAuthResult(true);
        return authResult != null ? PaymentManager.parseCountry(authResult) : "";
    }


    /**
     * Posts to /account/activate (type 8) with the name, adding surname only when it is non-empty.
     * It shares its cache key and TTL with MyselfOperation, but its isCacheDisabled is fixed at
     * true, so like a forced MyselfOperation it goes to the server rather than to the stored
     * result.
     */
    public static class ActivateOperation extends AuthorizedRequest implements OperationQueue.CachedOperation {

        private boolean fromCache;

        public ActivateOperation(final String name, final String surname) {

            // The map is filled by an anonymous HashMap initializer, which runs before super
            // receives it; a null or empty surname leaves the key out entirely.
            super(8, 0, new HashMap<String, Object>(){{
                this.put("name", name);

                if (!TextUtils.isEmpty(surname)) {
                    this.put("surname", surname);
                }
            }});
        }

        @Override
        public String getCacheKey() {
            return "KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT";
        }

        @Override
        public int getCacheTtl() {
            return 86400;
        }

        @Override
        public boolean isCacheDisabled() {
            return true;
        }

        @Override
        public void setCachedValue(String value, boolean fromCache) {
            // Parses the stored or fetched text into the result; fromCache tells the two sources
            // apart.
            this.result = JsonUtil.parseObject(value);
            this.fromCache = fromCache;
        }
    }




    /**
     * Reads /account/myself (type 7) with no parameters. Its cache key is the same one
     * ActivateOperation uses, so both operations read and name one stored entry.
     */
    public static class MyselfOperation extends AuthorizedRequest implements OperationQueue.CachedOperation {

        private boolean fromCache;
        private final boolean forceRefresh;

        public MyselfOperation(boolean forceRefresh) {

            // Type 7 is one of the paths openConnection opens with GET; the parameter map is null.
            super(7, 1, null);

            this.forceRefresh = forceRefresh;
        }

        @Override
        public String getCacheKey() {
            return "KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT";
        }

        @Override
        public int getCacheTtl() {
            return 86400;
        }

        @Override
        public boolean isCacheDisabled() {
            // forceRefresh skips the stored result and asks the server.
            return forceRefresh;
        }

        @Override
        public void setCachedValue(String value, boolean fromCache) {
            this.result = JsonUtil.parseObject(value);
            this.fromCache = fromCache;
        }
    }

    /**
     * Type 44 selects /voip/credit/webshop, opened by GET with an empty parameter map.
     */
    public static class WebshopOperation extends AuthorizedRequest {

        public WebshopOperation() {

            super(44, 0, new HashMap<String, Object>(){{

            }});
        }
    }

    /**
     * Type 13 selects /voip/credit/info, also a GET with an empty parameter map.
     */
    public static class CreditInfoOperation extends AuthorizedRequest {

        public CreditInfoOperation() {

            super(13, 0, new HashMap<String, Object>(){{

            }});
        }
    }

    /**
     * Type 16 posts to /payment/init. amount is put as an Integer; room is added only when
     * non-null, while the other four values are put even when null.
     */
    public static class PaymentInitOperation extends ApiRequest {

        public PaymentInitOperation(final String provider, final String recipient, final int amount, final String currency, final String room) {

            super(16, 0, new HashMap<String, Object>(){{
                this.put("provider", provider);
                this.put("currency", currency);
                this.put("amount", amount);
                this.put("recipient", recipient);

                if(room != null) {
                    this.put("room", room);
                }
            }});
        }
    }

    public static class UpdateSettingsOperation extends ApiRequest {

        /**
         * Type 12 posts to /account/update_settings; pushTextPrivacy goes in as an int, the two
         * other privacy values as strings.
         */
        public UpdateSettingsOperation(final String avatarPrivacy, final String descriptionPrivacy, final int pushTextPrivacy) {

            super(12, 0, new HashMap<String, Object>(){{
                this.put("avatar_privacy", avatarPrivacy);
                this.put("description_privacy", descriptionPrivacy);
                this.put("push_text_privacy", pushTextPrivacy);
            }});
        }
    }

    /**
     * Type 6 posts to /account/update_profile, with the same name and optional-surname rules as
     * ActivateOperation.
     */
    public static class UpdateProfileOperation extends AuthorizedRequest {

        public UpdateProfileOperation(final String name, final String surname) {

            super(6, 0, new HashMap<String, Object>(){{
                this.put("name", name);

                if (!TextUtils.isEmpty(surname)) {
                    this.put("surname", surname);
                }
            }});
        }
    }

    /**
     * Push registration, served by class in perform rather than by the type switch. perform asks
     * Google Cloud Messaging for a device token and posts it, with device details, to a URL taken
     * from the operation's own parameters.
     */
    @Deprecated
    public static class PushRegisterOperation extends RetryingOperation.RetryableOperation<JSONObject, Integer> {

        protected PushRegisterOperation() {

            super(0, 0, null);
        }

        @Override
        protected boolean shouldRetry() {
            // Retries on 900 (no token from GCM), -1 (no connection) and HTTP 500; no error, or
            // any other code such as 404, goes straight to onError. error is an Integer, so null
            // is checked before the unboxed comparisons.
            return this.error == null?
                false:
                (this.error == 900 ||
                 this.error == -1 ||
                 this.error == HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        @Override
        protected long getRetryDelay(int retryCount) {
            // With createWorker the three retries wait 1000, 2000 and 4000 ms, since the count
            // passed is already incremented and starts at 1.
            return RetryingOperation.createWorker(retryCount);
        }

        @Override
        protected int getMaxRetries() {
            // Three retries after the first attempt, so at most four attempts in all.
            return 3;
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /**
     * Filled by parseUploadLimits; a field whose key is missing or unreadable keeps Java's default
     * of 0.
     */
    public static class UploadLimits {

        public long soundMaxSize;
        public long pictureMaxSize;
        public long movieMaxSize;
        public long fileMaxSize;
        public int pictureMaxWidth;
        public int pictureMaxHeight;
        public float pictureCompression;
    }



    /**
     * Type 4 posts to /account/register. The verification code goes under the key token, with
     * language and device id from Indoona and a fixed device_description.
     */
    public static class RegisterOperation extends ApiRequest {

        public RegisterOperation(final String msisdn, final String code, final String password) {

            super(4, 0, new HashMap<String, Object>() {{

                this.put("msisdn", msisdn);
                this.put("token", code);
                this.put("password", password);
                this.put("lang", Indoona.getLanguage());
                this.put("device_id", Indoona.getDeviceInstanceId());
                this.put("device_description", "unknown");
            }});
        }
    }

    /**
     * Type 11 posts to /account/auth_token_call with the number, language and device id.
     */
    public static class AuthTokenCallOperation extends ApiRequest {

        public AuthTokenCallOperation(final String msisdn){

            super(11, 0, new HashMap<String, Object>() {{

                this.put("msisdn", msisdn);
                this.put("lang", Indoona.getLanguage());
                this.put("device_id", Indoona.getDeviceInstanceId());
            }});
        }
    }

    public static class SendAuthTokenOperation extends ApiRequest {

        public SendAuthTokenOperation(final String msisdn) {
            // The one-argument form requests a numeric registration token with force_sms set to
            // true.
            this(msisdn, false, false, true);
        }

        /**
         * Type 3 posts to /account/send_auth_token. forgotPassword picks action change_password
         * over registration, and alphanumericMode picks format alphanumeric over numeric. toptel
         * is sent as force_sms. The debug log sits inside the initializer, so it runs once per
         * construction, before super gets the map.
         */
        public SendAuthTokenOperation(final String msisdn, final boolean forgotPassword, final boolean alphanumericMode, final boolean toptel) {

            super(3, 0, new HashMap<String, Object>() {{

                Logger.d(LOG_TAG, String.format("SendAuthTokenOperation params, e164: %s, changePassword: %s, forceSms: %s", msisdn, forgotPassword, toptel));

                this.put("msisdn", msisdn);
                this.put("action", forgotPassword? "change_password":"registration");
                this.put("lang", Indoona.getLanguage());
                this.put("device_id", Indoona.getDeviceInstanceId());
                this.put("format", alphanumericMode? "alphanumeric":"numeric");
                this.put("force_sms", toptel);
            }});
        }
    }

    /**
     * Type 2 has no case in openConnection; perform opens a GET on the URL from the main
     * configuration instead. shouldRetry is always true, so each failure that reaches the error
     * callback is retried up to 3 times, waiting 1, 2 and 4 seconds, before onError runs. This
     * includes a missing URL and a non-200 status.
     */
    public static class CountryListOperation extends RetryingOperation.RetryableOperation<JSONObject, Integer> implements OperationQueue.CachedOperation {

        private boolean fromCache;

        public CountryListOperation() {

            // Type 2 with expiry 10, matching getExpirySeconds; lang is the only parameter.
            super(2, 10, new HashMap<String, Object>() {{

                this.put("lang", Indoona.getLanguage());
            }});
        }

        @Override
        protected boolean shouldRetry() {
            return true;
        }

        @Override
        protected long getRetryDelay(int retryCount) {
            return RetryingOperation.createWorker(retryCount);
        }

        @Override
        protected int getMaxRetries() {
            return 3;
        }

        @Override
        public int getExpirySeconds() {
            return 10;
        }

        @Override
        public String getCacheKey() {
            return "KEY_GET_COUNTRY_LIST_RESULT";
        }
        @Override
        public int getCacheTtl() {
            return 86400;
        }
        @Override
        public boolean isCacheDisabled() {
            // A stored country list younger than its TTL answers the operation.
            return false;
        }
        @Override
        public void setCachedValue(String value, boolean fromCache) {
            // The stored text and the fetched response both end up here as the result object, with
            // fromCache telling them apart.
            this.result = JsonUtil.parseObject(value);
            this.fromCache = fromCache;
        }
    }

    public static class ConnectionMeasureOperation extends ApiRequest {

        public ConnectionMeasureOperation(final String namespace, final String measure, final String data) {

            super(15, 0, new HashMap<String, Object>() {{

                this.put("namespace", namespace);
                this.put("measure", measure);
                this.put("value", data);
            }});
        }

        /**
         * Builds a measure in namespace ims.nodes named connection, with the given connection type
         * as its value.
         */
        public static ConnectionMeasureOperation forConnection(final String connectionType)
        {
            return new ConnectionMeasureOperation(
                "ims.nodes",
                "connection",
                connectionType
            );
        }
    }



    /**
     * perform calls this on the main configuration; a null object or a missing CountryListAPI key
     * gives null, and perform then fails the operation with error -1.
     */
    public static String parseCountryListUrl(final JSONObject response){

        String url = null;
        if (response != null) {
            try {
                url = response.getString("CountryListAPI");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Makes one PhoneNumber per top-level key, from the key itself plus n, cc and ac, where ac
     * becomes "" when absent. A value that is not an object, or lacks n or cc, throws inside the
     * per-key try and is skipped while the other entries still load. For {"x": 1} the result is an
     * empty list; a null response gives null.
     */
    public static List<PhoneNumber> parseCountryList(final JSONObject response) {
        List<PhoneNumber> list = null;
        if (response != null){
            list = new ArrayList<>();
            Iterator<String> keys = response.keys();
            while(keys.hasNext()){
                String k = keys.next();
                try{
                    JSONObject countryJsonObject = response.getJSONObject(k);
                    if (countryJsonObject != null){
                        String name = countryJsonObject.getString("n");
                        String id = countryJsonObject.getString("cc");
                        String code = (countryJsonObject.has("ac")?countryJsonObject.getString("ac"):"");
                        list.add(new PhoneNumber(k,name,id,code));
                    }
                }catch (JSONException jsone){
                    jsone.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * The country list stored by CountryListOperation; recoverCache also returns an expired one.
     */
    public static JSONObject getCountryList(boolean recoverCache) {
        // Reads the same preference key that CountryListOperation caches under; no stored entry
        // gives null.
        String jsonString = PrefsCache.getString("KEY_GET_COUNTRY_LIST_RESULT", null, recoverCache);
        return jsonString != null ? JsonUtil.parseObject(jsonString) : null;
    }

    public static String randomUuid(){
        return UUID.randomUUID().toString();
    }

    /**
     * True only when user.status equals ACTIVE; a missing user or status makes parseUserStatus
     * return null, and so this returns false.
     */
    public static boolean isActive(final JSONObject response) {

        return "ACTIVE".equals(parseUserStatus(response));
    }

    public static String parseUserStatus(final JSONObject response) {

        // Like the helpers below, a missing key anywhere on the path throws JSONException, which
        // is caught and leaves the default, here null.
        String status = null;
        if (response != null) {
            try {
                JSONObject userJson = response.getJSONObject("user");
                status = userJson != null ? userJson.getString("status") : null;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Reads user.profile.name; null when any level is missing.
     */
    public static String parseUserName(final JSONObject response) {

        String name = null;
        if (response != null) {
            try {
                JSONObject userJson = response.getJSONObject("user");
                JSONObject profileJson = userJson != null ? userJson.getJSONObject("profile") : null;
                name = profileJson != null ? profileJson.getString("name") : null;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Reads user.profile.surname with the same fallback to null.
     */
    public static String parseUserSurname(final JSONObject response) {

        String surname = null;
        if (response != null) {
            try {
                JSONObject userJson = response.getJSONObject("user");
                JSONObject profileJson = userJson != null ? userJson.getJSONObject("profile") : null;
                surname = profileJson != null ? profileJson.getString("surname") : null;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return surname;
    }

    /**
     * Reads user.id as a string.
     */
    public static String parseUserId(final JSONObject response) {

        String userId = null;
        if (response != null) {
            try {
                JSONObject userJson = response.getJSONObject("user");
                userId = userJson != null ? userJson.getString("id") : null;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return userId;
    }

    /**
     * Reads private.addressbook_version; -1 means it is absent or not an int.
     */
    public static int parseAddressbookVersion(final JSONObject response) {

        int version = -1;
        if (response != null) {
            try {
                JSONObject privateJson = response.getJSONObject("private");
                version = privateJson != null ? privateJson.getInt("addressbook_version") : -1;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Same as parseAddressbookVersion but for tp_addressbook_version, also -1 when absent.
     */
    public static int parseTpAddressbookVersion(final JSONObject response) {

        int version = -1;
        if (response != null) {
            try {
                JSONObject privateJson = response.getJSONObject("private");
                version = privateJson != null ? privateJson.getInt("tp_addressbook_version") : -1;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Reads configuration.xmessaging.stickers.url; null when any level is missing.
     */
    public static String parseStickersUrl(final JSONObject response) {

        String url = null;
        if (response != null) {
            try {
                JSONObject configurationJson = response.getJSONObject("configuration");
                JSONObject xMessagingJson = configurationJson != null ? configurationJson.getJSONObject("xmessaging") : null;
                JSONObject stickersJson = xMessagingJson != null ? xMessagingJson.getJSONObject("stickers") : null;

                if (stickersJson != null) {
                    url = stickersJson.getString("url");
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Same path as parseStickersUrl, reading modified_at as a long; 0 when absent.
     */
    public static long parseStickersModifiedAt(final JSONObject response) {

        long modifiedAt = 0L;
        if (response != null) {
            try {
                JSONObject configurationJson = response.getJSONObject("configuration");
                JSONObject xMessagingJson = configurationJson != null ? configurationJson.getJSONObject("xmessaging") : null;
                JSONObject stickersJson = xMessagingJson != null ? xMessagingJson.getJSONObject("stickers") : null;

                if (stickersJson != null) {
                    modifiedAt = stickersJson.getLong("modified_at");
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return modifiedAt;
    }

    /**
     * Unlike the other helpers, this reads the main configuration itself instead of taking a
     * response. It returns the strings in RegValidation.Sender, or null when the configuration is
     * null or a key is missing.
     */
    public static List<String> parseSenderList() {
        List<String> senderList = null;
        JSONObject config = getMainConfig();
        if (config != null) {
            try {
                JSONObject regValidationJson = config.getJSONObject("RegValidation");
                if (regValidationJson != null) {
                    JSONArray senderListJson = regValidationJson.getJSONArray("Sender");
                    senderList = new ArrayList<>();
                    for (int i=0;i<senderListJson.length();i++) {
                        senderList.add(senderListJson.getString(i));
                    }
                }
            }catch (JSONException je) {
                je.printStackTrace();
                // Drops any entries already added, so a failure partway through gives null rather
                // than a partial list.
                senderList = null;
            }
        }
        return senderList;
    }

    /**
     * Reads private.msisdn; null when absent.
     */
    public static String parseMsisdn(final JSONObject response) {

        String msisdn = null;
        if (response != null) {
            try {
                JSONObject privateJson = response.getJSONObject("private");
                msisdn = privateJson != null ? privateJson.getString("msisdn") : null;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return msisdn;
    }

    /**
     * Reads configuration.upload_api; null when absent.
     */
    public final static String parseUploadApi(final JSONObject response) {

        String uploadApi = null;
        if (response != null) {
            try {
                JSONObject configurationJson = response.getJSONObject("configuration");
                uploadApi = configurationJson != null ? configurationJson.getString("upload_api") : null;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return uploadApi;
    }

    /**
     * Returns null when the response, configuration or limits object is missing. Inside limits
     * each value is read in its own try, so one missing or malformed key leaves only that field at
     * 0. For picture_max_resolution [1280], the width becomes 1280, reading index 1 throws, and
     * the height stays 0.
     */
    public final static UploadLimits parseUploadLimits(final JSONObject response) {

        UploadLimits limits = null;
        if (response != null) {
            try {
                JSONObject configurationJson = response.getJSONObject("configuration");
                limits = configurationJson == null ? null : new UploadLimits();
                JSONObject limitsJson = limits == null? null : configurationJson.getJSONObject("limits");
                if (limitsJson != null) {
                    try {
                        limits.pictureMaxSize = limitsJson.getLong("picture_max_size");
                    } catch(Exception e) {}
                    try {
                        JSONArray resolutionJson = limitsJson.getJSONArray("picture_max_resolution");
                        if (resolutionJson != null) {
                            limits.pictureMaxWidth = resolutionJson.getInt(0);
                            limits.pictureMaxHeight = resolutionJson.getInt(1);
                        }
                    } catch(Exception e) {}
                    try {
                        limits.pictureCompression = (float) limitsJson.getDouble("picture_compression");
                    } catch(Exception e) {}
                    try {
                        limits.movieMaxSize = limitsJson.getLong("movie_max_size");
                    } catch(Exception e) {}
                    try {
                        limits.soundMaxSize = limitsJson.getLong("sound_max_size");
                    } catch(Exception e) {}
                    try {
                        limits.fileMaxSize = limitsJson.getLong("file_max_size");
                    } catch(Exception e) {}
                } else {
                    limits = null;
                }
            } catch (JSONException je) {
                je.printStackTrace();
                limits = null;
            }
        }
        return limits;
    }

    /**
     * Returns the current instance or null; it never creates one.
     */
    public static AccountApi getInstance(){

        return instance;
    }

    /**
     * Creates the instance on first use; after release the next call builds a fresh one.
     */
    public static AccountApi getOrCreateInstance(){

        if (instance == null) {
            instance = new AccountApi();
        }
        return instance;
    }

    /**
     * Shuts the instance down with errorHandler and clears it; does nothing when there is no
     * instance.
     */
    public static void release(final Handler errorHandler){

        if (instance != null) {
            instance.shutdown(errorHandler);
            instance = null;
        }
    }

    protected AccountApi() {

        super(1);
    }

    @Override
    protected String getLogTag(){
        return AccountApi.class.getCanonicalName();
    }

    /**
     * Maps the request type to a path and opens the connection with the given headers, passing the
     * parameters from removeDependents. A type without a case leaves path null and returns a null
     * connection.
     */
    @Override
    protected HttpURLConnection openConnection(final String protocolAndHost, final ApiRequest request, final Map<String, String> headers) {

        String path = null;
        HttpURLConnection conn = null;
        switch(request.getType()){
            case 3:
                path = "/account/send_auth_token";
                break;
            case 4:
                path = "/account/register";
                break;
            case 8:
                path = "/account/activate";
                break;
            case 7:
                path = "/account/myself";
                break;
            case 6:
                path = "/account/update_profile";
                break;
            case 11:
                path = "/account/auth_token_call";
                break;
            case 15:
                path = "/account/measure/send";
                break;
            case 13:
                path = "/voip/credit/info";
                break;
            case 16:
                path = "/payment/init";
                break;
            case 12:
                path = "/account/update_settings";
                break;
            case 9:
                path = "/account/logout";
                break;
            case 44:
                path = "/voip/credit/webshop";
                break;
        }
        if (path != null) {
            // read-only endpoints use GET, everything else is POSTed
            if("/account/myself".equals(path) || "/account/logout".equals(path) ||
               "/voip/credit/info".equals(path) || "/voip/credit/webshop".equals(path)) {
                Map<String, String> params = removeDependents(request);
                conn = HttpUtil.openGet(protocolAndHost + path, params, headers);
            } else{
                Map<String, String> params = removeDependents(request);
                conn = HttpUtil.openPost(protocolAndHost + path, params, headers);
            }
        }
        return conn;
    }

    /**
     * Serves the two operations that are not typed API requests and passes all others to the
     * parent. Error codes set here: -1 when there is no URL or connection, 900 when no push token
     * is obtained, and otherwise the HTTP status.
     */
    @Override
    protected boolean perform(final OperationQueue.Operation<?, ?> operation) {

        boolean success = true;
        if (operation instanceof CountryListOperation){

            CountryListOperation op = (CountryListOperation)operation;

            JSONObject config = getMainConfig();
            String url = config == null? null:parseCountryListUrl(config);

            // No main configuration or no CountryListAPI key fails with -1, which this operation's
            // shouldRetry still retries.
            if (url == null) {

                op.setError(-1);
                success = false;
            }
            else {

                // The URL is absolute and no headers are sent; the lang parameter comes through
                // removeDependents.
                HttpURLConnection conn = HttpUtil.openGet(url, removeDependents(operation), null);
                if (conn == null) {

                    op.setError(-1);
                    success = false;
                }
                else {

                    int response = HttpUtil.getResponseCode(conn);
                    if (response == HttpURLConnection.HTTP_OK) {

                        // Only a 200 body is parsed and stored as the result.
                        JSONObject j = JsonUtil.parseObject(HttpUtil.readResponse(conn));
                        ((CountryListOperation)operation).setResult(j);

                        success = true;
                    }
                    else{

                        op.setError(response);
                        success = false;
                    }
                    // Runs after both the 200 branch and the error branch, so the connection is
                    // closed either way.
                    conn.disconnect();
                }
            }
        }
        else if(operation instanceof PushRegisterOperation) {

            PushRegisterOperation op = (PushRegisterOperation)operation;

            String deviceToken = null;
            try {
                // An IOException from GCM fails the operation at once with 900 and returns before
                // any request is made.
                deviceToken =  GoogleCloudMessaging.getInstance(Indoona.getAppContext()).register("YOUR_GCM_SENDER_ID");
            } catch (IOException e) {
                e.printStackTrace();
                // 900: no push token could be obtained
                op.setError(900);
                return false;
            }

            // A null or empty token is treated like the IOException, error 900.
            if (TextUtils.isEmpty(deviceToken)){
                op.setError(900);
                success = false;
            } else {

                // The target URL and user data come from the operation's parameters; the four
                // Boolean entries must be present, because they are unboxed into primitives.
                String url = (String)op.getParams().get("OP_PARAM_KEY__REGISTRATION_AND_AUTHENTICATION__PUSH_NOTIFICATION_REGISTER_URL");
                String user = (String)op.getParams().get("OP_PARAM_KEY__REGISTRATION_AND_AUTHENTICATION__PUSH_NOTIFICATION_USER_ID");
                String msisdn = (String)op.getParams().get("OP_PARAM_KEY__REGISTRATION_AND_AUTHENTICATION__PUSH_NOTIFICATION_USER_MSISDN");
                boolean pushEnabled = (Boolean)op.getParams().get("OP_PARAM_KEY__REGISTRATION_AND_AUTHENTICATION__PUSH_NOTIFICATION_ENABLED");
                boolean pushAlert = (Boolean)op.getParams().get("OP_PARAM_KEY__REGISTRATION_AND_AUTHENTICATION__PUSH_NOTIFICATION_ALERTS");
                boolean pushSound = (Boolean)op.getParams().get("OP_PARAM_KEY__REGISTRATION_AND_AUTHENTICATION__PUSH_NOTIFICATION_SOUNDS");
                boolean pushBadge = (Boolean)op.getParams().get("OP_PARAM_KEY__REGISTRATION_AND_AUTHENTICATION__PUSH_NOTIFICATION_BADGES");

                // Every value is sent as a string, so the booleans become "true" or "false".
                Map<String, String> params = new HashMap<>();
                params.put("token", deviceToken);
                params.put("type", "gcm");
                params.put("environment", "production");
                params.put("user", user);
                params.put("app_name", "indoona");
                params.put("app_version", Indoona.getAppVersionName());
                params.put("app_language", Locale.getDefault().getLanguage());
                params.put("device_uid", Indoona.getDeviceInstanceId());
                params.put("device_name", "NOT AVAILABLE");
                params.put("device_model", Build.MODEL);
                params.put("device_os", "Android");
                params.put("device_os_version", String.valueOf(Build.VERSION.SDK_INT));
                params.put("exclusive", "true");
                params.put("push_enabled", String.valueOf(pushEnabled));
                params.put("push_alert", String.valueOf(pushAlert));
                params.put("push_sound", String.valueOf(pushSound));
                params.put("push_badge", String.valueOf(pushBadge));
                // The number is sent as custom_data only when it is non-empty.
                if (!TextUtils.isEmpty(msisdn)) {
                    params.put("custom_data", msisdn);
                }

                // No headers are sent; a null connection gives -1, which shouldRetry retries.
                HttpURLConnection conn = HttpUtil.openPost(url, params, null);
                if (conn == null) {

                    op.setError(-1);
                    success = false;
                } else {

                    int response = HttpUtil.getResponseCode(conn);
                    // Any non-200 status is stored as the error, and among these only 500 leads to
                    // a retry.
                    if (response != HttpURLConnection.HTTP_OK) {
                        op.setError(response);
                        success = false;
                    } else {
                        JSONObject j = HttpUtil.fetchJson(conn);
                        op.setResult(j);
                        success = true;
                    }
                    conn.disconnect();
                }
            }
        }

        else{

            // Every other operation, including all the typed requests above, goes through the
            // parent's perform.
            success = super.perform(operation);
        }
        return success;
    }
}
