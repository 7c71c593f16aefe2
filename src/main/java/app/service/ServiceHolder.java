/*
 * Static holder for a service connection and its bound flag, with the Context held weakly so that
 * it can still be collected.
 */
package app.service;

import android.content.Context;
import android.content.ServiceConnection;

import java.lang.ref.WeakReference;

public class ServiceHolder {
    public static boolean bound = false;
    public static ServiceConnection connection;
    public static WeakReference<Context> contextRef;
}
