/*
 * Carries one-way Binder callbacks through which a service pushes CPU and memory load, battery
 * level, network speed and connection status to a listener. On the sending side, Proxy writes the
 * interface token and the arguments into a Parcel and calls transact with FLAG_ONEWAY, so no reply
 * is read. On the receiving side, Stub.onTransact checks the token, reads the arguments back in
 * the same order and calls the abstract method that a subclass implements. asInterface returns the
 * local object when the binder lives in this process and wraps it in a Proxy otherwise. Both ends
 * must agree on the codes, the argument order and the descriptor.
 */
package com.soldario.aiSystemWidget.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAiSystemServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements IAiSystemServiceCallback {

        /**
         * Token written first into every parcel and checked by enforceInterface; attachInterface
         * and queryLocalInterface also key on it, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.soldario.aiSystemWidget.Service.IAiSystemServiceCallback";

        /**
         * Each code pairs one Proxy method with one onTransact case, and sender and receiver must
         * use the same values.
         */
        static final int TRANSACTION_cpuMemoryValuesChanged = 1;

        static final int TRANSACTION_batteryValuesChanged = 2;

        static final int TRANSACTION_networkValuesChanged = 3;

        static final int TRANSACTION_networkConnectionStatusChanged = 4;

        /**
         * Cast an IBinder object into an IAiSystemServiceCallback interface, generating a proxy if needed.
         */
        public static IAiSystemServiceCallback asInterface(IBinder obj) {

            // A null binder gives a null interface, so callers must check the result.
            if (obj == null) {
                return null;
            }

            // For a binder in this process, queryLocalInterface returns the Stub registered in its
            // constructor, so calls run directly without parceling; the instanceof check rejects a
            // different interface attached under the same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAiSystemServiceCallback))) {
                return (IAiSystemServiceCallback) iin;
            }

            // For a remote binder, calls are marshalled through a Proxy.
            return new IAiSystemServiceCallback.Stub.Proxy(obj);
        }

        public Stub() {

            // Registers this object for queryLocalInterface; without it, asInterface would wrap
            // even a local Stub in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {

            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                // Answers descriptor queries by writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_cpuMemoryValuesChanged:
                    // Rejects parcels whose leading token is not DESCRIPTOR before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order, CPU byte then memory byte, or the
                    // two values swap.
                    byte _cpuValue = data.readByte();
                    byte _memoryValue = data.readByte();
                    this.cpuMemoryValuesChanged(_cpuValue, _memoryValue);
                    return true;
                case TRANSACTION_batteryValuesChanged:
                    data.enforceInterface(DESCRIPTOR);
                    byte _value = data.readByte();
                    this.batteryValuesChanged(_value);
                    return true;
                case TRANSACTION_networkValuesChanged:
                    data.enforceInterface(DESCRIPTOR);
                    long _rx = data.readLong();
                    long _tx = data.readLong();
                    this.networkValuesChanged(_rx, _tx);
                    return true;
                case TRANSACTION_networkConnectionStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int; the Proxy writes 1 or 0, and any nonzero
                    // value reads as true.
                    boolean _connected = (0 != data.readInt());
                    this.networkConnectionStatusChanged(_connected);
                    return true;
            }
            // Codes not listed here fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAiSystemServiceCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {

                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {

                return mRemote;
            }

            public String getInterfaceDescriptor() {

                return DESCRIPTOR;
            }

            /**
             * This method is called by server to report new CPU and Memory load.
             */
            @Override
            public void cpuMemoryValuesChanged(byte cpuValue, byte memoryValue) throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(cpuValue);
                    _data.writeByte(memoryValue);
                    // With FLAG_ONEWAY and a null reply, the call returns once the transaction is
                    // queued, and the receiver runs it later; an exception in the receiver does
                    // not reach this caller.
                    mRemote.transact(TRANSACTION_cpuMemoryValuesChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The finally block recycles the parcel even when transact throws.
                    _data.recycle();
                }
            }

            /**
             * This method is called by server to report new battery value.
             */
            @Override
            public void batteryValuesChanged(byte value) throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(value);
                    mRemote.transact(TRANSACTION_batteryValuesChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * This method is called by server to report new network speed.
             */
            @Override
            public void networkValuesChanged(long rx, long tx) throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(rx);
                    _data.writeLong(tx);
                    mRemote.transact(TRANSACTION_networkValuesChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * This method is called by server to report network connection status change.
             */
            @Override
            public void networkConnectionStatusChanged(boolean value) throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as 1 or 0 to match the int read in onTransact.
                    _data.writeInt(((value) ? 1 : 0));
                    mRemote.transact(TRANSACTION_networkConnectionStatusChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * This method is called by server to report new CPU and Memory load.
     */
    public void cpuMemoryValuesChanged(byte cpuValue, byte memoryValue) throws RemoteException;

    /**
     * This method is called by server to report new battery value.
     */
    public void batteryValuesChanged(byte value) throws RemoteException;

    /**
     * This method is called by server to report new network speed.
     */
    public void networkValuesChanged(long rx, long tx) throws RemoteException;

    /**
     * This method is called by server to report network connection status change.
     */
    public void networkConnectionStatusChanged(boolean value) throws RemoteException;
}
