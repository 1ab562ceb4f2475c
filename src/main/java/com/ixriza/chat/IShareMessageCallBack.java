/*
 * Declares the single call gameUid, through which a picked share target reaches the game. It also
 * declares a Stub that registers itself under DESCRIPTOR so it can be found again from its binder.
 */
package com.ixriza.chat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Tells the game which conversation the player picked to share to, as JSON {targetId, type}. An
 * AIDL-style interface: its Stub is a Binder, so it travels in a Parcel.
 */
public interface IShareMessageCallBack extends IInterface {
    void gameUid(String target) throws RemoteException;

    abstract class Stub extends Binder implements IShareMessageCallBack {
        private static final String DESCRIPTOR = "com.ixriza.chat.IShareMessageCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the Stub back only for a local binder attached under DESCRIPTOR; a null binder, or
         * one queryLocalInterface does not match, gives null.
         */
        public static IShareMessageCallBack asInterface(IBinder binder) {
            return binder == null ? null : (IShareMessageCallBack) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
