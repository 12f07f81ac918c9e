/*
 * Client side of a Binder interface: subclasses take a request from newRequestParcel, which starts
 * with the interface token, fill it, and send it with transact.
 */
package gms.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteInterfaceProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteInterfaceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /**
     * Always recycles the request and returns the reply, which the caller must recycle.
     * readException rethrows any exception the remote side wrote, and in that case the reply is
     * recycled here.
     */
    protected final Parcel transact(int i, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            binder.transact(i, request, response, 0);
            response.readException();
            return response;
        } catch (RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }

    protected final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
