// Stand-in for the Qiniu cloud-storage upload SDK (com.qiniu.android): an upload service whose
// servers this build may not reach (the served SDK would call them). A put hands the file, with
// its token, to the upload address that the system property "qiniu.upload.url" names (the API
// server's replacement on this machine sets it): PUT <url><key>, "Authorization: UpToken <token>";
// the answer's JSON is the response. It ends, on the main thread, with a cancelled result when its
// signal says so, a file error when the file can't be read, and a network error when no address
// is set or the service refuses.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UploadManager {
    private final Configuration configuration;

    public UploadManager() {
        this(new Configuration.Builder().build());
    }

    public UploadManager(Configuration configuration) {
        this.configuration = configuration;
    }

    public void put(String filePath, final String key, String token, final UpCompletionHandler handler,
                    UploadOptions options) {
        String url = System.getProperty("qiniu.upload.url");
        if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
            complete(handler, key, new ResponseInfo(ResponseInfo.Cancelled, "cancelled by user"), null);
        } else if (filePath == null || !new File(filePath).canRead()) {
            complete(handler, key, new ResponseInfo(ResponseInfo.FileError, "can't read file " + filePath), null);
        } else if (url == null) {
            complete(handler, key, new ResponseInfo(ResponseInfo.NetworkError, "the upload service is not reachable from this build"), null);
        } else {
            new Thread(() -> send(url, filePath, key, token, handler, options), "upload " + key).start();
        }
    }

    private void send(String url, String filePath, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + key).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "UpToken " + token);
            c.setRequestProperty("Content-Type", options != null && options.mimeType != null ? options.mimeType : "application/octet-stream");
            try (OutputStream out = c.getOutputStream()) {
                Files.copy(new File(filePath).toPath(), out);
            }
            int status = c.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) {
                    in.transferTo(body);
                }
            }
            String text = body.toString(StandardCharsets.UTF_8.name());
            if (status == 200 && options != null && options.progressHandler != null) {
                options.progressHandler.progress(key, 1.0);
            }
            complete(handler, key, new ResponseInfo(status, status == 200 ? null : text), status == 200 ? new JSONObject(text) : null);
        } catch (Exception e) {
            complete(handler, key, new ResponseInfo(ResponseInfo.NetworkError, String.valueOf(e)), null);
        }
    }

    private static void complete(UpCompletionHandler handler, String key, ResponseInfo info, JSONObject response) {
        new Handler(Looper.getMainLooper()).post(() -> handler.complete(key, info, response));
    }
}
