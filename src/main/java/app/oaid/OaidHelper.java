/*
 * Checks whether OAID lookup is supported and fetches the OAID through OpenIdManager. The support
 * check finds the application Context by itself through reflection, so it takes no argument.
 */
package app.oaid;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class OaidHelper {
    /**
     * Cached after the first successful lookup, so the reflection runs only once.
     */
    public static Method currentApplicationMethod;

    /**
     * 是否支持OAID获取
     */
    public static final boolean isOaidSupported() {
        Context context = null;
        try {
            if (currentApplicationMethod == null) {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
                currentApplicationMethod.setAccessible(true);
            }
            // currentApplication is static, so the target passed to invoke is null.
            context = (Context) currentApplicationMethod.invoke(null);
        } catch (Exception e) {
            Log.e("OpenIdHelper", "ActivityThread:currentApplication --> " + e.toString());
        }

        // A reflection failure or a null result reports no support instead of throwing.
        if (context == null) {
            return false;
        }

        OpenIdManager manager = OpenIdManager.getInstance();
        return manager.isSupported(context, false);
    }

    /**
     * 获取OAID
     */
    public static String getOaid(Context context) {
        OpenIdManager manager = OpenIdManager.getInstance();
        // context must be non-null; its application Context and the manager's idType are passed
        // on.
        return manager.queryId(context.getApplicationContext(), manager.idType);
    }
}
