package com.jalletec.indoona.core.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Opens HTTP requests for the api classes. Each open method returns the connection with the
 * request sent, so the caller reads the status and body from it and disconnects it; null means
 * the request could not be sent.
 */
public class HttpUtil {

    private static final String TAG = "http";

    private static final int TIMEOUT_MS = 30000;

    /**
     * The params go into the query string, e.g. {a=1, b=x y} on "http://h/p" gives
     * "http://h/p?a=1&b=x+y".
     */
    public static HttpURLConnection openGet(String url, Map<String, ?> params, Map<String, String> headers) {
        try {
            String query = encodeParams(params);
            if (query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection connection = open(url, headers);
            connection.connect();
            return connection;
        } catch (IOException e) {
            Logger.warn(TAG, "GET " + url + " failed: " + e);
            return null;
        }
    }

    public static HttpURLConnection openPost(String url, Map<String, ?> params, Map<String, String> headers) {
        return openPostWithMode(url, params, headers, true);
    }

    /**
     * Posts the params as a form body. With followRedirects false a redirect answer is handed to
     * the caller as it is, instead of being followed.
     */
    public static HttpURLConnection openPostWithMode(String url, Map<String, ?> params, Map<String, String> headers,
            boolean followRedirects) {
        try {
            HttpURLConnection connection = open(url, headers);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(encodeParams(params).getBytes("UTF-8"));
            out.close();
            return connection;
        } catch (IOException e) {
            Logger.warn(TAG, "POST " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * Posts a multipart/form-data body: one part per text param, then one file part per stream,
     * named by its key, with the file name and mime type found under the same key. The streams
     * are read to the end and closed.
     */
    public static HttpURLConnection openMultipartPost(String url, Map<String, String> textParams,
            Map<String, String> headers, Map<String, InputStream> streams, Map<String, String> mimeTypes,
            Map<String, String> fileNames) {
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection connection = open(url, headers);
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            if (textParams != null) {
                for (Map.Entry<String, String> param : textParams.entrySet()) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n");
                }
            }
            if (streams != null) {
                for (Map.Entry<String, InputStream> stream : streams.entrySet()) {
                    String name = stream.getKey();
                    String fileName = fileNames != null && fileNames.get(name) != null ? fileNames.get(name) : name;
                    String mimeType = mimeTypes != null && mimeTypes.get(name) != null ? mimeTypes.get(name)
                            : "application/octet-stream";
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                            + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n");
                    InputStream in = stream.getValue();
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    in.close();
                    write(out, "\r\n");
                }
            }
            write(out, "--" + boundary + "--\r\n");
            out.close();
            return connection;
        } catch (IOException e) {
            Logger.warn(TAG, "multipart POST " + url + " failed: " + e);
            if (streams != null) {
                for (InputStream in : streams.values()) {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * The HTTP status, or -1 for a null connection or when no answer can be read.
     */
    public static int getResponseCode(HttpURLConnection connection) {
        if (connection == null) {
            return -1;
        }
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * The body as UTF-8 text, or null when it can't be read.
     */
    public static String readResponse(HttpURLConnection connection) {
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                body.write(buffer, 0, length);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static JSONObject fetchJson(HttpURLConnection connection) {
        return JsonUtil.parseObject(readResponse(connection));
    }

    public static JSONArray fetchJsonArray(HttpURLConnection connection) {
        return JsonUtil.parseArray(readResponse(connection));
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * application/x-www-form-urlencoded pairs; params with a null value are left out.
     */
    private static String encodeParams(Map<String, ?> params) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> param : params.entrySet()) {
                if (param.getValue() != null) {
                    if (encoded.length() > 0) {
                        encoded.append('&');
                    }
                    encoded.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
            }
        }
        return encoded.toString();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
