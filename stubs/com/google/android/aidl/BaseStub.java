/*
 * Stand-in for the runtime of Google's AIDL code generator (com.google.android.aidl), which no
 * registry serves; only what IPackageUpdateService uses.
 */
package com.google.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class BaseStub extends Binder implements IInterface {
    protected BaseStub() {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
