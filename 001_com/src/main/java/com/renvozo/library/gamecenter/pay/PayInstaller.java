/*
 * Makes sure the separate pay service app is installed before payment continues. If the app is
 * present at version code 10001 or higher, the callback runs at once. Otherwise a dialog is posted
 * to the main thread; on confirmation, the bundled pay.apk is copied from assets into the cache on
 * a worker executor and the system installer is opened. A package broadcast receiver then calls
 * the callback once the pay service is added or replaced. Static state is shared by all instances:
 * the application context, the installing flag that prevents stacked dialogs, and a single
 * receiver that holds the latest callback.
 */
package com.renvozo.library.gamecenter.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.WorkerThread;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renvozo.library.gamecenter.R;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ReceiverUtils;
import com.renvozo.library.gamecenter.util.ToastUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.MainHandler;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class PayInstaller {

    /**
     * This is overwritten by every constructor call, and the static helpers read it.
     */
    static Context appContext = null;
    private static AppInstallReceiver receiver = null;
    /**
     * Set true once the dialog is shown. It is cleared by cancel, by the negative button, or when
     * the copy task finishes.
     */
    static volatile boolean installing = false;

    /**
     * The reference is weak so the posted runnable does not keep the activity alive; if the
     * activity has been collected, no dialog appears.
     */
    WeakReference<Activity> activityRef;

    private PayInstaller(Activity activity) {
        appContext = activity.getApplicationContext();
        activityRef = new WeakReference<>(activity);
    }

    public static PayInstaller from(Activity context) {
        return new PayInstaller(context);
    }

    /**
     * When the app is already installed, the callback runs synchronously on the caller's thread.
     * Otherwise it runs only after the install broadcast arrives.
     */
    public void install(InstallCallback callback) {
        if (isPackageInstalled("com.renvozo.gamecenter.payservice")) {
            if (null != callback) {
                callback.onInstalled();
            }
            return;
        }
        showInstallDialog(callback);
    }

    private void showInstallDialog(final InstallCallback callback) {
        // Posting lets the dialog be built on the main thread whatever thread calls install.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // A request made while a dialog or copy is in progress is dropped, and its
                // callback is never called.
                if (installing) {
                    return;
                }

                if (null == activityRef || null == activityRef.get()) {
                    return;
                }

                final Activity activity = activityRef.get();
                if (null == activity) {
                    return;
                }


                View customTitleView = LayoutInflater.from(activity).
                        inflate(R.layout.gamecenter_install_pay_dialog_custom_title, null, false);
                final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Common_NormalDialogTheme)
                        .setView(customTitleView)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                installing = false;
                            }
                        })
                        .create();

                TextView text = (TextView) customTitleView.findViewById(R.id.text);
                String msg = appContext.getResources().getString(R.string.gamecenter_pay_install_message);
                text.setText(msg);

                customTitleView.findViewById(R.id.dialog_positive_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // dismiss() does not fire the OnCancelListener, so installing stays true
                        // until the copy task's onPostExecute clears it.
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        startCopy(callback);
                    }
                });
                customTitleView.findViewById(R.id.dialog_negative_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        installing = false;
                    }
                });

                dialog.show();
                // The flag is set after show returns, which is still inside this same main-thread
                // runnable.
                installing = true;
            }
        });
    }

    final void startCopy(InstallCallback callback) {
        // The task runs on ExecutorUtils' executor instead of AsyncTask's default serial one.
        new InstallTask(appContext, callback).executeOnExecutor(ExecutorUtils.getExecutor());
    }

    /**
     * There is one shared receiver; each registration replaces its callback, so only the latest
     * pending request is notified.
     */
    private static void registerInstallReceiver(InstallCallback callback) {
        if (null == receiver) {
            receiver = new AppInstallReceiver();
        }
        receiver.setCallback(callback);
        ReceiverUtils.register(appContext, receiver, AppInstallReceiver.intentFilter, AppInstallReceiver.receiverTag);
    }


    public static Intent createInstallIntent(Context context, File file) {
        // For example, a host package named a.b gives the authority "a.b.gamecenter.provider".
        // FileProvider.getUriForFile throws if no provider with that authority is declared.
        String authority = context.getPackageName() + "." + "gamecenter.provider";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        return intent;
    }

    @WorkerThread
    private static boolean copyPayApk(Context context, String toPath, InstallCallback callback) {
        // Returns true only when the whole asset has been written. Any IOException leaves the
        // result false.
        boolean res = false;
        InputStream src = null;
        FileOutputStream dst = null;
        try {
            src = context.getAssets().open("pay.apk");
            File dstFile = new File(toPath);
            if (!dstFile.exists()) {
                dstFile.createNewFile();
            }
            // FileOutputStream truncates the file, so a copy left from an earlier run is
            // overwritten.
            dst = new FileOutputStream(dstFile);
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the len
            // bytes actually read.
            while ((len = src.read(buffer)) > 0) {
                dst.write(buffer, 0, len);
            }
            // Before Android N the installer reads the file itself through a file:// uri.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                dstFile.setReadable(true, false);
            }
            res = true;
            // The receiver is registered only after a successful copy, on the worker thread, and
            // before the installer is started.
            registerInstallReceiver(callback);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed even after a failure, and errors from close are ignored.
            closeQuietly(src);
            closeQuietly(dst);
        }
        return res;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * For example, version code 10000 returns false, so an outdated pay service leads to the
     * install dialog; 10001 passes. A missing package throws NameNotFoundException and returns
     * false.
     */
    private boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        boolean res = false;
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            final int aidlVersionCode = 10001;
            if (pi.versionCode < aidlVersionCode) {
                return false;
            }

            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            res = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return res;
    }


    /**
     * Called either directly from install or from the receiver after the pay service package is
     * added or replaced.
     */
    public interface InstallCallback {
        void onInstalled();
    }

    private static class AppInstallReceiver extends BroadcastReceiver {

        private static IntentFilter intentFilter;
        public static String receiverTag;

        static {
            intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: data uri, and the filter only matches them
            // because this scheme is declared.
            intentFilter.addDataScheme("package");

            receiverTag = "AppInstallReceiver";

        }

        private InstallCallback callback;

        public AppInstallReceiver() {
        }

        public void setCallback(InstallCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean match = false;
            Uri uri = intent.getData();
            // For a uri such as "package:x.y", the scheme-specific part is the bare package name
            // "x.y".
            String pack = uri.getSchemeSpecificPart();
            if (null != callback && TextUtils.equals(pack, "com.renvozo.gamecenter.payservice")) {
                match = true;
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                if (match) {
                    // The receiver stays registered through broadcasts for other packages and is
                    // unregistered only after a match.
                    callback.onInstalled();
                    // Only the pay service's own broadcast ends the wait.
                    ReceiverUtils.unregister(context, this, receiverTag);
                }
            }
        }
    }


    private static class InstallTask extends AsyncTask<Void, Integer, Boolean> {
        private Context context;
        private InstallCallback callback;
        private String apkPath;

        InstallTask(Context context, InstallCallback callback) {
            this.context = context;
            this.callback = callback;
        }


        /**
         * Runs on the executor thread through doInBackground and copies the APK to
         * "<cacheDir>/pay.apk".
         */
        protected Boolean copyApk(Void... params) {
            boolean success = false;

            // The APK is staged in the app's own cache, which no other app can write; a null
            // directory skips the copy and shows a failure toast.
            File cacheDir = context.getCacheDir();
            if (null == cacheDir) {
                Logger.info("CopyPayAPK", "cacheDir is null");
            } else {
                // The directory is kept so that onCopyResult can rebuild the same file path on the
                // main thread.
                apkPath = cacheDir.getAbsolutePath();
                success = copyPayApk(context, apkPath + "/pay.apk", callback);
            }

            return success;
        }

        protected void onCopyResult(Boolean success) {
            // The flag is cleared on both outcomes so that a later request can show the dialog
            // again.
            installing = false;
            if (success) {
                // File joins the parent and the child "/pay.apk" into "<cacheDir>/pay.apk", the
                // same path the copy wrote to.
                File file = new File(apkPath, "/pay.apk");
                Intent intent = createInstallIntent(context, file);
                // Works from the application context only because the intent carries
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(intent);
            } else {
                // On failure, the callback is not called and no receiver is registered.
                ToastUtils.show(context, R.string.gamecenter_pay_install_failure);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return copyApk(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // onPostExecute runs on the main thread, which is where startActivity and the toast
            // are called.
            onCopyResult(success);
        }
    }
}
