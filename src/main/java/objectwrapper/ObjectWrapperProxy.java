package objectwrapper;

import android.os.IBinder;

import gms.base.RemoteInterfaceProxy;

/**
 * The ObjectWrapper of another process, reached through its binder. The interface declares no
 * calls of its own, so the proxy only carries the binder and the descriptor.
 */
final class ObjectWrapperProxy extends RemoteInterfaceProxy implements ObjectWrapper {

    ObjectWrapperProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
