package app.install.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fm.openinstall.model.AppData;

import installsdk.AppCallback;

/**
 * Passes on only non-empty AppData that arrives with a null callback object, which the listener
 * contract ties to a normal SDK start, so subclasses never handle failure calls.
 */
public abstract class AppDataHandler implements AppDataListener {

    @Override
    public void onAppData(@Nullable final AppData appData, @Nullable final AppCallback callback) {
        if (callback != null || appData == null) {
            return;
        }
        if (appData.isEmpty()) {
            return;
        }
        onAppDataReceived(appData);
    }

    public abstract void onAppDataReceived(@NonNull final AppData appData);

}
