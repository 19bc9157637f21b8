/*
 * Defines a Binder interface for a plug-in. Its calls open a channel by GUID string with a
 * callback, request a channel, send control data, get or set channel properties, and close. Stub
 * is the service side: asInterface returns the local object or wraps a remote binder in Proxy, and
 * onTransact decodes each numbered transaction and calls the implementation. Proxy is the client
 * side and writes arguments into a Parcel in exactly the order onTransact reads them, so both
 * sides must change together. Every call returns an int read from the reply.
 */
package com.elvovel.joinnet.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IJNPlugIn2 extends IInterface {
    /**
     * pData is sent one way only. Changes the service makes to it are not copied back, unlike the
     * arrays in ChannelProperty.
     */
    public abstract int SendCtrl(int iDstUserID, boolean bRecording, boolean bCanCut, byte[] pData) throws RemoteException;

    /**
     * Data and iSize are sent and then overwritten from the reply, so they act as in-out buffers.
     */
    public abstract int ChannelProperty(boolean bSet, int iIndex, byte[] Data, int[] iSize) throws RemoteException;

    /**
     * pCallback may be null. It crosses as a binder, which lets the service call back into the
     * caller.
     */
    public abstract int Open(String strGuid, IJNPlugInCallback pCallback) throws RemoteException;

    public abstract int RequestChannel(int dwProtocol, int dwStreaming, boolean bCreateNew) throws RemoteException;

    public abstract int Close() throws RemoteException;

    /**
     * Same wire format as Open, with bFreeChannelOnly added as a trailing int.
     */
    public abstract int OpenExisting(String strGuid, IJNPlugInCallback pCallback, boolean bFreeChannelOnly) throws RemoteException;

    public static abstract class Stub extends Binder implements IJNPlugIn2 {
        /**
         * Interface token written before every call and checked by enforceInterface on arrival;
         * both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.elvovel.joinnet.plugin.IJNPlugIn2";

        /**
         * Transaction codes. Proxy and onTransact must use the same number for each method.
         */
        static final int TRANSACTION_SendCtrl = 1;
        static final int TRANSACTION_ChannelProperty = 2;
        static final int TRANSACTION_Open = 3;
        static final int TRANSACTION_RequestChannel = 4;
        static final int TRANSACTION_Close = 5;
        static final int TRANSACTION_OpenExisting = 6;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when it lives in this process.
         * Otherwise it returns a Proxy that sends every call as a transaction.
         */
        public static IJNPlugIn2 asInterface(IBinder obj) {
            if ((obj == null))
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IJNPlugIn2))
                return (IJNPlugIn2) iin;

            return new IJNPlugIn2.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard query asking which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_SendCtrl: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Booleans travel as ints, and any nonzero value reads as true.
                    boolean _arg1 = (0 != data.readInt());
                    boolean _arg2 = (0 != data.readInt());
                    // createByteArray builds a new array from the parcel, so the implementation
                    // receives its own array, or null if null was sent.
                    byte[] _arg3 = data.createByteArray();
                    int _result = SendCtrl(_arg0, _arg1, _arg2, _arg3);
                    // writeNoException goes before the result so that Proxy's readException finds
                    // no error and moves on to readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_ChannelProperty: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    int _arg1 = data.readInt();
                    byte[] _arg2 = data.createByteArray();
                    int[] _arg3 = data.createIntArray();
                    int _result = ChannelProperty(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The arrays, possibly changed by the implementation, are written after the
                    // result, in the order Proxy reads them back.
                    reply.writeByteArray(_arg2);
                    reply.writeIntArray(_arg3);
                    return true;
                }

                case TRANSACTION_Open: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Turns the received binder into a callback interface; a null binder gives a
                    // null callback.
                    IJNPlugInCallback _arg1 = IJNPlugInCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = Open(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_RequestChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _arg2 = (0 != data.readInt());
                    int _result = RequestChannel(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_Close: {
                    data.enforceInterface(DESCRIPTOR);

                    int _result = Close();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_OpenExisting: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    IJNPlugInCallback _arg1 = IJNPlugInCallback.Stub.asInterface(data.readStrongBinder());
                    // The flag is read last because Proxy writes it after the callback binder.
                    boolean _arg2 = (0 != (data.readInt()));
                    int _result = OpenExisting(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }

            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that asInterface returns for binders in another process. Each
         * method packs its arguments, transacts, then unpacks the int result.
         */
        private static class Proxy implements IJNPlugIn2 {
            /**
             * Remote binder that every call is sent through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same descriptor that the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int SendCtrl(int iDstUserID, boolean bRecording, boolean bCanCut, byte[] pData) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iDstUserID);
                    _data.writeInt((bRecording ? 1 : 0));
                    _data.writeInt((bCanCut ? 1 : 0));
                    // A null pData is also written, and the service side then reads null.
                    _data.writeByteArray(pData);

                    // Flags 0 makes the call synchronous, so it waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_SendCtrl, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply before any result is
                    // read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int ChannelProperty(boolean bSet, int iIndex, byte[] Data, int[] iSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // bSet is encoded as 1 or 0, which onTransact turns back into a boolean by
                    // testing for nonzero.
                    _data.writeInt(bSet ? 1 : 0);
                    _data.writeInt(iIndex);
                    _data.writeByteArray(Data);
                    _data.writeIntArray(iSize);

                    mRemote.transact(Stub.TRANSACTION_ChannelProperty, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // readByteArray and readIntArray fill the caller's existing arrays in place.
                    // Data and iSize must therefore be non-null and the same length as the arrays
                    // the service writes back.
                    _reply.readByteArray(Data);
                    _reply.readIntArray(iSize);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int Open(String strGuid, IJNPlugInCallback pCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strGuid);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((pCallback != null ? pCallback.asBinder() : null));

                    mRemote.transact(Stub.TRANSACTION_Open, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int RequestChannel(int dwProtocol, int dwStreaming, boolean bCreateNew) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(dwProtocol);
                    _data.writeInt(dwStreaming);
                    _data.writeInt(bCreateNew ? 1 : 0);

                    mRemote.transact(Stub.TRANSACTION_RequestChannel, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int Close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Close carries only the interface token, and its reply holds just the result.
                    mRemote.transact(Stub.TRANSACTION_Close, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int OpenExisting(String strGuid, IJNPlugInCallback pCallback, boolean bFreeChannelOnly) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strGuid);
                    _data.writeStrongBinder((pCallback != null ? pCallback.asBinder() : null));
                    // Written last, after the callback binder, to match the read order in
                    // onTransact.
                    _data.writeInt((bFreeChannelOnly ? 1 : 0));

                    mRemote.transact(Stub.TRANSACTION_OpenExisting, _data, _reply, 0);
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
