package com.telledex.dpc.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface of the service the VPN app {@code com.telledex.vpn} offers to this DPC (bind action =
 * {@link Stub#DESCRIPTOR}): its configured profiles and the apps allowed to use a profile (per-app VPN).
 * Written as the AIDL compiler would generate it.
 */
public interface IOpenVPNAPIService extends IInterface {

    List<String> getProfiles() throws RemoteException;

    List<String> getPerAppVPNApps() throws RemoteException;

    void addAllowedApp(String profileId, String packageName) throws RemoteException;

    void removeAllowedApp(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        public static final String DESCRIPTOR = "com.telledex.vpn.api.IOpenVPNAPIService";
        /**
         * Transaction codes are positional. Both sides must number the methods in this order,
         * starting at FIRST_CALL_TRANSACTION, or a call reaches the wrong method in the VPN app.
         */
        static final int TRANSACTION_getProfiles = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPerAppVPNApps = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addAllowedApp = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_removeAllowedApp = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNAPIService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process, queryLocalInterface returns the service object itself, so calls
            // skip parceling. Otherwise a Proxy marshals them over the binder.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenVPNAPIService ? (IOpenVPNAPIService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getProfiles:
                    // A call whose interface token is not DESCRIPTOR is rejected here before any
                    // method runs.
                    data.enforceInterface(DESCRIPTOR);
                    List<String> profiles = getProfiles();
                    // The no-exception header must come before the result, because the proxy's
                    // readException reads it first.
                    reply.writeNoException();
                    reply.writeStringList(profiles);
                    return true;
                case TRANSACTION_getPerAppVPNApps:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> apps = getPerAppVPNApps();
                    reply.writeNoException();
                    reply.writeStringList(apps);
                    return true;
                case TRANSACTION_addAllowedApp:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the proxy writes them: profileId first, then
                    // packageName.
                    addAllowedApp(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeAllowedApp:
                    data.enforceInterface(DESCRIPTOR);
                    removeAllowedApp(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed here are left to Binder.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOpenVPNAPIService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Returns the reply positioned after the exception header. The caller owns it and must
             * recycle it. On failure the reply is recycled here before rethrowing, and data is
             * recycled in every case.
             */
            private Parcel call(int code, String... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (String arg : args) {
                        data.writeString(arg);
                    }
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the remote side wrote instead of the no-exception
                    // header.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private List<String> callForList(int code) throws RemoteException {
                Parcel reply = call(code);
                try {
                    // Can be null when the remote side wrote a null list; callers check for it.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<String> getProfiles() throws RemoteException {
                return callForList(TRANSACTION_getProfiles);
            }

            @Override
            public List<String> getPerAppVPNApps() throws RemoteException {
                return callForList(TRANSACTION_getPerAppVPNApps);
            }

            @Override
            public void addAllowedApp(String profileId, String packageName) throws RemoteException {
                // This reply carries no result, so it is recycled at once.
                call(TRANSACTION_addAllowedApp, profileId, packageName).recycle();
            }

            @Override
            public void removeAllowedApp(String packageName) throws RemoteException {
                call(TRANSACTION_removeAllowedApp, packageName).recycle();
            }
        }
    }
}
