/*
 * Sends a daily-active statistics event for the logged-in user to a statistics endpoint. Callers
 * first ask shouldUpload, which needs a logged-in user whose uid differs from the last successful
 * upload or whose calendar day has changed. They then call upload, which checks the client id from
 * the config given to setConfig and the uid, and hands the work to a single background thread.
 * There buildParams gathers app, device and locale fields and send posts them. Only a response
 * whose meta code is 0 records lastUploadTime and lastUid, so a failed upload leaves the next
 * check true.
 */
package com.renvozo.library.gamecenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.gamecenter.net.HttpClient;
import com.renvozo.library.openaccount.network.HttpRequester.HttpResponse;
import com.renvozo.library.gamecenter.net.RequestParams;
import com.renvozo.library.gamecenter.util.DeviceInfo;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.NamedTask;
import com.renvozo.library.gamecenter.exception.NetworkException;
import com.renvozo.library.openaccount.utils.DeviceInfoUtils;
import com.renvozo.library.openaccount.utils.OpenAccountLanauageUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计请求
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class StatisticsUploader {
    // Set through setConfig; upload returns early while it is null, and send and buildParams read
    // its debug flag and client id.
    private static MTOnlineGameSDKConfig config;

    private static StatisticsUploader instance;

    // A single worker thread, so uploads run one at a time, in submission order, off the caller's
    // thread.
    private Executor executor;

    // Millis of the last upload the server acknowledged with meta code 0. It starts at the epoch,
    // so the first day comparison always reports a different day.
    private static volatile long lastUploadTime = 0L;

    // Uid sent with the last acknowledged upload. It is written on the worker thread and read from
    // the main thread by shouldUpload, hence volatile.
    private static volatile String lastUid = "";

    private StatisticsUploader() {
        executor = new ScheduledThreadPoolExecutor(1);
    }

    public static synchronized StatisticsUploader getInstance() {
        if (instance == null) {
            instance = new StatisticsUploader();
        }
        return instance;
    }

    void setConfig(@NonNull MTOnlineGameSDKConfig config) {
        StatisticsUploader.config = config;
    }

    public boolean shouldUpload(@NonNull Context appContext) {
        // Condition 1:用户是否已登录
        if (!AccountManager.getInstance().isLogined(appContext)) {
            return false;
        }
        // Condition 2:本次登录UID是否与上次不同
        final boolean differentUid = !isSameUid(appContext, lastUid);
        // Condition 3:本次时间戳是否为不同天
        final boolean differentDay = !isSameDay(lastUploadTime);
        // 满足1的前提下, 2,3满足其一即满足条件
        return differentUid || differentDay;
    }

    // Compares calendar year and day of year in the default time zone. For example, 23:59 and
    // 00:01 the next day count as different days even though they are two minutes apart, and the
    // same date one year apart differs by year.
    boolean isSameDay(long lastUploadTime) {
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(lastUploadTime);
        final int lastYear = calendar.get(Calendar.YEAR);
        final int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
        return currentYear == lastYear && currentDay == lastDay;
    }

    boolean isSameUid(Context appContext, String lastUid) {
        // TextUtils.equals treats two nulls as equal, so a null current uid matches only a null
        // lastUid.
        return TextUtils.equals(lastUid, AccountManager.getInstance().getUid(appContext));
    }

    // Returns without queuing anything when the config, client id or uid is missing. The uid is
    // read here on the caller's thread and captured by the task, so the uid recorded on success is
    // the one that was sent.
    public void upload(Context appContext) {
        if (config == null || TextUtils.isEmpty(config.getClientId())) {
            Logger.debug("MTUploadManager", "In upload method, the clientId is error");
            return;
        }

        // 上传时需要UID不能为空
        final String uid = AccountManager.getInstance().getUid(appContext);
        if (TextUtils.isEmpty(uid)) {
            Logger.debug("MTUploadManager", "In upload method, the uid is empty");
            return;
        }
        // 在后台线程中构造请求参数并上传
        executor.execute(new NamedTask("MTUploadManager") {
            @Override
            public void execute() {
                // build uploader request params
                RequestParams params = buildParams(appContext, uid);
                // send
                try {
                    send(params, uid);
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void send(RequestParams params, String uid) {
        String url;
        // Debug mode selects the pre-release endpoint.
        if (config.getDebugMode()) {
            url = "http://prestatistics.example/api/report/stats.json";
        } else {
            url = "https://statistics.example/api/report/stats.json";
        }
        HttpClient client = new HttpClient();
        try {
            HttpResponse response = client.post(url, params);
            // Only HTTP 200 with a body is parsed; any other outcome leaves the last-upload state
            // unchanged, so a later shouldUpload still returns true.
            if (response.getStatusCode() == 200) {
                final byte[] body = response.getBody();
                if (body != null) {
                    final String resp = new String(body);
                    JSONObject jsonObject = new JSONObject(resp);
                    // The meta field is read as a string and parsed again as a JSON object, whose
                    // code 0 marks success.
                    String metaJson = jsonObject.optString("meta");
                    if (metaJson != null) {
                        JSONObject meta = new JSONObject(metaJson);
                        int status = meta.optInt("code");
                        if (status == 0) {
                            // Recording both time and uid here suppresses further uploads for the
                            // same uid until the calendar day changes.
                            lastUploadTime = System.currentTimeMillis();
                            lastUid = uid;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // IO and JSON failures go to the params listener instead of propagating out of the
            // background task.
            params.getListener().onError(new NetworkException(e.getMessage()));
        } catch (JSONException e) {
            params.getListener().onError(new NetworkException(e.getMessage()));
        }
    }

    @NonNull
    private RequestParams buildParams(Context appContext, String uid) {
        RequestParams params = new RequestParams();
        params.setType(0);
        // public params
        params.put("event_id", "ActiveStatistics");
        params.put("event_name", "DailyActiveStatistics");
        params.put("client_id", "YOUR_STATS_CLIENT_ID");
        params.put("app_id", config.getClientId());
        params.put("sdk_version", "1.0.3");
        params.put("uid", uid);
        params.put("os_type", "Android");
        params.put("client_os", Build.VERSION.RELEASE);
        params.put("version", getVersionName(appContext));
        params.put("android_id", DeviceInfoUtils.getAndroidId(appContext));
        params.put("imei", DeviceInfoUtils.getDeviceId(appContext, ""));
        params.put("iccid", DeviceInfoUtils.getSimSerial(appContext, ""));
        params.put("client_model", Build.DEVICE);
        params.put("client_channel", "vendorchannel");
        params.put("client_carrier", DeviceInfoUtils.getSimOperatorName(appContext));
        params.put("client_network", DeviceInfoUtils.getNetworkType(appContext));
        params.put("client_language", OpenAccountLanauageUtils.getLanguage());
        // Optional fields are added only when non-empty, so missing values are left out of the
        // request rather than sent blank.
        String resolution = DeviceInfo.resolutionHelper.getResolution(appContext);
        if (!TextUtils.isEmpty(resolution)) {
            params.put("resolution", resolution);
        }
        String mac = DeviceInfoUtils.getMacAddress(appContext);
        if (!TextUtils.isEmpty(mac)) {
            params.put("mac", mac);
        }
        String country = getCountry(appContext);
        if (!TextUtils.isEmpty(country)) {
            params.put("client_country", country);
        }
        String timezoneOffset = getTimeZoneOffset();
        if (!TextUtils.isEmpty(timezoneOffset)) {
            params.put("client_timezone", timezoneOffset);
        }
        return params;
    }

    private static String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            // Converts the raw offset in millis to whole hours, ignoring daylight saving. Integer
            // division drops the minutes: +5:30 (19800000 ms) becomes GMT+5, and -3:30 gives -3,
            // sent as GMT-3.
            int offset = tz.getRawOffset() / 60000 / 60;
            char flag = '+';
            if (offset < 0) {
                offset = -offset;
                flag = '-';
            }
            return "GMT" + flag + offset;
        }
        return "";
    }

    private String getCountry(Context appContext) {
        Configuration configuration = appContext.getResources().getConfiguration();
        if (configuration != null && configuration.locale != null) {
            // Country code of the resource configuration's locale, such as US. It can be empty, in
            // which case buildParams skips the field.
            return configuration.locale.getCountry();
        }
        return "";
    }

    @NonNull
    private String getVersionName(Context appContext) {
        String packageName = appContext.getPackageName();
        PackageManager pm = appContext.getPackageManager();
        try {
            // Flags 0 requests only the basic package info; an unknown package name yields an
            // empty version string.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (info == null) {
                return "";
            }
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

}
