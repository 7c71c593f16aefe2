// Stand-in for the Qiniu cloud-storage upload SDK (com.qiniu.android): an upload service whose
// servers this build may not reach (the served SDK would call them). The outcome of an upload: its status code and error.
package com.qiniu.android.http;

public final class ResponseInfo {
    /** The upload was cancelled through its cancellation signal. */
    public static final int Cancelled = -2;
    /** The upload service could not be reached. */
    public static final int NetworkError = -1;
    /** The file to upload could not be read. */
    public static final int FileError = -3;

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    public boolean isCancelled() {
        return statusCode == Cancelled;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
    }
}
