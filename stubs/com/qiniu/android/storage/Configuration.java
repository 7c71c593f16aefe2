// Stand-in for the Qiniu cloud-storage upload SDK (com.qiniu.android): an upload service whose
// servers this build may not reach (the served SDK would call them). The upload manager's settings.
package com.qiniu.android.storage;

import com.qiniu.android.storage.persistent.FileRecorder;

public final class Configuration {
    final boolean useHttps;
    final FileRecorder recorder;
    final KeyGenerator keyGenerator;

    private Configuration(Builder builder) {
        this.useHttps = builder.useHttps;
        this.recorder = builder.recorder;
        this.keyGenerator = builder.keyGenerator;
    }

    public static final class Builder {
        private boolean useHttps = true;
        private FileRecorder recorder;
        private KeyGenerator keyGenerator;

        public Builder useHttps(boolean useHttps) {
            this.useHttps = useHttps;
            return this;
        }

        public Builder recorder(FileRecorder recorder, KeyGenerator keyGenerator) {
            this.recorder = recorder;
            this.keyGenerator = keyGenerator;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
