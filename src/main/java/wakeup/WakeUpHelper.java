package wakeup;

import android.content.Intent;
import android.net.Uri;

import com.fm.openinstall.model.AppData;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import app.install.callback.AppDataListener;

/**
 * Reads the wake-up data of the link that opened the app: the link's query parameters (for example
 * shareby and rid) as a JSON object of strings, with its "channel" parameter as the channel. A
 * launch without a link, or a link without parameters, gives the listener no data.
 */
public final class WakeUpHelper {
    private WakeUpHelper() {
    }

    public static void handleWakeUp(Intent intent, AppDataListener listener) {
        listener.onAppData(readWakeUpData(intent), null);
    }

    static AppData readWakeUpData(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            if (!"channel".equals(name)) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        String channel = uri.getQueryParameter("channel");
        return new AppData(channel, params.isEmpty() ? null : new Gson().toJson(params));
    }
}
