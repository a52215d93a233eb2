/*
 * Runs queued messaging operations as a singleton, turning each one into an HTTP call or into
 * local file work. perform dispatches on the operation's runtime type. Media requests connect to
 * the account's upload API, and URL requests connect to their own url; both go through
 * openConnection and then handleResponse. Sticker catalog, purchase and uninstall requests use the
 * inherited perform, then update StickerManager and queue a catalog write on StorageManager.
 * Archive, delete and download requests work on files directly. The nested request classes keep
 * their inputs in a params map, which the upload requests split into text fields, streams, MIME
 * types and file names for the multipart body.
 */
package com.jalletec.indoona.core.operation;

import android.os.Handler;
import android.text.TextUtils;

import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.model.Conversation;
import com.jalletec.indoona.core.util.HttpUtil;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends ApiAuthManager {

    /**
     * Set lazily by getInstance and cleared by destroy; trimCompleted hands it out without
     * creating one.
     */
    private static MessagingService instance;

    /**
     * Passed to the superclass constructor for every instance this class builds.
     */
    private static int serviceType = 1;

    /**
     * Returns the current instance without creating it, so the result is null before getInstance
     * or after destroy. perform uses it to queue the sticker family delete on this same service.
     */
    public static MessagingService trimCompleted() {
        return instance;
    }

    /**
     * Creates the instance on first call and returns that same object until destroy clears it.
     */
    public static MessagingService getInstance() {
        if (instance == null) {
            instance = new MessagingService();
        }
        return instance;
    }

    /**
     * Shuts the current instance down with the given handler, then drops the reference so the next
     * getInstance builds a fresh service. Does nothing when no instance exists.
     */
    public static void destroy(Handler handler) {
        if (instance != null) {
            instance.shutdown(handler);
            instance = null;
        }
    }

    /**
     * Protected so callers go through getInstance instead of building their own service.
     */
    protected MessagingService() {
        super(serviceType);
    }

    @Override
    protected String getLogTag() {
        return MessagingService.class.getCanonicalName();
    }

    /**
     * Builds the base for media endpoints from the upload API address in the stored auth result,
     * with "/2" appended. With an upload API of "base", a media upload later posts to
     * "base/2/xmessaging/file_upload". Returns null when no auth result is loaded, and perform
     * turns that into a 404 error on the request.
     */
    private String getServerUrl() {
        JSONObject account = AccountApi.loadAuthResult(false);
        String baseUrl = null;
        if (account != null) {
            baseUrl = AccountApi.parseUploadApi(account);
            baseUrl += "/2";
        }
        return baseUrl;
    }

    /**
     * Runs the media request directly on the calling thread through perform and returns its
     * success flag.
     */
    protected boolean sendRequest(MediaRequest request) {
        return perform(request);
    }

    /**
     * Tests the runtime type against each case in order, so the first matching branch wins.
     * success stays false unless the chosen branch sets it. Types not listed here fall through to
     * the superclass.
     */
    @Override
    protected boolean perform(OperationQueue.Operation<?, ?> op) {
        boolean success = false;
        String url = null;
        if (op instanceof MediaRequest) {
            MediaRequest request = (MediaRequest) op;
            // Media requests always target the account's upload API. An empty or missing base
            // records a 404 on the request and opens no connection.
            url = getServerUrl();
            if (!TextUtils.isEmpty(url)) {
                Map<String, String> headers = getAuthHeaders();
                HttpURLConnection connection = openConnection(url, request,
                        headers);
                // openConnection can return null, for example for an avatar upload with no media
                // stream. handleResponse receives that null as it is.
                success = handleResponse(request, connection);
            } else {
                request.setError(HttpURLConnection.HTTP_NOT_FOUND);
            }
        } else if (op instanceof UrlRequest) {
            UrlRequest request = (UrlRequest) op;
            // A null url and a non-empty url both go to openConnection with request.url. Only an
            // empty string is marked as a 404.
            if (request.url == null) {
                Map<String, String> headers = getAuthHeaders();
                HttpURLConnection connection = openConnection(request.url, request,
                        headers);
                success = handleResponse(request, connection);
            } else if (!TextUtils.isEmpty(request.url)) {
                Map<String, String> headers = getAuthHeaders();
                HttpURLConnection connection = openConnection(request.url, request,
                        headers);
                success = handleResponse(request, connection);
            } else {
                request.setError(HttpURLConnection.HTTP_NOT_FOUND);
            }
        } else if (op instanceof StickerCatalogRequest) {
            StickerCatalogRequest request = (StickerCatalogRequest) op;
            // The catalog itself is fetched through the inherited request path. The follow-up work
            // runs only on success with a non-null result.
            success = super.perform(request);
            if (success) {
                JSONObject catalog = request.getResult();
                if (catalog != null) {
                    StickerManager stickerManager = StickerManager.getInstance();
                    // When setCatalog returns true, the files of dropped families are deleted by a
                    // separate queued operation. Those families are then removed from recents
                    // straight away, without waiting for that operation.
                    if (stickerManager.setCatalog(catalog)) {
                        // remove the sticker files of families no longer in the catalog
                        OperationQueue.enqueueOn(trimCompleted(),
                                new StickerFamilyDeleteRequest(StickerManager.getInstance().getFamiliesToDelete()),
                                null, null, null, 0L);
                        stickerManager.removeFromRecents(stickerManager.getFamiliesToDelete());
                    }
                    // Downloads start for each family that getFamiliesToDownload reports, whether
                    // or not setCatalog changed anything.
                    List<Conversation> families = stickerManager.getFamiliesToDownload();
                    for (Conversation family : families) {
                        stickerManager.downloadFamily(family, 0L);
                    }
                    // persist catalog info
                    OperationQueue.enqueueOn(StorageManager.trimCompleted(), new StorageManager.StickerFamilyWriteOperation(catalog.toString()),
                            null, null, null, 0L);
                }
            }
        } else if (op instanceof StickerPurchaseRequest || op instanceof StickerUninstallRequest) {
            // Purchase and uninstall share handling. The family_id from the request's params and
            // the server's JSON result are merged by updateFamily, and the whole returned catalog
            // is queued for writing to storage.
            success = super.perform(op);
            if (success) {
                String family_id = (String) op.getParams().get("family_id");
                JSONObject catalog = (JSONObject) op.getResult();
                if (catalog != null) {
                    StickerManager stickerManager = StickerManager.getInstance();
                    JSONObject updated_catalog = stickerManager.updateFamily(family_id, catalog);
                    // persist catalog updates
                    OperationQueue.enqueueOn(StorageManager.trimCompleted(), new StorageManager.StickerFamilyWriteOperation(updated_catalog.toString()),
                            null, null, null, 0L);
                }
            }
        } else if (op instanceof StickerArchiveRequest) {
            StickerArchiveRequest request = (StickerArchiveRequest) op;
            // The archive is fetched with a plain GET that takes the URL from params and passes no
            // query params or auth headers.
            String url_string = (String) request.getParams().get("archive_url");
            HttpURLConnection connection = HttpUtil.openGet(url_string, null, null);

            int code = HttpUtil.getResponseCode(connection);
            // Any outcome other than 200, including a null connection, stores the code from
            // getResponseCode as the request's error.
            if (connection != null && code == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = null;
                try {
                    inputStream = connection.getInputStream();
                    Logger.debug("stickers", "Sticker family downloaded from: "+url_string);
                    // Extracts into a temp subfolder so that files reach the stickers directory
                    // only after unzip reports success. success becomes true only on that path.
                    String tempDir = StickerManager.STICKERS_DIRECTORY+"temp/";
                    File temp = new File(tempDir);
                    if (ZipUtils.unzip(inputStream, tempDir)) {
                        File[] files = temp.listFiles();
                        if (files != null) {
                            File dir = new File(StickerManager.STICKERS_DIRECTORY);
                            for (int i = 0; i < files.length; i++) {
                                Logger.debug("stickers", "- copying sticker file: "+files[i].getName());
                                // Copies only the top-level entries of the temp folder, flat into
                                // the stickers directory, replacing same-named files there.
                                FileUtils.copyFileToDirectory(files[i], dir);
                            }
                        }
                        success = true;
                    }
                    // Reached only when nothing above threw. It removes the temp folder whether or
                    // not the unzip succeeded.
                    FileUtils.deleteDirectory(temp);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                request.setError(code);
            }
            if (connection != null) {
                connection.disconnect();
            }
        } else if (op instanceof StickerFamilyDeleteRequest) {
            StickerFamilyDeleteRequest request = (StickerFamilyDeleteRequest) op;
            // Each family's participants are taken as sticker file names relative to
            // STICKERS_DIRECTORY. The title is used only for logging.
            List<Conversation> families = (List<Conversation>) request.getParams().get("family_list");
            File stickersDir = new File(StickerManager.STICKERS_DIRECTORY);
            for (Conversation family : families) {
                for (String sticker_file : family.getParticipants()) {
                    Logger.debug("stickers", "Deleting sticker family: "+family.getTitle());
                    File file = new File(StickerManager.STICKERS_DIRECTORY+sticker_file);
                    // Names that resolve outside the stickers directory, such as "../x.png", are
                    // skipped, and so are files that do not exist.
                    if (isInsideDirectory(stickersDir, file) && file.exists()) {
                        Logger.debug("stickers", "- deleting sticker: "+file.getName());
                        file.delete();
                    }
                }
            }
            // Reports success regardless of how many individual deletes worked.
            success = true;
        } else if (op instanceof FileDownloadRequest) {
            // The download target is file_name inside file_path.
            String url_string = (String) op.getParams().get("file_url");
            String file_directory = (String) op.getParams().get("file_path");
            String file_name = (String) op.getParams().get("file_name");
            File dir = new File(file_directory);
            File file = new File(dir, file_name);
            try {
                URL fileUrl = new URL(url_string);
                if (fileUrl != null) {
                    // Uses a 30000 ms connection timeout and a 5000 ms read timeout. Commons IO
                    // creates missing parent folders and overwrites an existing file.
                    FileUtils.copyURLToFile(fileUrl, file, 30000, 5000);
                }
                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            success = super.perform(op);
        }
        return success;
    }

    /**
     * Compares canonical paths so that ".." segments and links are resolved before the check.
     * Adding the separator stops sibling folders from matching: with a stickers dir "/a/st", the
     * file "/a/st2/x" fails the prefix "/a/st/". The directory itself also fails. Any IOException
     * during canonicalization counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Appends a fixed endpoint path to url according to the request type and picks GET, POST or
     * multipart POST. Unlisted types get null. Upload and clear requests supply their own field
     * maps, and the other endpoints send the params left after removeDependents.
     */
    @Override
    protected HttpURLConnection openConnection(String url, ApiAuthManager.ApiRequest op,
                                               Map<String, String> requestProperties) {
        HttpURLConnection connection = null;
        if (op instanceof MediaUploadRequest) {
            MediaUploadRequest request = (MediaUploadRequest) op;
            Map<String, String> textParams = request.getTextParams();
            Map<String, InputStream> mediaStreams = request.getMediaStreams();
            Map<String, String> mimeTypes = request.getMimeTypes();
            Map<String, String> fileNames = request.getFileNames();
            url += "/xmessaging/file_upload";
            connection = HttpUtil.openMultipartPost(url, textParams,
                    requestProperties, mediaStreams, mimeTypes, fileNames);
        } else if (op instanceof AvatarUploadRequest) {
            AvatarUploadRequest request = (AvatarUploadRequest) op;
            Map<String, String> textParams = request.getTextParams();
            Map<String, InputStream> mediaStreams = request.getMediaStreams();
            // Without a "media" stream no request is made and null is returned. This includes the
            // case where getMediaStreams could not open its url or uri.
            if (mediaStreams.get("media") == null) {
                return null;
            }
            Map<String, String> mimeTypes = request.getMimeTypes();
            Map<String, String> fileNames = request.getFileNames();
            url += "/avatar/upload";
            connection = HttpUtil.openMultipartPost(url, textParams,
                    requestProperties, mediaStreams, mimeTypes, fileNames);
        } else if (op instanceof AvatarClearRequest) {
            Map<String, String> textParams = ((AvatarClearRequest) op).getTextParams();
            url += "/avatar/clear";
            // The clear POST carries no form fields, only the given request properties.
            connection = HttpUtil.openPost(url, textParams, requestProperties);

        } else if (op instanceof FileInfoRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/file_info";
            connection = HttpUtil.openGet(url, params, requestProperties);

        } else if (op instanceof FileForwardRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/file_forward";
            connection = HttpUtil.openPost(url, params, requestProperties);

        } else if (op instanceof ChatMessagesRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/file_gallery";
            connection = HttpUtil.openGet(url, params, requestProperties);

        } else if (op instanceof SilentChatListRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/push_notification/suspended";
            connection = HttpUtil.openGet(url, params, requestProperties);

        } else if (op instanceof PushNotificationSuspendRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/push_notification/suspend";
            connection = HttpUtil.openPost(url, params, requestProperties);

        } else if (op instanceof PushNotificationResumeRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/push_notification/resume";
            connection = HttpUtil.openPost(url, params, requestProperties);

        } else if (op instanceof StickerCatalogRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/stickers/catalog";
            connection = HttpUtil.openGet(url, params, requestProperties);

        } else if (op instanceof StickerPurchaseRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/stickers/purchase";
            connection = HttpUtil.openPost(url, params, requestProperties);

        } else if (op instanceof StickerUninstallRequest) {
            Map<String, String> params = removeDependents(op);
            url += "/xmessaging/stickers/uninstall";
            connection = HttpUtil.openPost(url, params, requestProperties);

        }
        return connection;
    }

    /**
     * Private base that reports a 20 second expiry. In this class only AvatarClearRequest extends
     * it.
     */
    private abstract static class ApiRequest extends ApiAuthManager.AuthorizedRequest {
        protected ApiRequest(
                int type, int maxRetries, Map<String, Object> params) {
            super(type, maxRetries, params);
        }
        @Override
        public int getExpirySeconds() {
            return 20;
        }
    }

    /**
     * Carries its own target url instead of using the upload API base. It is built with type 0, 0
     * retries and null params.
     */
    private abstract static class UrlRequest extends AuthorizedRequest {
        protected String url;

        protected UrlRequest() {
            super(0,0,null);
        }

    }

    /**
     * Base for requests that perform sends to the upload API base. It reports a 20 second expiry.
     */
    abstract static class MediaRequest extends AuthorizedRequest {
        protected MediaRequest(
                int type, int maxRetries, Map<String, Object> params) {
            super(type, maxRetries, params);
        }

        @Override
        public int getExpirySeconds() {
            return 20;
        }
    }


    /**
     * Type 1001 with 10 retries. FileForwardRequest uses the same type code.
     */
    public static class FileInfoRequest extends AuthorizedRequest {
        public FileInfoRequest(String file_id, String chat_xid, String message_id) {
            // The anonymous HashMap subclass fills the params at construction from the effectively
            // final constructor arguments.
            super(1001, 10, new HashMap<String, Object>() {{
                put("file_id", file_id);
                put("chat_xid", chat_xid);
                put("message_id", message_id);
            }});
        }
    }

    public static class FileForwardRequest extends AuthorizedRequest {
        public FileForwardRequest(String file_id) {
            super(1001, 10, new HashMap<String, Object>() {{
                put("file_id", file_id);
            }});
        }
    }

    /**
     * One params map mixes streams, file names and plain fields. The getters below split it into
     * the four maps that openMultipartPost takes. The preview stream and its name are stored only
     * when a preview is given, and voice is stored as "true" or "false" so that it goes out as a
     * text field.
     */
    public static class MediaUploadRequest extends MediaRequest {
        public MediaUploadRequest(
                final InputStream media,
                final String name,
                final String mimeType,
                final InputStream preview,
                final String preview_name,
                final boolean voice,
                final String chat_xid,
                final String message_id) {
            super(1011, 0, new HashMap<String, Object>() {{
                put("file", media);
                put("OP_PARAM_KEY__MEDIA_UPLOAD__FILE_NAME", name);
                put("mime_type", mimeType);
                if (preview != null) {
                    put("preview", preview);
                    put("OP_PARAM_KEY__MEDIA_UPLOAD__PREVIEW_NAME", preview_name);
                }
                put("chat_xid", chat_xid);
                put("message_id", message_id);
                put("voice", String.valueOf(voice));
            }});
        }

        /**
         * Keeps every entry except the streams, the two file names and mime_type, and only String
         * values. For example chat_xid, message_id and voice are sent, while a null chat_xid is
         * dropped because null is not a String.
         */
        public Map<String, String> getTextParams() {
            Map<String, String> textParams = new HashMap<String, String>();
            for (String key : getParams().keySet()) {
                if (!(key.equals("file") ||
                        key.equals("preview") ||
                        key.equals("OP_PARAM_KEY__MEDIA_UPLOAD__FILE_NAME") ||
                        key.equals("OP_PARAM_KEY__MEDIA_UPLOAD__PREVIEW_NAME") ||
                        key.equals("mime_type"))) {
                    Object value = getParams().get(key);
                    if (value instanceof String) {
                        textParams.put(key, (String) value);
                    }
                }
            }
            return textParams;
        }

        /**
         * "file" is always put, even when it is null. "preview" is put only when both the stream
         * and its name were stored.
         */
        public Map<String, InputStream> getMediaStreams() {
            Map<String, InputStream> mediaStreams = new HashMap<String, InputStream>();
            mediaStreams.put("file", (InputStream) getParams().get("file"));
            if (getParams().containsKey("preview") &&
                    getParams().containsKey("OP_PARAM_KEY__MEDIA_UPLOAD__PREVIEW_NAME")) {
                mediaStreams.put("preview", (InputStream) getParams().get("preview"));
            }
            return mediaStreams;
        }

        /**
         * Resolves the file type in order: the explicit mime_type, then sniffing the stream, then
         * guessing from the file name, and finally application/octet-stream. Sniffing yields null
         * for streams that do not support mark, and the next step then applies.
         */
        public Map<String, String> getMimeTypes() {
            Map<String, String> mimeTypes = new HashMap<String, String>();
            String typeFile = (String) getParams().get("mime_type");
            if (TextUtils.isEmpty(typeFile)) {
                InputStream inputStream = (InputStream) getParams().get("file");
                try {
                    typeFile = URLConnection.guessContentTypeFromStream(inputStream);
                } catch (IOException e) {
                    // fall back to guessing from the file name
                }
            }
            if (TextUtils.isEmpty(typeFile) && getParams().containsKey("OP_PARAM_KEY__MEDIA_UPLOAD__FILE_NAME")) {
                String nameFile = (String) getParams().get("OP_PARAM_KEY__MEDIA_UPLOAD__FILE_NAME");
                if (!TextUtils.isEmpty(nameFile)) {
                    typeFile = URLConnection.guessContentTypeFromName(nameFile);
                }
            }
            mimeTypes.put("file", TextUtils.isEmpty(typeFile) ? "application/octet-stream" : typeFile);

            // The preview type is guessed from its name only, and can be null for an unknown
            // extension.
            if (getParams().containsKey("OP_PARAM_KEY__MEDIA_UPLOAD__PREVIEW_NAME")) {
                String nameFile = (String) getParams().get("OP_PARAM_KEY__MEDIA_UPLOAD__PREVIEW_NAME");
                if (!TextUtils.isEmpty(nameFile)) {
                    mimeTypes.put("preview", URLConnection.guessContentTypeFromName(nameFile));
                }
            }
            return mimeTypes;
        }

        /**
         * The "file" entry can be null when no name was given.
         */
        public Map<String, String> getFileNames() {
            Map<String, String> fileNames = new HashMap<String, String>();
            fileNames.put("file", (String) getParams().get("OP_PARAM_KEY__MEDIA_UPLOAD__FILE_NAME"));
            if (getParams().containsKey("OP_PARAM_KEY__MEDIA_UPLOAD__PREVIEW_NAME")) {
                fileNames.put("preview", (String) getParams().get("OP_PARAM_KEY__MEDIA_UPLOAD__PREVIEW_NAME"));
            }
            return fileNames;
        }
    }

    /**
     * The avatar bytes come from the given stream, or from url when there is no stream, or from
     * uri as the last choice. getMediaStreams resolves which.
     */
    public static class AvatarUploadRequest extends MediaRequest {
        public String url;
        public URI uri;

        public AvatarUploadRequest(final InputStream media,
                                   final String name, final String url, final URI uri) {
            super(901, 0, new HashMap<String, Object>() {
                {
                    put("media", media);
                    put("OP_PARAM_KEY__AVATAR_UPLOAD__FILE_NAME", name);
                }
            });
            this.url = url;
            this.uri = uri;
        }

        public Map<String, String> getTextParams() {
            Map<String, String> textParams = new HashMap<String, String>();
            for (String key : getParams().keySet()) {
                if (!(key.equals("media") || key.equals("OP_PARAM_KEY__AVATAR_UPLOAD__FILE_NAME"))) {
                    Object value = getParams().get(key);
                    if (value instanceof String) {
                        textParams.put(key, (String) value);
                    }
                }
            }
            return textParams;
        }

        /**
         * A "media" type is added only for a non-empty file name, and that type is whatever the
         * name guess returns.
         */
        public Map<String, String> getMimeTypes() {
            Map<String, String> mimeTypes = new HashMap<String, String>();
            String fileName = (String) getParams().get("OP_PARAM_KEY__AVATAR_UPLOAD__FILE_NAME");
            if (!TextUtils.isEmpty(fileName)) {
                String mimeType = URLConnection.guessContentTypeFromName(fileName);
                mimeTypes.put("media", mimeType);
            }
            return mimeTypes;
        }

        public Map<String, String> getFileNames() {
            Map<String, String> fileNames = new HashMap<String, String>();
            fileNames.put("media", (String) getParams().get("OP_PARAM_KEY__AVATAR_UPLOAD__FILE_NAME"));
            return fileNames;
        }

        /**
         * Opens a new stream from url or uri on each call when no stream was stored. Open failures
         * are printed and leave "media" absent, which makes openConnection return null.
         */
        public Map<String, InputStream> getMediaStreams() {

            Map<String, InputStream> mediaStreams = new HashMap<String, InputStream>();

            if ((InputStream) getParams().get("media") != null)
                mediaStreams.put("media", (InputStream) getParams().get("media"));
            else if (url != null) {
                try {
                    mediaStreams.put("media", new URL(url).openStream());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mediaStreams.put("media", uri.toURL().openStream());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return mediaStreams;
        }
    }

    /**
     * Type 902 with no retries and empty params, so its POST sends no fields.
     */
    public static class AvatarClearRequest extends ApiRequest {
        public AvatarClearRequest() {
            super(902, 0, new HashMap<String, Object>() {
            });
        }

        public Map<String, String> getTextParams() {
            Map<String, String> textParams = new HashMap<String, String>();
            return textParams;
        }
    }

    /**
     * Runs as a local download, not an authorized API call. Although the constructor passes 10,
     * the overrides report 0 max retries, no delay, shouldRetry false and no expiry.
     */
    public static class FileDownloadRequest extends RetryingOperation.RetryableOperation<Void, Integer> {
        public FileDownloadRequest(final String file_url, final String file_path, final String file_name) {
            super(1006, 10, new HashMap<String, Object>() {{
                put("file_url", file_url);
                put("file_path", file_path);
                put("file_name", file_name);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        @Override
        protected int getMaxRetries() {
            return 0;
        }

        @Override
        protected long getRetryDelay(int failureCount) {
            return 0;
        }

        @Override
        protected boolean shouldRetry() {
            return false;
        }
    }

    /**
     * max_id and near_id are left out of params when null, so they are not sent at all.
     */
    public static class ChatMessagesRequest extends AuthorizedRequest {
        public ChatMessagesRequest(final String chat_xid, final String count, final String max_id, final String near_id) {
            super(1005, 10, new HashMap<String, Object>() {{
                put("chat_xid", chat_xid);
                put("count", count);
                if (max_id != null) {
                    put("max_id", max_id);
                }
                if (near_id != null) {
                    put("near_id", near_id);
                }
            }});
        }
    }

    public static class SilentChatListRequest extends AuthorizedRequest {
        public SilentChatListRequest() {
            super(1007, 10, new HashMap<String, Object>() {{
            }});
        }

        /**
         * Wraps the returned array under "silent_chat_list" so the result is a JSONObject like
         * other requests. If the put fails, the error is printed and the empty object is returned.
         */
        @Override
        public JSONObject parseResponse(HttpURLConnection connection) {
            JSONArray jSuspendedChats = HttpUtil.fetchJsonArray(connection);
            JSONObject jResponse = new JSONObject();
            try {
                jResponse.put("silent_chat_list", jSuspendedChats);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jResponse;
        }
    }

    /**
     * Type 1008 with no retries. ttl is stored as an Integer, unlike the String values in the
     * other requests.
     */
    public static class PushNotificationSuspendRequest extends AuthorizedRequest {
        public PushNotificationSuspendRequest(final String chat_xid, final int ttl) {
            super(1008, 0, new HashMap<String, Object>() {{
                put("chat_xid", chat_xid);
                put("ttl", ttl);
            }});
        }

    }

    /**
     * Type 1012 with no retries; it carries only the chat to resume.
     */
    public static class PushNotificationResumeRequest extends AuthorizedRequest {
        public PushNotificationResumeRequest(final String chat_xid) {
            super(1012, 0, new HashMap<String, Object>() {{
                put("chat_xid", chat_xid);
            }});
        }

    }

    /**
     * Only lang goes into params and is sent with the catalog GET.
     */
    public static class StickerCatalogRequest extends AuthorizedRequest {
        public StickerCatalogRequest(final String lang, final boolean baseOnly) {
            super(1002, 10, new HashMap<String, Object>() {{
                put("lang", lang);
            }});
        }

    }

    /**
     * Work is done locally by perform over the given family list. The overrides report no retries,
     * no delay and no expiry.
     */
    public static class StickerFamilyDeleteRequest extends RetryingOperation.RetryableOperation<Void, Void> {
        public StickerFamilyDeleteRequest(final List<Conversation> family_list) {
            super(1004, 0, new HashMap<String, Object>() {{
                put("family_list", family_list);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        @Override
        protected int getMaxRetries() {
            return 0;
        }

        @Override
        protected long getRetryDelay(int failureCount) {
            return 0;
        }

        @Override
        protected boolean shouldRetry() {
            return false;
        }
    }

    /**
     * Reports one max retry with zero delay and shouldRetry true, so a failed archive download can
     * be attempted once more at once.
     */
    public static class StickerArchiveRequest extends RetryingOperation.RetryableOperation<Void, Integer> {
        public StickerArchiveRequest(final String url) {
            super(1003, 10, new HashMap<String, Object>() {{
                put("archive_url", url);
            }});
        }

        @Override
        protected int getMaxRetries() {
            return 1;
        }

        @Override
        protected long getRetryDelay(int failureCount) {
            return 0;
        }

        @Override
        protected boolean shouldRetry() {
            return true;
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /**
     * family_id is sent to the server and read back in perform to pick the family that
     * updateFamily changes.
     */
    public static class StickerPurchaseRequest extends AuthorizedRequest {
        public StickerPurchaseRequest(final String lang, final String family_id) {
            super(1009, 10, new HashMap<String, Object>() {{
                put("lang", lang);
                put("family_id", family_id);
            }});
        }

    }

    /**
     * Handled like StickerPurchaseRequest after the call, but posts to the uninstall endpoint.
     */
    public static class StickerUninstallRequest extends AuthorizedRequest {
        public StickerUninstallRequest(final String lang, final String family_id) {
            super(1010, 10, new HashMap<String, Object>() {{
                put("lang", lang);
                put("family_id", family_id);
            }});
        }

    }

}
