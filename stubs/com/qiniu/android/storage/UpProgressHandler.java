// Stand-in for the Qiniu cloud-storage upload SDK (com.qiniu.android): an upload service whose
// servers this build may not reach (the served SDK would call them).
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
