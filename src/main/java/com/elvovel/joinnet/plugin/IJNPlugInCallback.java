/*
 * Lets the meeting call a plug-in's Invoke across processes. Proxy writes the interface token, the
 * two ints and the bundle into a Parcel, with a leading int flagging whether the bundle is
 * present. It then makes a two-way transaction. Stub.onTransact reads the values back in the same
 * order, calls Invoke, and replies with no exception and the int result, which Proxy reads. Both
 * sides must keep the same field order and descriptor.
 */
package com.elvovel.joinnet.plugin;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the meeting notifies a plug-in (JNPlugInCOM.Notify). Stub is
 * implemented by the plug-in, and Proxy marshals the meeting's calls to it.
 */
public interface IJNPlugInCallback extends IInterface {
    public abstract int Invoke(int dispIdMember, int wFlags, Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements IJNPlugInCallback {
        /**
         * Must match on both ends. enforceInterface rejects a transaction whose token differs, and
         * queryLocalInterface finds the local object under this name.
         */
        private static final String DESCRIPTOR = "com.elvovel.joinnet.plugin.IJNPlugInCallback";

        /**
         * Equals IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_Invoke = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface in the same process gets the
            // object itself instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, otherwise a Proxy. A
         * null binder gives null.
         */
        public static IJNPlugInCallback asInterface(IBinder obj) {
            if ((obj == null))
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IJNPlugInCallback))
                return (IJNPlugInCallback) iin;

            return new IJNPlugInCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the binder's descriptor query.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_Invoke: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // A leading 0 stands for a null bundle.
                    Bundle _arg2 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                    int _result = Invoke(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }

            // Other codes go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IJNPlugInCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int Invoke(int dispIdMember, int wFlags, Bundle bundle) throws RemoteException {
                // The parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(dispIdMember);
                    _data.writeInt(wFlags);
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Two-way: Notify hands the plug-in's result on.
                    mRemote.transact(Stub.TRANSACTION_Invoke, _data, _reply, 0);
                    // Rethrows an exception reported in the reply before the result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
