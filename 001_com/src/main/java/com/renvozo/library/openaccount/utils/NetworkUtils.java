/*
 * Reads the active NetworkInfo and maps it to integer codes, which isNetworkAvailable folds into a
 * yes/no answer.
 */
package com.renvozo.library.openaccount.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class NetworkUtils {

    /**
     * 判断当前网络是否可用（已连接或 wap 网络）
     */
    public static boolean isNetworkAvailable(Context context){
        if(context == null) return false;
        int networkState = getNetworkState(context.getApplicationContext());
        switch(networkState){
            // A normal connection (1) and a wap connection (-5) both count as available; -1, -3
            // and -4 do not.
            case 1:
            case -5:
                return true;
            default:
                return false;
        }
    }

    /**
     * 获取当前网络连接状态
     *
     * @return <br>
     *     1 已连接<br>
     *     -1 无网络<br>
     *     -3 获取网络状态失败<br>
     *     -4 获取系统网络连接服务失败<br>
     *     -5 wap网络<br>
     */
    public static int getNetworkState(Context context){
        try{
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // No active network gives -3; -1 means a network exists but is not connected.
            if(networkInfo == null) return -3;
            if (!networkInfo.isConnected()) return -1;
            if (!TextUtils.isEmpty(networkInfo.getExtraInfo())) {
                // Extra info containing "wap" in any letter case marks a connected network as -5.
                if (networkInfo.getExtraInfo().toLowerCase().indexOf("wap") >= 0) {
                    return -5;
                }
            }
            return 1;
        }catch(Exception ex){
            return -4;
        }
    }
}
