/*
 * Wraps the share callback's binder so it can cross a Parcel. Writing stores the binder, and
 * reading rebuilds a proxy for it through the generated Stub.
 */
package com.ixriza.im.chat.ui.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixriza.chat.IShareMessageCallBack;

/** Carries the game's share callback in a Bundle. */
public class CallBack implements Parcelable {
    private final IShareMessageCallBack callBack;

    public CallBack(IShareMessageCallBack callBack) {
        this.callBack = callBack;
    }

    public IShareMessageCallBack getCallBack() {
        return callBack;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null callback writes a null binder, which reads back as a CallBack holding null.
        dest.writeStrongBinder(callBack == null ? null : callBack.asBinder());
    }

    public static final Creator<CallBack> CREATOR = new Creator<CallBack>() {
        @Override
        public CallBack createFromParcel(Parcel in) {
            return new CallBack(IShareMessageCallBack.Stub.asInterface(in.readStrongBinder()));
        }

        @Override
        public CallBack[] newArray(int size) {
            return new CallBack[size];
        }
    };
}
