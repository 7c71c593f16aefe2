// Stand-in for QQ Connect (com.tencent.tauth): the SDK is not served by Maven Central and its
// sign-in and share services can't be reached here. The error handed to a listener.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
