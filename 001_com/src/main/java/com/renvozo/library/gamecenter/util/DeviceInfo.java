/*
 * Exposes one shared ResolutionHelper that formats the screen size from the context's display
 * metrics.
 */
package com.renvozo.library.gamecenter.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 统计用的设备信息；设备标识、网络与语言取自账号SDK的 DeviceInfoUtils 和 OpenAccountLanauageUtils
 */
public class DeviceInfo {

    public static final ResolutionHelper resolutionHelper = new ResolutionHelper();

    public static class ResolutionHelper {

        /**
         * 屏幕分辨率，如 "1080*1920"（宽*高，像素）
         */
        public String getResolution(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Width comes first, so 720 and 1280 pixels give "720*1280".
            return metrics.widthPixels + "*" + metrics.heightPixels;
        }
    }
}
