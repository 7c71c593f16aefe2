// Stand-in for the Qiniu cloud-storage upload SDK (com.qiniu.android): an upload service whose
// servers this build may not reach (the served SDK would call them). No upload reaches the service: a put ends, on the main thread, with a cancelled result when
// its signal says so, a file error when the file can't be read, and otherwise a network error.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import java.io.File;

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
        final ResponseInfo info;
        if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
            info = new ResponseInfo(ResponseInfo.Cancelled, "cancelled by user");
        } else if (filePath == null || !new File(filePath).canRead()) {
            info = new ResponseInfo(ResponseInfo.FileError, "can't read file " + filePath);
        } else {
            info = new ResponseInfo(ResponseInfo.NetworkError, "the upload service is not reachable from this build");
        }
        new Handler(Looper.getMainLooper()).post(() -> handler.complete(key, info, null));
    }
}
