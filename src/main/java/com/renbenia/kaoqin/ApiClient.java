/*
 * Sends authenticated requests to the server's API and turns every reply into a JSONObject,
 * including HTTP error replies, which do not throw. getJson and postJson share executeJsonRequest,
 * while postMultipartFile streams one file as a multipart body. Both paths build the URL with
 * buildApiUrl, read the error stream for statuses of 400 and above, and pass the text to
 * parseJsonResponse. parseJsonResponse keeps a JSON object body as it is, or builds one with code
 * and message. Both paths then add the HTTP status under _http_status. Network failures still
 * throw IOException.
 */
package com.renbenia.kaoqin;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Small HTTP JSON client for the app's authenticated API endpoints. */
final class ApiClient {
    /**
     * Connect timeout shared by both request paths.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * Read timeout used only for multipart uploads. It gives the server up to ten minutes to
     * reply, against 15 seconds for JSON calls.
     */
    private static final int UPLOAD_READ_TIMEOUT_MS = 600_000;

    private ApiClient() {
    }

    /**
     * The body is null, so executeJsonRequest never opens an output stream for a GET.
     */
    static JSONObject getJson(String path, String token) throws IOException, JSONException {
        return executeJsonRequest("GET", path, token, null);
    }

    /**
     * The body is serialized once as UTF-8 JSON; a 4xx or 5xx status comes back as JSON rather
     * than as an exception.
     */
    static JSONObject postJson(String path, String token, JSONObject body) throws IOException, JSONException {
        return executeJsonRequest("POST", path, token, body);
    }

    /**
     * opener is called only after the connection's output stream is open, and the stream it
     * returns is closed here. A contentLength of 0 or less turns off progress callbacks, which run
     * on the calling thread.
     */
    static JSONObject postMultipartFile(String path, String token, String fieldName, String fileName,
                                        String mimeType, long contentLength, InputStreamOpener opener,
                                        ProgressCallback progressCallback)
            throws IOException, JSONException {
        // A random boundary makes it unlikely that the delimiter appears inside the file bytes.
        String boundary = "----YuanyuanBoundary" + UUID.randomUUID();
        byte[] lineBreak = "\r\n".getBytes(StandardCharsets.UTF_8);
        String safeFieldName = TextUtils.isEmpty(fieldName) ? "file" : fieldName;
        // Quotes are removed because the name sits inside a quoted header value, so a"b.mp4
        // becomes ab.mp4.
        String safeFileName = TextUtils.isEmpty(fileName) ? "media" : fileName.replace("\"", "");
        String safeMimeType = TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
        // The header ends with a blank line (CRLF CRLF), which separates the part headers from the
        // file bytes.
        byte[] partHeader = ("--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"" + safeFieldName + "\"; filename=\"" + safeFileName + "\"\r\n" +
                "Content-Type: " + safeMimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The trailing "--" after the boundary marks the end of the whole multipart body.
        byte[] partFooter = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildApiUrl(path)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(UPLOAD_READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Requested-With", BuildConfig.APPLICATION_ID);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size. Streaming avoids buffering the
            // whole file in memory and needs no Content-Length.
            connection.setChunkedStreamingMode(0);
            // Both streams are closed, input first and then output, before getResponseCode reads
            // the reply.
            try (OutputStream outputStream = connection.getOutputStream();
                 InputStream inputStream = opener.open()) {
                outputStream.write(partHeader);
                byte[] buffer = new byte[32 * 1024];
                int read;
                long written = 0;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    written += read;
                    // written is a running total. For a 100,000-byte file, where each read fills
                    // the 32 KiB buffer, the callbacks report 32768, 65536, 98304 and then 100000.
                    if (progressCallback != null && contentLength > 0) {
                        progressCallback.onProgress(written, contentLength);
                    }
                }
                // A CRLF must end the file data before the closing delimiter.
                outputStream.write(lineBreak);
                outputStream.write(partFooter);
                outputStream.flush();
            }

            int statusCode = connection.getResponseCode();
            // HttpURLConnection.getInputStream throws for error statuses, so the error stream is
            // read instead. That stream may be null, which gives an empty body.
            InputStream body = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String rawResponse = body == null ? "" : readFully(body);
            JSONObject json = parseJsonResponse(rawResponse, statusCode);
            // The status overwrites any _http_status key the server sent.
            json.put("_http_status", statusCode);
            return json;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static JSONObject executeJsonRequest(String method, String path, String token, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildApiUrl(path)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Requested-With", BuildConfig.APPLICATION_ID);
            // Content-Type is sent even on a GET that has no body.
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(payload);
                }
            }

            int statusCode = connection.getResponseCode();
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String rawResponse = stream == null ? "" : readFully(stream);
            JSONObject json = parseJsonResponse(rawResponse, statusCode);
            json.put("_http_status", statusCode);
            return json;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * path must not be null. Both "users/me" and "/users/me" resolve to
     * <scheme>://<authority>/api/users/me.
     */
    private static String buildApiUrl(String path) {
        // Uses only the origin of the start URL; its path is not kept, so requests go to <origin>/api/<path>.
        String safePath = path.startsWith("/") ? path : "/" + path;
        Uri startUri = Uri.parse(BuildConfig.START_URL);
        return startUri.getScheme() + "://" + startUri.getEncodedAuthority() + "/api" + safePath;
    }

    /**
     * An empty body on a success status gives an empty object. On an error status it gives code
     * and message only.
     */
    private static JSONObject parseJsonResponse(String rawResponse, int statusCode) throws JSONException {
        String trimmed = rawResponse == null ? "" : rawResponse.trim();
        if (trimmed.isEmpty()) {
            JSONObject empty = new JSONObject();
            if (statusCode >= 400) {
                empty.put("code", statusCode);
                empty.put("message", buildNonJsonErrorMessage(statusCode, trimmed));
            }
            return empty;
        }
        // Only text that starts with "{" is parsed, so a JSON array or an HTML page falls through
        // to the fallback.
        if (trimmed.startsWith("{")) {
            try {
                return new JSONObject(trimmed);
            } catch (JSONException ignored) {
                // Continue to the generic message below.
            }
        }

        JSONObject fallback = new JSONObject();
        // A non-JSON body on a success status still reports code 500. For example, HTML with
        // status 200 gives code 500 and _http_status 200.
        fallback.put("code", statusCode >= 400 ? statusCode : 500);
        fallback.put("message", buildNonJsonErrorMessage(statusCode, trimmed));
        // The raw text is cut to its first 500 characters.
        fallback.put("_raw_response", trimmed.length() > 500 ? trimmed.substring(0, 500) : trimmed);
        return fallback;
    }

    /**
     * The checks run in order, and the size-limit check comes first. It matches the text
     * case-insensitively on any status, so a 502 whose body contains "Request Entity Too Large"
     * gets the file-too-large message.
     */
    private static String buildNonJsonErrorMessage(int statusCode, String rawResponse) {
        String normalized = rawResponse == null ? "" : rawResponse.toLowerCase();
        if (statusCode == 413 || normalized.contains("request entity too large") || normalized.contains("413")) {
            return "文件过大或服务器上传限制不足，请压缩视频或联系管理员检查上传限制";
        }
        if (statusCode == 401 || statusCode == 403) {
            return "登录状态已失效，请重新登录";
        }
        if (statusCode >= 500) {
            return "服务器处理上传失败，请稍后重试";
        }
        if (statusCode >= 400) {
            return "上传失败，服务器返回错误：" + statusCode;
        }
        // Reached only when the status is below 400, that is, a success status whose body is not
        // JSON.
        return "上传失败，服务器返回了非JSON数据";
    }

    /**
     * Decodes the stream as UTF-8 whatever charset the response declares, then closes the stream.
     */
    private static String readFully(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[2048];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        }
        return sb.toString();
    }

    /**
     * Receives the cumulative bytes written and the caller's declared total.
     */
    interface ProgressCallback {
        void onProgress(long uploadedBytes, long totalBytes);
    }

    /**
     * Lets the upload open its source late, after the connection is set up, and close it itself.
     */
    interface InputStreamOpener {
        InputStream open() throws IOException;
    }
}
