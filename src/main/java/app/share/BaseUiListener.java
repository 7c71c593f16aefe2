package app.share;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import app.util2.AppLogger;

/**
 * Receives the outcome of a QQ share handed back through the sign-in page's activity result, and
 * logs it.
 */
public class BaseUiListener implements IUiListener {
    private static final String TAG = "QQShare";

    @Override
    public void onComplete(Object response) {
        AppLogger.info(TAG, "share done: %s", response);
    }

    @Override
    public void onError(UiError error) {
        AppLogger.error(TAG, "share failed, code:%d, %s", error.errorCode, error.errorMessage);
    }

    @Override
    public void onCancel() {
        AppLogger.info(TAG, "share cancelled");
    }

    @Override
    public void onWarning(int code) {
        AppLogger.warn(TAG, "share warning:%d", code);
    }
}
