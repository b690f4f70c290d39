/*
 * Defines the single call registerClient and its two sides. Stub, extended by the service, decodes
 * incoming transactions. Proxy, made by asInterface for a binder from another process, encodes the
 * call into a Parcel. Proxy's write order, the interface token and then the client binder, must
 * match the reads in onTransact.
 */
package com.belrazo.binder.ui.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of MXRemoteNotificationService, which runs in its own process: the app
 * registers itself as a client once it is bound. Written out as the AIDL tool would generate it.
 */
public interface RemoteServiceInterface extends IInterface {

    void registerClient(IBinder client) throws RemoteException;

    /**
     * The service side; asInterface gives the caller's side
     */
    abstract class Stub extends Binder implements RemoteServiceInterface {
        private static final String DESCRIPTOR = "com.belrazo.binder.ui.notification.RemoteServiceInterface";
        /**
         * Code 1, the first code free for app calls; both sides must use the same value.
         */
        static final int TRANSACTION_REGISTER_CLIENT = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when the
            // caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the stub itself is returned, and calls are direct with no
            // parcels.
            if (local instanceof RemoteServiceInterface) {
                return (RemoteServiceInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_REGISTER_CLIENT) {
                // Throws SecurityException when the caller's interface token is not DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                registerClient(data.readStrongBinder());
                // Tells the proxy that no exception happened; its readException relies on this.
                reply.writeNoException();
                return true;
            }
            // Unknown codes go to Binder, which handles its own system codes.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteServiceInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerClient(IBinder client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(client);
                    // Flags 0 make this a synchronous call that waits for the reply.
                    remote.transact(TRANSACTION_REGISTER_CLIENT, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply.
                    reply.readException();
                } finally {
                    // The parcels come from a pool and go back to it even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
