/*
 * Defines a Binder contract for a printer service with seven calls that take strings (one also
 * takes a byte array) and each return one String. On the service side, Stub.onTransact checks the
 * interface token, reads the arguments for the incoming transaction code, calls the matching
 * method and writes the result into the reply parcel. On the client side, Proxy writes the token
 * and arguments in the same order, sends a synchronous transaction and reads the reply back.
 * asInterface decides whether a caller talks to the object directly or through a Proxy. A
 * process-wide fallback implementation, set once through setDefaultImpl, answers a Proxy call
 * whenever the remote transact returns false; Default is a ready-made fallback that returns null
 * everywhere.
 */
package com.bradetor.Printer_Service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrinterServiceAIDL extends IInterface {
    public static abstract class Stub extends android.os.Binder implements com.bradetor.Printer_Service.PrinterServiceAIDL {
        /**
         * Both sides must agree on this string: Proxy writes it as the interface token and
         * onTransact checks it, so changing it breaks calls between builds that use different
         * values.
         */
        private static final String DESCRIPTOR = "com.bradetor.Printer_Service.PrinterServiceAIDL";
        /**
         * These codes identify each call on the wire, and the Proxy method and the onTransact case
         * for a call must use the same one; renumbering breaks peers still using the old numbers.
         * They start at 1, which is IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_sendCommandToPrinter = 1;
        static final int TRANSACTION_sendRawCommandToPrinter = 2;
        static final int TRANSACTION_testConnection = 3;
        static final int TRANSACTION_changePrinter = 4;
        static final int TRANSACTION_getConnectedUsbPrinters = 5;
        static final int TRANSACTION_getBtPrinters = 6;
        static final int TRANSACTION_getPrinters = 7;

        /**
         * Returns null until setDefaultImpl has stored a non-null implementation.
         */
        public static com.bradetor.Printer_Service.PrinterServiceAIDL getDefaultImpl() {
            return com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Set-once rule: after a non-null value is stored, every later call throws
         * IllegalStateException; passing null returns false and stores nothing, so a later call
         * may still set it.
         */
        public static boolean setDefaultImpl(com.bradetor.Printer_Service.PrinterServiceAIDL impl) {
            if (com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for a null binder. If the binder is a local object that implements this
         * interface, it is returned as is and calls run directly without parcels; otherwise it is
         * wrapped in a new Proxy that marshals every call.
         */
        public static com.bradetor.Printer_Service.PrinterServiceAIDL asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof com.bradetor.Printer_Service.PrinterServiceAIDL)) {
                return new com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.Proxy(obj);
            }
            return (com.bradetor.Printer_Service.PrinterServiceAIDL) iin;
        }

        /**
         * Every case reads its arguments in the same order the matching Proxy method wrote them,
         * and writes writeNoException before the result so that the Proxy's readException succeeds
         * before it reads the string.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor alone, without an
            // interface-token check.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_sendCommandToPrinter:
                        // enforceInterface rejects a parcel whose token is not DESCRIPTOR, before
                        // any argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        String _result = sendCommandToPrinter(data.readString());
                        reply.writeNoException();
                        reply.writeString(_result);
                        return true;
                    case TRANSACTION_sendRawCommandToPrinter:
                        data.enforceInterface(DESCRIPTOR);
                        // The string is read before the byte array because sendRawCommandToPrinter
                        // in Proxy writes them in that order; swapping either side would misread
                        // the parcel.
                        String _result2 = sendRawCommandToPrinter(data.readString(), data.createByteArray());
                        reply.writeNoException();
                        reply.writeString(_result2);
                        return true;
                    case TRANSACTION_testConnection:
                        data.enforceInterface(DESCRIPTOR);
                        String _result3 = testConnection(data.readString());
                        reply.writeNoException();
                        reply.writeString(_result3);
                        return true;
                    case TRANSACTION_changePrinter:
                        data.enforceInterface(DESCRIPTOR);
                        String _result4 = changePrinter(data.readString());
                        reply.writeNoException();
                        reply.writeString(_result4);
                        return true;
                    case TRANSACTION_getConnectedUsbPrinters:
                        data.enforceInterface(DESCRIPTOR);
                        String _result5 = getConnectedUsbPrinters();
                        reply.writeNoException();
                        reply.writeString(_result5);
                        return true;
                    case TRANSACTION_getBtPrinters:
                        data.enforceInterface(DESCRIPTOR);
                        String _result6 = getBtPrinters();
                        reply.writeNoException();
                        reply.writeString(_result6);
                        return true;
                    case TRANSACTION_getPrinters:
                        data.enforceInterface(DESCRIPTOR);
                        String _result7 = getPrinters();
                        reply.writeNoException();
                        reply.writeString(_result7);
                        return true;
                    default:
                        // Codes not listed here, such as a number that no Proxy method sends, fall
                        // through to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements com.bradetor.Printer_Service.PrinterServiceAIDL {
            /**
             * Static, so a single fallback is shared by every Proxy in the process; it is written
             * only through Stub.setDefaultImpl.
             */
            public static com.bradetor.Printer_Service.PrinterServiceAIDL sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Flags 0 makes the call synchronous, so the reply is read only after the service
             * returns. When transact returns true, or no fallback is set, the reply is read and
             * any exception the service reported is rethrown by readException; only when transact
             * returns false and a fallback exists is the call handed to the fallback with the same
             * argument.
             */
            public String sendCommandToPrinter(String printer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(printer);
                    if (this.mRemote.transact(TRANSACTION_sendCommandToPrinter, _data, _reply, 0) || com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl().sendCommandToPrinter(printer);
                } finally {
                    // The finally block recycles both parcels on every path, including the early
                    // returns and exceptions, so each obtain is matched by exactly one recycle.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String sendRawCommandToPrinter(String data, byte[] rawData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    // The byte array goes after the string to match the read order in onTransact.
                    _data.writeByteArray(rawData);
                    if (this.mRemote.transact(TRANSACTION_sendRawCommandToPrinter, _data, _reply, 0) || com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl().sendRawCommandToPrinter(data, rawData);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String testConnection(String printer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(printer);
                    if (this.mRemote.transact(TRANSACTION_testConnection, _data, _reply, 0) || com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl().testConnection(printer);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String changePrinter(String printer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(printer);
                    if (this.mRemote.transact(TRANSACTION_changePrinter, _data, _reply, 0) || com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl().changePrinter(printer);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getConnectedUsbPrinters() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Calls with no arguments send only the interface token, which onTransact
                    // still checks.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_getConnectedUsbPrinters, _data, _reply, 0) || com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl().getConnectedUsbPrinters();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getBtPrinters() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_getBtPrinters, _data, _reply, 0) || com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl().getBtPrinters();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getPrinters() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_getPrinters, _data, _reply, 0) || com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return com.bradetor.Printer_Service.PrinterServiceAIDL.Stub.getDefaultImpl().getPrinters();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Every operation returns one String, so whatever a caller needs back from the service has to
     * be carried in that string.
     */
    String changePrinter(String changeData) throws RemoteException;

    String getBtPrinters() throws RemoteException;

    String getConnectedUsbPrinters() throws RemoteException;

    String getPrinters() throws RemoteException;

    String sendCommandToPrinter(String printer) throws RemoteException;

    /**
     * The only operation that also carries binary data; the array travels in the same parcel as
     * the string.
     */
    String sendRawCommandToPrinter(String data, byte[] rawData) throws RemoteException;

    String testConnection(String printer) throws RemoteException;

    /**
     * Fallback that does nothing: every call returns null and throws nothing, so a caller using it
     * as the default implementation gets null instead of an error.
     */
    public static class Default implements com.bradetor.Printer_Service.PrinterServiceAIDL {
        public String sendCommandToPrinter(String printer) throws RemoteException {
            return null;
        }

        public String sendRawCommandToPrinter(String data, byte[] rawData) throws RemoteException {
            return null;
        }

        public String testConnection(String printer) throws RemoteException {
            return null;
        }

        public String changePrinter(String changeData) throws RemoteException {
            return null;
        }

        public String getConnectedUsbPrinters() throws RemoteException {
            return null;
        }

        public String getBtPrinters() throws RemoteException {
            return null;
        }

        public String getPrinters() throws RemoteException {
            return null;
        }

        /**
         * Returns null, so this object has no binder that could be handed to another process.
         */
        public IBinder asBinder() {
            return null;
        }
    }
}
