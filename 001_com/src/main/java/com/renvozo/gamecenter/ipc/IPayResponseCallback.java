/*
 * Defines a Binder interface through which a pay result arrives as a Bundle, along with a stub
 * that unpacks incoming transactions. The stub answers INTERFACE_TRANSACTION with its descriptor.
 * For the pay code it checks the descriptor, reads an int flag (non-zero means a Bundle follows,
 * zero means null), calls onPayResponse and writes a no-exception reply. Any other code goes to
 * Binder's default handling.
 */
package com.renvozo.gamecenter.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 支付回调接口，用于游戏客户端以及游戏中心之间的支付响应结果的通知回调
 */
public interface IPayResponseCallback extends IInterface {


    /**
     * 回传支付响应结果
     *
     * @param response 支付响应结果
     */
    public void onPayResponse(Bundle response);


    public static abstract class PayResponseCallbackStub extends Binder implements IPayResponseCallback {

        private static final String DESCRIPTOR = "com.renvozo.gamecenter.IPayResponseCallback";

        /**
         * The first user-defined transaction code; the sending side must use this same value, or
         * the call falls through to Binder.onTransact.
         */
        static final int TRANSACTION_onPayResponse = (FIRST_CALL_TRANSACTION + 0);

        public PayResponseCallbackStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onPayResponse:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onPayResponse(_arg0);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }


    }

}
