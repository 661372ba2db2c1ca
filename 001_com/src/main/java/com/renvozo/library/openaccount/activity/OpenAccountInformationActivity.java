package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.form.InformationPresenter;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountFile;
import com.renvozo.library.openaccount.bean.OpenAccountMain;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountStorageResponce;
import com.renvozo.library.openaccount.bean.OpenAccountStorageRoot;
import com.renvozo.library.openaccount.bean.OpenAccountUser;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.city.util.OpenAccountPlace;
import com.renvozo.library.openaccount.open.OpenAccountListener;
import com.renvozo.library.openaccount.photocrop.util.CropFilePaths;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.BitmapUtils;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.UriPathUtils;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.widget.OpenAccountCircleImageView;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

/**
 * 补充用户信息页
 */
public class OpenAccountInformationActivity extends OpenAccountBaseActivity implements AuthenticationView {

    private InformationPresenter informationPresenter; //提交信息控制层
    private String accessToken;
    private String uid;
    private String phone;

    private String mustFillFields = "";
    private String userInfoString = "";

    private String birthday;
    private int age;

    private String avatarUrl;
    private String avatarUrlSig;

    private final int avatarUploadType = 1;
    private static OpenAccountListener openListener;

    private boolean infoLoaded = false;

    /**
     * 启动该界面
     *
     * @param activity
     * @param accessToken
     * @param uid
     * @param phone       当前用户的手机号码
     * @param requestCode 小于0时不等待返回结果
     */
    public static void start(Activity activity, String accessToken, String uid, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountInformationActivity.class);
        intent.putExtra("access_token", accessToken);
        intent.putExtra("uid", uid);
        intent.putExtra("phone", phone);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * 携带用户信息和必填字段配置启动该界面
     *
     * @param activity
     * @param accessToken
     * @param uid
     * @param phone
     * @param onlineUserInfoJson    用户信息
     * @param fieldsMustBePrompted  必填字段配置
     * @param callback
     */
    public static void startWithUserInfo(Activity activity, String accessToken, String uid, String phone,
                                         String onlineUserInfoJson, String fieldsMustBePrompted, OpenAccountListener callback) {
        // The listener is kept in a static field so the instance this Intent creates can report
        // through it. onDestroy reports through it first and then clears it, so each listener is
        // notified at most once.
        openListener = callback;
        Intent intent = new Intent(activity, OpenAccountInformationActivity.class);
        intent.putExtra("access_token", accessToken);
        intent.putExtra("uid", uid);
        intent.putExtra("phone", phone);
        intent.putExtra("USER_INFO_STRING", onlineUserInfoJson);
        intent.putExtra("ADD_FIELDS_MUST_FILL", fieldsMustBePrompted);
        activity.startActivity(intent);
    }

    /**
     * 获取必填字段设置
     * @return
     */
    public String getMustFillFields() {
        return mustFillFields;
    }

    /**
     * 获取传入的用户信息
     * @return
     */
    public String getUserInfoString() {
        return userInfoString;
    }

    @Override
    void initData() {
        accessToken = getIntent().getStringExtra("access_token");
        uid = getIntent().getStringExtra("uid");
        phone = getIntent().getStringExtra("phone");
        if(getIntent().hasExtra("ADD_FIELDS_MUST_FILL")){
            mustFillFields = getIntent().getStringExtra("ADD_FIELDS_MUST_FILL");
        }
        if(getIntent().hasExtra("USER_INFO_STRING")){
            userInfoString = getIntent().getStringExtra("USER_INFO_STRING");
        }
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_information_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_info_back_layout);
        requestCallback = new UserCallback(this);
        storageCallback = new UploadTokenCallback(this);

        String userId = String.format(getResources().getString(R.string.account_common_id), uid);
        ((TextView) findViewById(R.id.account_info_uid_tv)).setText(userId);
        EditText signature = (EditText) findViewById(R.id.account_info_signature_et);
        TextView currentCount = (TextView) findViewById(R.id.account_info_signature_num_tv);

        EditText userName = (EditText) findViewById(R.id.account_info_name_et);

        TextView male = (TextView) findViewById(R.id.account_info_sex_select_tv);
        TextView dataSelect = (TextView) findViewById(R.id.account_info_date_select_tv);
        TextView addressSelect = (TextView) findViewById(R.id.account_info_location_select_tv);
        Button submit = (Button) findViewById(R.id.account_info_btn);

        ImageView headBg = (ImageView) findViewById(R.id.account_info_head_tv);
        OpenAccountCircleImageView headCircleImage = (OpenAccountCircleImageView) findViewById(R.id.account_info_head_cicle_iv);

        informationPresenter = new InformationPresenter(this, signature, currentCount, userName, male, dataSelect, addressSelect, submit, headBg, headCircleImage);
        informationPresenter.setListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBar.dismiss(this);

        reportInfoResult();

        if (informationPresenter != null) {
            informationPresenter.release();
            informationPresenter.clearListeners();
            informationPresenter.recycle();
        }
        if(openListener != null){
            openListener = null;
        }
    }

    @Override
    public void login(final OpenAccountDataBean data) {

        // Calls repeated within 500 ms are dropped, so a double tap on submit sends only one
        // update request.
        if (isWithinInterval(500L)) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        showLoading();
        // The request is built and posted off the UI thread. Any UI work that follows goes through
        // runOnUiThread (showToast, onRequestCancelled).
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params)
                        .withContext(OpenAccountInformationActivity.this)
                        .userName(data.getUserName())
                        .birthday(data.getUserBirthday())
                        .description(data.getUserdescription())
                        .sex(data.getUserSex())
                        .country(data.getCountry())
                        .city(data.getCity())
                        .province(data.getProvince())
                        .avatarUrl(avatarUrl)
                        .avatarUrlSig(avatarUrlSig);
                // The avatar fields are read when this runnable runs, not when login is called. An
                // upload that finishes in between is therefore included.
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/users/update.json";
                RequestParams headers = new RequestParams();
                new RequestBuilder(headers)
                        .withAccount(accessToken, DeviceUtils.getDeviceId(OpenAccountInformationActivity.this));
                // The result arrives through requestCallback (a UserCallback) and ends in
                // onUserResponse.
                HttpRequesterFactory.create(url).post(url, params.getParams(), headers.getParams(), requestCallback);

            }
        });
    }

    @Override
    public void showError(String message) {
        showToast(message);
    }

    /**
     * 在页面上显示提示消息
     *
     * @param str
     */
    @Override
    public void showToast(final String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountInformationActivity.this, str, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onErrorCode(int errorCode) {
        // Only these three codes send the user to the login page. Every other code shows just the
        // message that came with it.
        if (errorCode == 10109 || errorCode == 10110 || errorCode == 10111) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountLoginActivity.startForResult(OpenAccountInformationActivity.this, -1);
                }
            });
        }
    }

    @Override
    public void onRequestError(String errorJson, String url, int type) {
        // For the avatar upload, this is the path taken after the upload host answers 200. The
        // body is parsed for the signature, and the URL is the one from the upload token response.
        // Other request types are ignored here.
        if (avatarUploadType == type) {
            OpenAccountFile file = GsonUtils.fromJson(errorJson, OpenAccountFile.class);
            // If the body does not parse, the previous avatarUrl and signature stay in place, but
            // the cropped image is still shown.
            if (file != null) {
                avatarUrlSig = file.getUrl_sig();
                avatarUrl = url;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != informationPresenter) {
                        informationPresenter.showAvatar(CropFilePaths.getCropPath(OpenAccountInformationActivity.this));
                    }
                }
            });
        }
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int code) {
        //保存用户
        if (response != null) {
            AccountStorage.saveLoginResponse(OpenAccountInformationActivity.this, response);
            //保存手机号码信息
            DeviceUtils.saveDevicePhone(this, phone);
            OpenAccountUser user = response.getUser();
            if (user != null) {
                age = user.getAge();
                birthday = user.getBirthday();
            }
        }
        // After a successful update, isDialogBlocking returns true.
        backHandled = true;
        infoLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountCallbackHolder.clear();
            }
        });
    }

    // 页面关闭时把结果通知回调：6 为已提交，7 为未提交
    private void reportInfoResult() {
        // birthday and age come only from the last user response. They are set on
        // OpenAccountManager before notifyResult so the listener can read them.
        if(infoLoaded){
            OpenAccountManager.setCallbackUrl(birthday);
            OpenAccountManager.setLoginMode(age);
            OpenAccountManager.notifyResult(openListener, 0, 6);
        }else{
            OpenAccountManager.notifyResult(openListener, 0, 7);
        }
    }

    @Override
    public boolean isDialogBlocking() {
        return backHandled;
    }

    @Override
    public void onRequestCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // This must run before super.onSaveInstanceState so the presenter's values and both avatar
        // fields are in the Bundle when it is saved.
        if (null != informationPresenter) {
            informationPresenter.saveState(outState, avatarUrl);
        }
        outState.putString("AvatarUrl", avatarUrl);
        outState.putString("AvatarUrlSig", avatarUrlSig);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (null != informationPresenter) {
            informationPresenter.restoreState(savedInstanceState);
        }

        // After a restore, avatar fields that were never set become "" instead of null.
        avatarUrl = savedInstanceState.getString("AvatarUrl", "");
        avatarUrlSig = savedInstanceState.getString("AvatarUrlSig", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 256 returns a chosen place. 257 is a photo taken. 258 is an image picked by Uri. 259
        // starts the upload of the image at the crop path.
        if (requestCode == 256) {
            if (RESULT_OK == resultCode && data != null) {
                OpenAccountPlace place = (OpenAccountPlace) data.getSerializableExtra(OpenAccountSdkChooseCityActivity.PLACE_EXTRA);
                if (place != null) {
                    if (informationPresenter != null) {
                        // The name is built as country-province-city, skipping missing parts.
                        // Country A, province B and city C give "A-B-C". With no country and
                        // province B only, the result is "-B", because the dash goes before every
                        // part after the first position.
                        StringBuilder builder = new StringBuilder();
                        if (place.country != null) {
                            builder.append(place.country.name);
                            // Ids are turned into strings by concatenation, so id 86 becomes "86".
                            informationPresenter.setCountryId(place.country.id + "");
                        }
                        if (place.province != null) {
                            builder.append('-').append(place.province.name);
                            informationPresenter.setProvinceId(place.province.id + "");
                        }
                        if (place.city != null) {
                            builder.append('-').append(place.city.name);
                            informationPresenter.setCityId(place.city.id + "");
                        }
                        informationPresenter.setAddress(builder.toString());
                    }
                }
            }
        } else if (requestCode == 257) {
            if (RESULT_OK == resultCode) {
                if (informationPresenter != null) {
                    informationPresenter.onPhotoTaken();
                }
            }
        } else if (requestCode == 258) {
            if (RESULT_OK == resultCode && data != null) {
                String pathFromUrl = UriPathUtils.getPathFromUri(this, data.getData());
                if (informationPresenter != null) {
                    informationPresenter.setPhotoPath(pathFromUrl);
                }
            }
        } else if (requestCode == 259) {
            // Uploading is a two-step exchange. First fetch an upload token here, then
            // UploadTokenCallback posts the image to the host that came with the token.
            if (RESULT_OK == resultCode) {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.account_common_network_no));
                    return;
                }

                showLoading();
                ExecutorUtils.execute2(new Runnable() {
                    @Override
                    public void run() {
                        RequestParams params = new RequestParams();
                        new RequestBuilder(params)
                                .withContext(OpenAccountInformationActivity.this)
                                .withFile()
                                .build();
                        String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/storage/get_upload_token.json";
                        RequestParams headers = new RequestParams();
                        new RequestBuilder(headers)
                                .withAccount(accessToken, DeviceUtils.getDeviceId(OpenAccountInformationActivity.this));
                        HttpRequester requester = HttpRequesterFactory.create(url);
                        // The status is set before the request is sent, so the callback's
                        // getStatus() returns the avatar type when it forwards the result.
                        storageCallback.setStatus(avatarUploadType);
                        requester.get(url, params.getParams(), headers.getParams(), storageCallback);
                    }
                });


            }
        }
    }

    private UploadTokenCallback storageCallback;

    /**
     * The class is static and reaches the page only through getActivity(), which returns null once
     * the page is gone. Every use of the page is guarded by that check.
     */
    protected static class UploadTokenCallback extends ActivityHttpCallback<OpenAccountStorageRoot> {
        public UploadTokenCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int statusCode, @NonNull OpenAccountStorageRoot responce) {
            super.onResult(statusCode, responce);
            OpenAccountMeta meta = responce.getMeta();
            if (meta != null) {
                if (meta.getCode() == 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        OpenAccountStorageResponce storageResponce = responce.getResponse();
                        if (storageResponce != null) {
                            OpenAccountMain main = storageResponce.getMain();
                            if (main != null) {
                                String token = main.getToken();
                                String key = main.getKey();
                                // For upload host H and key K, the URL is H/putb64/-1/key/K.
                                String url = main.getUpload_host() + "/putb64/-1/key/" + key;
                                HttpRequester requester = HttpRequesterFactory.create(url);
                                RequestParams params = new RequestParams();
                                new RequestBuilder(params)
                                        .withUploadToken(token);
                                // The image is read from the crop path, so it must be written
                                // there before result 259 arrives. An empty encoding skips the
                                // upload and gives no feedback.
                                String bitmapString = BitmapUtils.encodeBitmapToBase64(BitmapUtils.decodeBitmapFromPath(CropFilePaths.getCropPath(activity)));

                                if (!TextUtils.isEmpty(bitmapString)) {
                                    // The Base64 text is ASCII only, so getBytes yields the same
                                    // bytes under any default charset.
                                    HttpRequester.HttpResponse httpResponse = requester.postBytes(url, params.getParams(), bitmapString.getBytes());
                                    if (httpResponse != null && httpResponse.getStatusCode() == 200) {
                                        try {
                                            String str = new String(httpResponse.getBody());
                                            //上传图片成功后
                                            activity = getActivity();
                                            if(activity != null) {
                                                // The upload result goes to onRequestError, which
                                                // OpenAccountInformationActivity treats as the
                                                // avatar upload result when the status matches its
                                                // upload type.
                                                activity.onRequestError(str, main.getUrl(), getStatus());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //error
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        // A non-zero meta code shows its message and then passes the code on. A
                        // null meta is ignored silently.
                        activity.showToast(meta.getMsg());
                        activity.onErrorCode(meta.getCode());
                    }
                }
            }
        }
    }

}
