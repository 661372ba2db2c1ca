/*
 * The constructor builds a prompt, an input beside a 100×40 dp image, a refresh label, and cancel
 * and confirm buttons. It then hands the image, label and input to a CaptchaController. Confirm
 * reads the code through that controller and reports either the code or an empty input to the
 * OnCodeListener. Controller errors go on as onCodeError, and cancel only dismisses.
 */
package com.renvozo.library.openaccount.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.form.BasePresenter;
import com.renvozo.library.openaccount.form.CaptchaController;
import com.renvozo.library.openaccount.utils.ScreenUtil;

/**
 * Asks for the image captcha: loads a new image on every show and on refreshCode, and hands the
 * typed code to the listener.
 */
public class VerifyCodeDialog extends CommonDialog {

    public interface OnCodeListener {
        void onCodeSubmitted(String code);

        void onEmptyInput();

        void onCodeError(String message);
    }

    /**
     * Receives the image, the refresh label and the input; submit reads the code through it rather
     * than from the EditText.
     */
    private final CaptchaController captcha;
    private OnCodeListener listener;

    public VerifyCodeDialog(Activity activity) {
        super(activity, 0);
        LinearLayout column = newColumn();
        column.addView(newText(activity.getString(R.string.account_sms_hit), 18));
        LinearLayout row = new LinearLayout(activity);
        EditText input = new EditText(activity);
        input.setHint("验证码");
        row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView image = new ImageView(activity);
        row.addView(image, new LinearLayout.LayoutParams(ScreenUtil.dip2px(activity, 100),
                ScreenUtil.dip2px(activity, 40)));
        column.addView(row);
        TextView refreshLabel = newText("看不清？换一张", 13);
        column.addView(refreshLabel);
        LinearLayout buttons = new LinearLayout(activity);
        addButton(buttons, activity.getString(R.string.account_common_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addButton(buttons, activity.getString(R.string.account_common_sure), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        column.addView(buttons);
        setContentView(column);
        captcha = new CaptchaController(activity, image, refreshLabel, input);
        // Only errors are forwarded here; onSubmit stays empty because confirm goes through submit
        // instead.
        captcha.setListener(new BasePresenter.FormListener() {
            @Override
            public void onSubmit(OpenAccountDataBean data) {
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onCodeError(message);
                }
            }
        });
    }

    public void setOnCodeListener(OnCodeListener listener) {
        this.listener = listener;
    }

    private void submit() {
        // Without a listener, confirm does nothing and the dialog stays open.
        if (listener == null) {
            return;
        }
        String code = captcha.getCode();
        // isEmpty covers both null and the empty string. Neither branch dismisses, so the listener
        // decides whether to close the dialog or refresh the code.
        if (TextUtils.isEmpty(code)) {
            listener.onEmptyInput();
        } else {
            listener.onCodeSubmitted(code);
        }
    }

    /** Loads a new captcha and clears the input, e.g. after the server rejected the code. */
    public void refreshCode() {
        captcha.loadCaptcha();
    }

    @Override
    public void show() {
        super.show();
        captcha.loadCaptcha();
    }
}
