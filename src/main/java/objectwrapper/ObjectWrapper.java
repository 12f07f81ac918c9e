/*
 * Binder interface for the IObjectWrapper descriptor, whose nested stub converts a raw IBinder
 * into this interface.
 */
package objectwrapper;

import android.os.IBinder;
import android.os.IInterface;

import androidx.annotation.NonNull;

import gms.base.RemoteStub;

public interface ObjectWrapper extends IInterface
{
    public static abstract class ObjectWrapperStub extends RemoteStub implements ObjectWrapper
    {
        public ObjectWrapperStub()
        {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        @NonNull
        public static ObjectWrapper fromBinder(@NonNull IBinder ibinder)
        {
            // A null binder gives null.
            if(ibinder == null)
                return null;
            // Returns the local object when the binder lives in this process, so same-process
            // callers skip the proxy; otherwise calls go through an ObjectWrapperProxy.
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if(iinterface instanceof ObjectWrapper)
                return (ObjectWrapper)iinterface;
            else
                return new ObjectWrapperProxy(ibinder);
        }
    }
}
