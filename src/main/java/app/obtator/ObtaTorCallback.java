/*
 * Binder interface for a callback object. Its descriptor is built at class load by replacing '$'
 * with '.'. asInterface returns the local object when the binder lives in this process and
 * implements this interface. Otherwise it wraps the binder in a Proxy whose only behaviour is
 * exposing that binder.
 */
package app.obtator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ObtaTorCallback extends IInterface {
    static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    public static abstract class Stub extends Binder implements ObtaTorCallback {

        public static class Proxy implements ObtaTorCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                super();
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }
        }

        /**
         * A null binder gives null. A local object of another type, or none at all, gives a Proxy.
         */
        public static ObtaTorCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(ObtaTorCallback.DESCRIPTOR);
            if (iin == null || !(iin instanceof ObtaTorCallback)) {
                return new Proxy(obj);
            }
            return (ObtaTorCallback) iin;
        }

    }


}
