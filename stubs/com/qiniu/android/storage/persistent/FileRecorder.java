// Stand-in for the Qiniu cloud-storage upload SDK (com.qiniu.android): an upload service whose
// servers this build may not reach (the served SDK would call them). Keeps upload resume records as files in a directory.
package com.qiniu.android.storage.persistent;

import java.io.File;
import java.io.IOException;

public final class FileRecorder {
    private final File directory;

    public FileRecorder(String directory) throws IOException {
        this.directory = new File(directory);
        if (!this.directory.isDirectory() && !this.directory.mkdirs()) {
            throw new IOException("mkdir failed: " + directory);
        }
    }
}
