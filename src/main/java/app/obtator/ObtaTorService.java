/*
 * Binder service that accepts one call: registering a callback binder. The Stub attaches itself
 * under the descriptor so same-process lookups find it. onTransact answers interface queries and
 * decodes the first call code into setCallback, passing other codes to Binder.
 */
package app.obtator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ObtaTorService extends IInterface {
    static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    public void setCallback(ObtaTorCallback obtaTorCallback) throws RemoteException;

    public static abstract class Stub extends Binder implements ObtaTorService {

        public Stub(){
            this.attachInterface(this, ObtaTorService.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only codes in the user call range have their descriptor checked.
            // INTERFACE_TRANSACTION is outside that range, so it is answered without one.
            if (i >= IBinder.FIRST_CALL_TRANSACTION
                    && i <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(ObtaTorService.DESCRIPTOR);
            }
            if (i == IBinder.INTERFACE_TRANSACTION) {
                parcel2.writeString(ObtaTorService.DESCRIPTOR);
                return true;
            } else if (i == IBinder.FIRST_CALL_TRANSACTION) {
                // Reads the caller's binder and turns it into a callback with asInterface. A null
                // binder reaches setCallback as null.
                this.setCallback(ObtaTorCallback.Stub.asInterface(parcel.readStrongBinder()));
                return true;
            }
            return super.onTransact(i, parcel, parcel2, i2);
        }
    }

}
