// Stand-in for the Qiniu cloud-storage upload SDK (com.qiniu.android): an upload service whose
// servers this build may not reach (the served SDK would call them). Where the SDK keeps its DNS cache.
package com.qiniu.android.collect;

import java.io.File;

public final class Config {
    public static String dnscacheDir = new File(System.getProperty("java.io.tmpdir"), "qiniu-dnscache").getPath();

    private Config() {
    }
}
