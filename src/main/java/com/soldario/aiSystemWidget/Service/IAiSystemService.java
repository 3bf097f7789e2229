/*
 * Binder glue for the service interface, in two halves that must agree on the wire format. On the
 * client side, Proxy writes DESCRIPTOR and any argument into a Parcel, calls transact with the
 * method's code, then reads the exception marker and the result. On the service side,
 * Stub.onTransact reads the same code, checks the token, calls the real method and writes the
 * marker and result in that order. asInterface picks a Proxy for a binder from another process,
 * and otherwise returns the local Stub.
 */
package com.soldario.aiSystemWidget.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the service, possibly in another process: clients register callbacks for new
 * readings and read the cached readings. Every call waits for the service's reply.
 */
public interface IAiSystemService extends IInterface {

    /**
     * The service's implementation extends this class and supplies the interface methods, which
     * onTransact calls.
     */
    public static abstract class Stub extends Binder implements IAiSystemService {

        /**
         * Proxy writes this string first in every request, and onTransact rejects requests that
         * carry another one, so both sides must use the same text. It is also the answer to
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.soldario.aiSystemWidget.Service.IAiSystemService";

        /**
         * Each method has its own transaction code. Proxy and onTransact must use the same number
         * for a method, or calls reach the wrong handler.
         */
        static final int TRANSACTION_registerCallback = 1;

        static final int TRANSACTION_unregisterCallback = 2;

        static final int TRANSACTION_getCPUValuesCache = 3;

        static final int TRANSACTION_getMemoryValuesCache = 4;

        static final int TRANSACTION_getBatteryValuesCache = 5;

        static final int TRANSACTION_getNetworkReceiveValuesCache = 6;

        static final int TRANSACTION_getNetworkTransmitValuesCache = 7;

        /**
         * A new method needs the next free code, 9, plus a case in onTransact and a Proxy method
         * that writes and reads in matching order.
         */
        static final int TRANSACTION_getNetworkConnected = 8;

        /**
         * Cast an IBinder object into an IAiSystemService interface, generating a proxy if needed.
         */
        public static IAiSystemService asInterface(IBinder obj) {

            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if (obj == null) {
                return null;
            }

            // A binder of this process is the Stub itself, and calls on it run directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAiSystemService))) {
                return (IAiSystemService) iin;
            }

            // Otherwise calls are marshalled through transact.
            return new IAiSystemService.Stub.Proxy(obj);
        }

        /**
         * attachInterface stores this object under DESCRIPTOR, so queryLocalInterface on it
         * returns the Stub, and asInterface in the same process skips the Proxy.
         */
        public Stub() {

            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The Stub is itself the Binder, so the object handed to clients is the implementation
         * itself.
         */
        @Override
        public IBinder asBinder() {

            return this;
        }

        /**
         * Each case consumes data in the order the matching Proxy method wrote it. It calls the
         * implementation, then writes the no-exception marker before any result, because Proxy
         * reads them in that order.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                // The system's own query for the interface name; it carries no token, so it is
                // answered without enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    // enforceInterface throws when the request's token is not DESCRIPTOR, so the
                    // method is never called for a mismatched request.
                    data.enforceInterface(DESCRIPTOR);
                    // A client that passed null sends a null binder, and asInterface turns that
                    // into a null callback. From another process the callback arrives as a
                    // callback proxy, through which the service calls back into the client.
                    this.registerCallback(IAiSystemServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    // An empty reply tells the caller that the call ended without an exception.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback wrapper built here is a new object on each call. The underlying
                    // binder keeps its identity across calls, so the client's callback is
                    // recognised by asBinder, not by the wrapper.
                    this.unregisterCallback(IAiSystemServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getCPUValuesCache:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _cpuValues = this.getCPUValuesCache();
                    reply.writeNoException();
                    // writeByteArray writes the length and then the bytes; a null array goes as
                    // length -1, which createByteArray turns back into null.
                    reply.writeByteArray(_cpuValues);
                    return true;
                case TRANSACTION_getMemoryValuesCache:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _memoryValues = this.getMemoryValuesCache();
                    reply.writeNoException();
                    reply.writeByteArray(_memoryValues);
                    return true;
                case TRANSACTION_getBatteryValuesCache:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _batteryValues = this.getBatteryValuesCache();
                    reply.writeNoException();
                    reply.writeByteArray(_batteryValues);
                    return true;
                case TRANSACTION_getNetworkReceiveValuesCache:
                    data.enforceInterface(DESCRIPTOR);
                    long[] _receiveValues = this.getNetworkReceiveValuesCache();
                    reply.writeNoException();
                    // The long arrays follow the same rule: the length first, and -1 for null.
                    reply.writeLongArray(_receiveValues);
                    return true;
                case TRANSACTION_getNetworkTransmitValuesCache:
                    data.enforceInterface(DESCRIPTOR);
                    long[] _transmitValues = this.getNetworkTransmitValuesCache();
                    reply.writeNoException();
                    reply.writeLongArray(_transmitValues);
                    return true;
                case TRANSACTION_getNetworkConnected:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _connected = this.getNetworkConnected();
                    reply.writeNoException();
                    // The boolean travels as an int, and any non-zero value reads as true.
                    reply.writeInt(((_connected) ? 1 : 0));
                    return true;
            }
            // Other codes, such as the system's dump request, go to Binder's default handling.
            // There an unknown code returns false.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAiSystemService {

            private IBinder mRemote;

            Proxy(IBinder remote) {

                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {

                // The remote binder, not the proxy, identifies the service, so two proxies for the
                // same service compare equal by asBinder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {

                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(IAiSystemServiceCallback cb) throws RemoteException {

                // Parcels come from a shared pool, so the finally block returns both of them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. The service side then reads it
                    // back as null.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    // No FLAG_ONEWAY: transact waits for the service's reply.
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows an exception the service reported.
                    _reply.readException();
                } finally {
                    // Reply first, then request; the two are independent, so the order does not
                    // matter.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IAiSystemServiceCallback cb) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Must send the same callback binder that was registered, or the service
                    // cannot match it.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    // No FLAG_ONEWAY: transact waits for the service's reply.
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    // Rethrows an exception the service reported.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getCPUValuesCache() throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // If the service process has died, transact throws DeadObjectException, a
                    // RemoteException, and the caller must handle it.
                    mRemote.transact(TRANSACTION_getCPUValuesCache, _data, _reply, 0);
                    _reply.readException();
                    // Reads the length the service wrote, then that many bytes; for example,
                    // length 3 yields a new three-byte array, and -1 yields null.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getMemoryValuesCache() throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getMemoryValuesCache, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getBatteryValuesCache() throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBatteryValuesCache, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long[] getNetworkReceiveValuesCache() throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNetworkReceiveValuesCache, _data, _reply, 0);
                    _reply.readException();
                    // A new long array is built from the reply. A null cache arrives as null.
                    _result = _reply.createLongArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long[] getNetworkTransmitValuesCache() throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNetworkTransmitValuesCache, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createLongArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getNetworkConnected() throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNetworkConnected, _data, _reply, 0);
                    _reply.readException();
                    // The int that onTransact wrote decodes as 0 for false and anything else for
                    // true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Registers a callback that receives new readings. A null callback is ignored.
     */
    public void registerCallback(IAiSystemServiceCallback cb) throws RemoteException;

    /**
     * Unregisters a callback registered before.
     */
    public void unregisterCallback(IAiSystemServiceCallback cb) throws RemoteException;

    /**
     * Gets the latest CPU load values, oldest first.
     */
    public byte[] getCPUValuesCache() throws RemoteException;

    /**
     * Gets the latest memory load values, oldest first.
     */
    public byte[] getMemoryValuesCache() throws RemoteException;

    /**
     * Gets the latest battery levels, oldest first.
     */
    public byte[] getBatteryValuesCache() throws RemoteException;

    /**
     * Gets the latest receive speeds, oldest first.
     */
    public long[] getNetworkReceiveValuesCache() throws RemoteException;

    /**
     * Gets the latest transmit speeds, oldest first.
     */
    public long[] getNetworkTransmitValuesCache() throws RemoteException;

    /**
     * Gets whether a network connection is up.
     */
    public boolean getNetworkConnected() throws RemoteException;
}
