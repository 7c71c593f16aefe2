// Stand-in for the Qiniu cloud-storage upload SDK (com.qiniu.android): an upload service whose
// servers this build may not reach (the served SDK would call them). Names the resume record of a file upload.
package com.qiniu.android.storage;

import java.io.File;

public interface KeyGenerator {
    String gen(String key, File file);
}
