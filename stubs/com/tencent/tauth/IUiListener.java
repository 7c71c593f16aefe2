// Stand-in for QQ Connect (com.tencent.tauth): the SDK is not served by Maven Central and its
// sign-in and share services can't be reached here.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
