/*
 * Wraps a pay-result callback Binder so it can travel inside a Parcel. CREATOR rebuilds the
 * wrapper on the receiving side around the Binder it reads back.
 */
package com.renvozo.library.gamecenter.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 把支付结果回调的 Binder 带给支付服务
 */
public class PayResponseCallbackParcelable implements Parcelable {
    private final IBinder binder;

    public PayResponseCallbackParcelable(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeStrongBinder passes a live reference to the Binder object, so the receiving side
        // can call back into this process through it.
        dest.writeStrongBinder(binder);
    }

    public static final Creator<PayResponseCallbackParcelable> CREATOR = new Creator<PayResponseCallbackParcelable>() {
        @Override
        public PayResponseCallbackParcelable createFromParcel(Parcel in) {
            return new PayResponseCallbackParcelable(in.readStrongBinder());
        }

        @Override
        public PayResponseCallbackParcelable[] newArray(int size) {
            return new PayResponseCallbackParcelable[size];
        }
    };
}
