package com.telledex.dpc.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserHandle;

/**
 * Cross-user interface of {@link DeviceOwnerService}, written as the AIDL compiler would generate it
 * for {@code void notifyUserIsUnlocked(in UserHandle userHandle)}.
 */
public interface IDeviceOwnerService extends IInterface {

    void notifyUserIsUnlocked(UserHandle userHandle) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceOwnerService {
        /**
         * The proxy writes this token and enforceInterface checks it, so both processes must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.telledex.dpc.services.IDeviceOwnerService";
        /**
         * Codes start at FIRST_CALL_TRANSACTION. Existing codes must keep their values, or callers
         * reach the wrong method.
         */
        static final int TRANSACTION_notifyUserIsUnlocked = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceOwnerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is returned and calls are direct. Otherwise a
            // Proxy marshals each call.
            return local instanceof IDeviceOwnerService ? (IDeviceOwnerService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_notifyUserIsUnlocked) {
                data.enforceInterface(DESCRIPTOR);
                // The int written by the proxy says whether a UserHandle follows: 0 means null.
                UserHandle userHandle = data.readInt() != 0 ? UserHandle.CREATOR.createFromParcel(data) : null;
                notifyUserIsUnlocked(userHandle);
                // Writes the success header that reply.readException() in the proxy reads.
                reply.writeNoException();
                return true;
            }
            // Other codes go to Binder, which handles its own system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDeviceOwnerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyUserIsUnlocked(UserHandle userHandle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (userHandle != null) {
                        data.writeInt(1);
                        userHandle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous: it waits for the reply.
                    remote.transact(TRANSACTION_notifyUserIsUnlocked, data, reply, 0);
                    reply.readException();
                } finally {
                    // Parcels come from a pool and are returned even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
