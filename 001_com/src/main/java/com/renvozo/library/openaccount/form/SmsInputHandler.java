/*
 * Hooks the submit button to the SMS code field. On each click, if a form listener is set, it
 * copies the field's current text into a new OpenAccountDataBean and passes it to onSubmit. With
 * no listener the click does nothing.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;

/**
 * 短信验证码输入表单：点击提交按钮时把输入的验证码交给页面
 */
public class SmsInputHandler extends BasePresenter {

    private EditText smsInput;

    public SmsInputHandler(@NonNull OpenAccountBaseActivity activity, @NonNull EditText smsInput, @NonNull Button submitButton) {
        this.smsInput = smsInput;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inherited listener is read when the click happens, so a listener set after
                // construction still receives submits.
                if (listener != null) {
                    OpenAccountDataBean data = new OpenAccountDataBean();
                    data.setSms(SmsInputHandler.this.smsInput.getText().toString());
                    listener.onSubmit(data);
                }
            }
        });
    }
}
