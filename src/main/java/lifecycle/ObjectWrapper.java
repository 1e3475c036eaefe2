/*
 * A Binder interface keyed by its descriptor string. Stub.asInterface turns an IBinder into an
 * ObjectWrapper: it returns the local object when the binder lives in this process and otherwise
 * wraps the binder in ObjectWrapperProxy.
 */
package lifecycle;

import android.os.IBinder;
import android.os.IInterface;

import binder.StubBase;

public interface ObjectWrapper extends IInterface {

    public static abstract class Stub extends StubBase implements lifecycle.ObjectWrapper {
        public static lifecycle.ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                // A null binder maps to null rather than to a proxy.
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof lifecycle.ObjectWrapper) {
                return (lifecycle.ObjectWrapper) queryLocalInterface;
            }
            return new lifecycle.ObjectWrapperProxy(iBinder);
        }

        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }
    }
}
