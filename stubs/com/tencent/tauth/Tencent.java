// Stand-in for QQ Connect (com.tencent.tauth): the SDK is not served by Maven Central and its
// sign-in and share services (the QQ app and its servers) can't be reached here. The instance
// keeps a session's token; sign-in and share end in onError, since there is no QQ to ask.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    /** Code given to listeners: QQ is not available to this build. */
    public static final int ERROR_QQ_NOT_AVAILABLE = -6;

    private static boolean permissionGranted;
    private final QQToken token;

    private Tencent(String appId) {
        this.token = new QQToken(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context) {
        if (!permissionGranted) return null;
        return new Tencent(appId);
    }

    static void failLater(final IUiListener listener, final String what) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(
                new UiError(ERROR_QQ_NOT_AVAILABLE, what + " failed: QQ is not available to this build", null)));
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        failLater(listener, "QQ sign-in");
        return ERROR_QQ_NOT_AVAILABLE;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        failLater(listener, "QQ share");
    }

    /** No QQ activity runs here, so no result belongs to it. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}
