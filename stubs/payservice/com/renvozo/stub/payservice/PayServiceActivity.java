/*
 * Stand-in for the pay-service app (package com.renvozo.gamecenter.payservice), a billing service that
 * can't be had here. It takes the pay intent PayManager sends and answers through the binder in its
 * "response_callback" extra that nothing was paid. Only a test's own call to answerPaid() makes the
 * next answer a payment. install() plays the system installer: it puts the package in Robolectric's package
 * manager and sends its PACKAGE_ADDED broadcast.
 */
package com.renvozo.stub.payservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class PayServiceActivity extends Activity {

    public static final String PACKAGE = "com.renvozo.gamecenter.payservice";
    private static final String DESCRIPTOR = "com.renvozo.gamecenter.IPayResponseCallback";
    private static boolean paidOnce;

    /** For tests only: the next pay request is answered as paid. */
    public static void answerPaid() {
        paidOnce = true;
    }

    /** Installs this app at the given versionCode, as the system installer would. */
    public static void install(Context context, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable callback = getIntent().getParcelableExtra("response_callback");
        Bundle answer = new Bundle();
        if (paidOnce && getIntent().getStringExtra("pay_params") != null) {
            answer.putInt("response_code", 0);
            answer.putString("response_code_describe", "支付成功");
        } else {
            answer.putInt("response_code", -30);
            answer.putString("response_code_describe", "未支付");
        }
        paidOnce = false;
        Parcel carrier = Parcel.obtain();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            callback.writeToParcel(carrier, 0);
            carrier.setDataPosition(0);
            IBinder binder = carrier.readStrongBinder();
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            answer.writeToParcel(data, 0);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            carrier.recycle();
            data.recycle();
            reply.recycle();
        }
        finish();
    }
}
