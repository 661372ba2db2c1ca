/*
 * Lets the user set a new password after phone verification, sending it with the phone, country
 * code and SMS code passed in by Intent as a reset-password request. PasswordInputController
 * watches the input and calls back onSubmit or onError. onSubmit posts the request on a background
 * executor, and the request reports back through requestCallback, a UserCallback built around this
 * activity. onUserResponse and onRequestFinished switch to the UI thread. A successful response
 * shows a non-cancelable dialog whose only button opens the login screen and closes this one.
 * Members suffixed with 2 repeat the flow with resources resolved by name through ResourceUtils.
 */
package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.PasswordInputController;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.CommonDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

public class OpenAccountSetPassWordActivity extends OpenAccountBaseActivity implements AuthenticationView {
    /**
     * Intent extras read in initData and sent unchanged in the request; they are null if the
     * launcher left them out.
     */
    private String phone;
    private String country;
    private String smsCode;
	private String sms;
    private CommonDialog successDialog;

    /**
     * Puts the three values under "phone", "country" and "sms". A requestCode of 0 or more
     * launches for a result, while a negative one such as -1 starts the activity without expecting
     * a result.
     */
    public static void start(Activity activity, String phone, String country, String smsCode, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountSetPassWordActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("country", country);
        intent.putExtra("sms", smsCode);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

	public static void start2(
			final Activity activity, String phone, String country, String sms, int requestCode) {
		Intent intent = new Intent(activity, OpenAccountSetPassWordActivity.class);
		intent.putExtra("phone", phone);
		intent.putExtra("country", country);
		intent.putExtra("sms", sms);
		if (requestCode >= 0) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivity(intent);
		}
	}

    @Override
    void initData() {
        phone = getIntent().getStringExtra("phone");
        country = getIntent().getStringExtra("country");
        smsCode = getIntent().getStringExtra("sms");
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_set_password_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_password_back_layout);
        // Created before any submit, because the background request hands this callback to the
        // HTTP requester.
        requestCallback = new UserCallback(this);
        AccountClearEditText passwordInputView = (AccountClearEditText) findViewById(R.id.account_password_password_et);
        Button nextBtn = (Button) findViewById(R.id.account_password_btn);
        Button pwdShowView = (Button) findViewById(R.id.account_password_password_see_btn);
        // Wires the text field, submit button and show-password button into the controller, which
        // calls onSubmit with the entered data or onError with a message.
        formHandler = new PasswordInputController(this, passwordInputView.getInputView(), nextBtn, pwdShowView);
        formHandler.setListener(this);

    }


    @Override
    public void onSubmit(OpenAccountDataBean dataBean) {
        // When isWithinInterval(500L) is true the submit is ignored, and neither a request nor the
        // loading indicator starts.
        if (isWithinInterval(500L)) {
            return;
        }
        submitPassword(dataBean);
    }

    @Override
    public void onError(String oauth) {
        showToast(oauth);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissSuccessDialog();
    }

    @Override
    public void showToast(String text) {
        // Null or empty messages are ignored. Others are posted to the UI thread so this method
        // can be called from the request thread.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message bar appears inside the account_common_message_fl container of this
                // layout.
                MessageBar.show(OpenAccountSetPassWordActivity.this, text, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onErrorCode(int errorCode) {

    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int code) {
        // Runs on the UI thread because it may be reached from the request thread. The response
        // and code are not inspected, so any call here shows the success dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSuccessDialog();
            }
        });
    }

    @Override
    public void onRequestFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hideLoading balances the showLoading in submitPassword.
                hideLoading();
            }
        });
    }

    // 发送提交密码的请求
    private void submitPassword(final OpenAccountDataBean dataBean) {
        // 检查网络
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // With no network the request is skipped entirely and no loading indicator is shown.
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }

        showLoading();

        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; dataBean is captured, and its password is read only
                // when this runnable runs.
                RequestParams entity = new RequestParams();
                new RequestBuilder(entity)
                        .addCommonParams(OpenAccountSetPassWordActivity.this)
                        .setPhone(phone)
                        .setCountryCode(country)
                        .setSmsCode(smsCode)
                        .setPassword(dataBean.getPassword());

                // The endpoint path is appended to the base URL chosen for the current
                // OpenAccountManager environment.
                String server = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/account/reset_password.json";
                RequestParams header = new RequestParams();
                // Auth headers pass an empty access token together with the device's unlogin token
                // from DeviceUtils.
                new RequestBuilder(header).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountSetPassWordActivity.this));
                HttpRequesterFactory.create(server).post(server, entity.toMap(), header.toMap(), requestCallback);
            }
        });
    }


    private void showSuccessDialog() {
        // Built once and cached, so a second success reuses the same dialog. setCancelable(false)
        // leaves the button as the only way out.
        if (successDialog == null) {
            AlertDialog2.Builder alertBuilder = new AlertDialog2.Builder(this);
            successDialog = alertBuilder.setTitle(R.string.account_password_set_success)
                    .setMessage(R.string.account_password_set_message)
                    .setPositiveButton(R.string.account_common_back_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the login screen through startWithCode with arguments 1 and
                            // -1, then finishes this activity.
                            OpenAccountLoginActivity.startWithCode(OpenAccountSetPassWordActivity.this, 1, -1);
                            finish();
                        }
                    }).setCancelable(false).create();
        }
        successDialog.show();
    }

    private void dismissSuccessDialog() {
        // Called from onDestroy so a visible dialog is dismissed before its activity window goes
        // away.
        if (successDialog != null) {
            successDialog.dismiss();
        }
    }

	void initData2() {
		phone = getIntent().getStringExtra("phone");
		country = getIntent().getStringExtra("country");
		// Stores the SMS code in sms, which requestResetPassword sends, rather than in smsCode.
		sms = getIntent().getStringExtra("sms");
	}

	void initLayout2() {
		setContentView(ResourceUtils.getLayoutId(this, "openaccount_set_password_activity"));
	}

	void initViews2() {
		titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_password_back_layout"));
		requestCallback = new UserCallback(this);
		AccountClearEditText edit = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this,
				"account_password_password_et"));
		Button btn = (Button) findViewById(ResourceUtils.getViewId(this, "account_password_btn"));
		Button seeBtn = (Button) findViewById(ResourceUtils.getViewId(this, "account_password_password_see_btn"));
		this.formHandler = new PasswordInputController(this, edit.getInputView(),
				btn, seeBtn);
		formHandler.setListener(this);


	}

	public void onSubmit2(final OpenAccountDataBean dataBean) {
		if (isWithinInterval(500L)) {
			return;
		}
		requestResetPassword(dataBean);
	}

	public void onError2(final String msg) {
		showToast(msg);

	}

	protected void onDestroy2() {
		super.onDestroy();
		dismissDialog();
	}


	public void onRequestFinished2() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
			}
		});
	}

	/**
	 * Same network check, loading indicator and background post as submitPassword, with resources
	 * resolved through ResourceUtils.
	 */
	private void requestResetPassword(final OpenAccountDataBean dataBean) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
			return;
		}
		showLoading();
		ExecutorUtils.execute(new Runnable() {
			@Override
			public void run() {
				RequestParams requestParams = new RequestParams();
				new RequestBuilder(requestParams).addCommonParams(OpenAccountSetPassWordActivity.this)
						.setPhone(phone).setCountryCode(country)
						.setSmsCode(sms)
						.setPassword(dataBean.getPassword());
				String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/account/reset_password.json";
				RequestParams headers = new RequestParams();
				// The header carries the device sid, with an empty access token.
				new RequestBuilder(headers).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountSetPassWordActivity.this));
				HttpRequesterFactory.create(url)
						.post(url, requestParams.toMap(), headers.toMap(), requestCallback);

			}
		});
	}

	private void showSuccessDialog2() {
		// Same cached, non-cancelable dialog as showSuccessDialog, with its strings resolved by
		// name.
		if (successDialog == null) {
			AlertDialog2.Builder builder = new AlertDialog2.Builder(this)
					.setTitle(ResourceUtils.getStringId(this, "account_password_set_success"))
					.setMessage(ResourceUtils.getStringId(this, "account_password_set_message"))
					.setPositiveButton(ResourceUtils.getStringId(this, "account_common_back_login"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									OpenAccountLoginActivity.startWithCode(OpenAccountSetPassWordActivity.this, 1, -1);
									finish();
								}
							}).setCancelable(false);
			successDialog = builder.create();
		}

		successDialog.show();
	}

	private void dismissDialog() {
		if (successDialog != null) {
			successDialog.dismiss();
		}

	}

	public void onErrorCode2(int requestCode) {

	}

	public void onUserResponse2(OpenAccountUserResponse response, int requestCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showSuccessDialog();
			}
		});
	}

	public void showToast2(final String msg) {
		// Null or empty messages are dropped, as in showToast, before anything is posted to the UI
		// thread.
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageBar.show(OpenAccountSetPassWordActivity.this, msg, ResourceUtils.getViewId(
						OpenAccountSetPassWordActivity.this, "account_common_message_fl"));
			}
		});

	}
}
