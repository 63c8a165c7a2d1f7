package remote;

import android.os.IBinder;
import android.os.IInterface;

/** Turns a binder into a {@link RemoteObject}, as an AIDL stub's asInterface does. */
public final class RemoteObjectStub {
    private RemoteObjectStub() {
    }

    /** Null for a null binder; the local object when the binder is in this process; else a proxy. */
    public static RemoteObject fromBinder(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(RemoteObject.DESCRIPTOR);
        if (local instanceof RemoteObject) {
            return (RemoteObject) local;
        }
        return new Proxy(binder);
    }

    private static final class Proxy implements RemoteObject {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
