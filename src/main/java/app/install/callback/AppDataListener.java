/*
 * Receives install data from the SDK together with an optional callback object.
 */
package app.install.callback;

import androidx.annotation.Nullable;

import com.fm.openinstall.model.AppData;

import installsdk.AppCallback;

public interface AppDataListener {
    /**
     * @param callback 表示由SDK启动失败时产生的对象，正常启动时为null
     */
    void onAppData(@Nullable AppData data, @Nullable AppCallback callback);
}
