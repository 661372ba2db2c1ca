/*
 * Collects device, network and app details through static helpers. The system-service and
 * permission-guarded lookups catch exceptions and return a fallback value instead of throwing.
 * Device id and SIM serial are read from TelephonyManager only when READ_PHONE_STATE is granted,
 * and are cached in public static fields shared by every caller. The network helpers map the
 * active connection to WIFI, 2G, 3G, 4G or other. The package helpers read the app's own
 * PackageInfo and manifest meta-data.
 */
package com.renvozo.library.openaccount.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class DeviceInfoUtils {

    /**
     * Filled by getDeviceId on a read and returned on later calls without rechecking the
     * permission. Being public, it can be set or reset by any code.
     */
    public static String cachedDeviceId = null;
    /**
     * Cache for getSimSerial, following the same rules as cachedDeviceId.
     */
    public static String cachedSimSerial = null;
	/**
	 * This field is not read.
	 */
	public static int defaultNetworkType = -1;

    public static String getDeviceId(Context context, String defaultId) {
        // An empty value counts as uncached, so a device that reports an empty id is queried again
        // on every call.
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            return cachedDeviceId;
        }

        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                cachedDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                        .getDeviceId();
                // A null result is still stored in the cache field but falls through to defaultId.
                // The caller's default itself is never cached.
                if (null != cachedDeviceId) {
                    return cachedDeviceId;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        // Also reached when the permission is missing or the TelephonyManager call throws.
        return defaultId;
    }

    /**
     * Same caching and fallback rules as getDeviceId, applied to the SIM serial and
     * cachedSimSerial.
     */
    public static String getSimSerial(Context context, String defaultSerial) {
        if (!TextUtils.isEmpty(cachedSimSerial)) {
            return cachedSimSerial;
        }

        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                cachedSimSerial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                        .getSimSerialNumber();
                if (null != cachedSimSerial) {
                    return cachedSimSerial;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return defaultSerial;
    }

    /**
     * 返回手机型号
     */
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * 返回当前的系统版本号
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 返回运营商名称，无权限或无法识别时返回空字符串
     */
    public static String getSimOperatorName(final Context context) {
        try {
            // Without READ_PHONE_STATE the operator is not looked up and an empty string comes
            // back.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String simOperator = tm.getSimOperator();
            if (simOperator == null) {
                return "";
            }
            // Only the listed operator codes map to a name. Any other code, including an empty
            // one, falls out of the switch to the empty string below.
            switch (simOperator) {
                case "46001": {// 中国联通
                    return "中国联通";
                }
                case "46003": {// 中国电信
                    return "中国电信";
                }
                case "46000":
                case "46002": { // 中国移动
                    return "中国移动";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 获取当前的网络类型  wifi 2、3、4g
     *
     * @param context 上下文
     */
	public static String getNetworkType(final Context context) {
		// Default for every path that cannot name the connection: a null context, no
		// ConnectivityManager, no or disconnected active network, a type other than mobile or
		// Wi-Fi, an unlisted mobile subtype, or an exception.
		String networkType = "other";
		try {
			if (null == context) {
				return networkType;
			}

			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (null == conMan) {
				return networkType;
			}

			NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
			if (null == networkInfo || !networkInfo.isConnected()) {
				return networkType;
			}

			switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					// Passes the current value as the fallback, so an unlisted subtype yields
					// other.
					networkType = getNetworkGeneration(networkInfo.getSubtype(), networkType);
					break;
				case ConnectivityManager.TYPE_WIFI:
					networkType = "WIFI";
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// ignore
		}

		return networkType;
	}

    /**
     * Maps a subtype to a generation label through fall-through case groups, e.g.
     * NETWORK_TYPE_HSPAP returns 3G. The parameter shadows the static field of the same name, so
     * that field is not touched here.
     */
    private static String getNetworkGeneration(final int subtype, String defaultNetworkType) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:// ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_IDEN: // ~ 25 kbps
            case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0://   ~ 400-1000 kbps
            case TelephonyManager.NETWORK_TYPE_EHRPD:// ~ 1-2 Mbps
            case TelephonyManager.NETWORK_TYPE_EVDO_A:// ~ 600-1400 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_B:// ~ 5 Mbps
            case TelephonyManager.NETWORK_TYPE_HSDPA:// ~ 2-14 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPA:// ~ 700-1700 kbps
            case TelephonyManager.NETWORK_TYPE_HSUPA:// ~ 1-23 Mbps
            case TelephonyManager.NETWORK_TYPE_UMTS:// ~ 400-7000 kbps
            case TelephonyManager.NETWORK_TYPE_HSPAP://   ~ 400-7000 kbps
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:// ~ 10+ Mbps
                return "4G";
            default:
                break;
        }

        return defaultNetworkType;
    }

    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            // Returns whatever Settings.Secure gives, which can be null. An empty string comes
            // back only if the lookup throws.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; that throws here, is caught, and
            // gives null. Non-string values are returned as text, e.g. an integer 5 becomes the
            // string 5.
            Object value = appInfo.metaData.get(key);
            return null != value ? value.toString() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getMacAddress(Context context) {
        String macAddress = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to reading the wlan0 address file through a shell process when the Wi-Fi API
        // gave nothing, and keeps only the first line, trimmed.
        if (TextUtils.isEmpty(macAddress)) {
            try {
                Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
                InputStreamReader ir = new InputStreamReader(pp.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);

                for (String line = ""; null != line; ) {
                    line = input.readLine();
                    if (line != null) {
                        macAddress = line.trim();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null when both sources fail or the file yields no line.
        return macAddress;
    }

    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo;
        try {
            // Flags 0 requests no extra fields. Only NameNotFoundException is caught, and it is
            // turned into null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }

        return packageInfo;
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context);
        // Empty string when package info is unavailable.
        return null == pi ? "" : pi.versionName;
    }
}
