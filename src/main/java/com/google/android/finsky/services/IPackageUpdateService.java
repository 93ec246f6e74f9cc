/*
 * Binder interface for asking a remote service to update a package: updatePackage sends a package
 * name and an argument Bundle and returns a Bundle. Stub.asInterface turns an IBinder into this
 * interface, and Proxy marshals each call across processes using the interface descriptor string
 * as its token.
 */
package com.google.android.finsky.services;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.aidl.BaseProxy;
import com.google.android.aidl.BaseStub;
import com.google.android.aidl.Codecs;

public abstract interface IPackageUpdateService
  extends IInterface
{
  public abstract Bundle updatePackage(String packageName, Bundle args)
    throws RemoteException;

  public static abstract class Stub extends BaseStub
    implements IPackageUpdateService
  {
    /**
     * Returns null for a null binder, the local object itself when it implements this interface in
     * the same process, and otherwise a new Proxy that sends calls over the binder.
     */
    public static IPackageUpdateService asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(
          "com.google.android.finsky.services.IPackageUpdateService");
      if ((localInterface instanceof IPackageUpdateService))
        return (IPackageUpdateService)localInterface;
      return new Proxy(binder);
    }

    public static class Proxy extends BaseProxy
      implements IPackageUpdateService
    {
      Proxy(IBinder binder)
      {
        super(binder, "com.google.android.finsky.services.IPackageUpdateService");
      }

      public Bundle updatePackage(String packageName, Bundle args)
        throws RemoteException
      {
        // Writes the descriptor token, then the package name, then the args Bundle, in the order
        // the receiving side reads them; 2 is the transaction code this call sends.
        Parcel data = obtainAndWriteInterfaceToken();
        data.writeString(packageName);
        Codecs.writeParcelable(data, args);
        Parcel reply = transactAndReadException(2, data);
        Bundle result = (Bundle)Codecs.createParcelable(reply, Bundle.CREATOR);
        // The reply is recycled only after the Bundle has been read out of it.
        reply.recycle();
        return result;
      }
    }
  }
}
