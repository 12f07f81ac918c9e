/*
 * Service side of a Binder interface: the constructor registers this object under the descriptor,
 * and onTransact checks each incoming call before handing it to dispatchTransaction. Subclasses
 * override dispatchTransaction, whose default returns false to mark a code as unhandled.
 */
package gms.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range go to the system transactions first
        if (code <= 16777215) {
            // enforceInterface throws SecurityException when the caller's interface token does not
            // match this descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        return dispatchTransaction(code, data, reply, flags);
    }
}
