// Stand-in for QQ Connect (com.tencent.connect): the SDK is not served by Maven Central and its
// servers can't be reached here. Fetching the profile ends in onError.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(Tencent.ERROR_QQ_NOT_AVAILABLE,
                    "QQ user info failed: QQ is not available to this build", null));
        }
    }
}
