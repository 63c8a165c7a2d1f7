package remote;

import android.os.IInterface;

/** An object of another process reached through a binder. */
public interface RemoteObject extends IInterface {
    String DESCRIPTOR = "remote.RemoteObject";
}
