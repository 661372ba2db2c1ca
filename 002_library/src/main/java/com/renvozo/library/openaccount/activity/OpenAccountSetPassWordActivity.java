package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;

import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.PasswordInputController;
import com.renvozo.library.openaccount.net.HttpClient;
import com.renvozo.library.openaccount.net.ServerUrls;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialogBuilder;
import com.renvozo.library.openaccount.widget.CustomDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

public class OpenAccountSetPassWordActivity extends OpenAccountBaseActivity implements
		AccountView {
	private CustomDialog successDialog;
	private String phone;
	private String sms;
	private String country;

	/**
	 * A negative requestCode starts the activity without expecting a result.
	 */
	public static void start(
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
	void readIntentExtras() {
		phone = getIntent().getStringExtra("phone");
		country = getIntent().getStringExtra("country");
		sms = getIntent().getStringExtra("sms");
	}

	@Override
	void bindLayout() {
		setContentView(ResourceUtils.getLayoutId(this, "openaccount_set_password_activity"));
	}

	@Override
	void bindViews() {
		titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_password_back_layout"));
		callback = new ActivityCallback(this);
		AccountClearEditText edit = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this,
				"account_password_password_et"));
		Button btn = (Button) findViewById(ResourceUtils.getViewId(this, "account_password_btn"));
		Button seeBtn = (Button) findViewById(ResourceUtils.getViewId(this, "account_password_password_see_btn"));
		this.passwordController = new PasswordInputController(this, edit.getInputView(),
				btn, seeBtn);
		passwordController.setView(this);


	}

	@Override
	public void onSubmit(final OpenAccountDataBean dataBean) {
		// Taps within 500 ms of the last one are dropped so the request is not sent twice.
		if (isClickedWithin(500L)) {
			return;
		}
		requestResetPassword(dataBean);
	}

	@Override
	public void showMessage(final String msg) {
		showMessageBar(msg);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissDialog();
	}


	@Override
	public void onRefreshRequested() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
			}
		});
	}

	private void requestResetPassword(final OpenAccountDataBean dataBean) {
		// With no network, only a message is shown and no request is made.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showMessageBar(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
			return;
		}
		showLoading();
		// The network call runs off the UI thread; the callback responses switch back with
		// runOnUiThread.
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				RequestParams requestParams = new RequestParams();
				new RequestBuilder(requestParams).addCommonParams(OpenAccountSetPassWordActivity.this)
						.setPhone(phone).setCountry(country)
						.setSmsCode(sms)
						.setPassword(dataBean.getPassword());
				// The endpoint is picked by the current environment's base URL.
				String url = ServerUrls.getBaseUrl(AppInfo.getEnvironment()) + "internal/account/reset_password.json";
				RequestParams headers = new RequestParams();
				// The bearer value is the stored access token.
				new RequestBuilder(headers).setAuthorization("", AccountPrefs.getAccessToken(OpenAccountSetPassWordActivity.this));
				HttpClient.create(url)
						.post(url, requestParams.toMap(), headers.toMap(), callback);

			}
		});
	}

	private void showSuccessDialog() {
		// The dialog is built once and reused on repeated successes.
		if (successDialog == null) {
			AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this)
					.setTitle(ResourceUtils.getStringId(this, "account_password_set_success"))
					.setMessage(ResourceUtils.getStringId(this, "account_password_set_message"))
					.setPositiveButton(ResourceUtils.getStringId(this, "account_common_back_login"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// It cannot be dismissed except by this button, which opens
									// login and closes this screen.
									OpenAccountLoginActivity.startLoginWithCodeForResult(OpenAccountSetPassWordActivity.this, 1, -1);
									finish();
								}
							}).setCancelable(false);
			successDialog = builder.create();
		}

		successDialog.show();
	}

	/**
	 * Dismissed in onDestroy so the dialog window does not outlive the activity.
	 */
	private void dismissDialog() {
		if (successDialog != null) {
			successDialog.dismiss();
		}

	}

	@Override
	public void handleErrorCode(int requestCode) {

	}

	@Override
	public void onLoginResponse(OpenAccountUserResponse response, int requestCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showSuccessDialog();
			}
		});
	}

	@Override
	public void showMessageBar(final String msg) {
		// Empty messages are dropped silently.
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
