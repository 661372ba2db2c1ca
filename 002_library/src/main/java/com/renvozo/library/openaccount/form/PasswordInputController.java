/*
 * Runs a single-password form. The constructor disables submit, and a watcher enables it while the
 * field holds text. The see button flips masking. A submit click hands a bean holding only the
 * password to the listener from BasePresenter.
 */
package com.renvozo.library.openaccount.form;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvozo.library.openaccount.bean.OpenAccountDataBean;

/**
 * New-password form. Submit is enabled only while the password field holds text; the see button
 * shows or hides the password.
 */
public class PasswordInputController extends BasePresenter {

    private EditText passwordInput;
    private Button submitButton;

    public PasswordInputController(@NonNull Activity activity, @NonNull EditText passwordInput,
                                   @NonNull Button submitButton, @NonNull Button seeButton) {
        this.passwordInput = passwordInput;
        this.submitButton = submitButton;
        // Disabled from the start. Only the watcher below enables it, on the first edit.
        this.submitButton.setEnabled(false);

        this.passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                PasswordInputController.this.submitButton.setEnabled(s.length() > 0);
            }
        });

        seeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText input = PasswordInputController.this.passwordInput;
                // The current transformation is the state: a masked field becomes plain, and
                // anything else, no transformation included, becomes masked.
                if (input.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Moves the cursor to the end after the switch.
                input.setSelection(input.getText().length());
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no listener the click is dropped. An empty password never gets here through
                // the button, because a disabled view delivers no clicks.
                if (listener != null) {
                    OpenAccountDataBean dataBean = new OpenAccountDataBean();
                    dataBean.setPassword(PasswordInputController.this.passwordInput.getText().toString());
                    listener.onSubmit(dataBean);
                }
            }
        });
    }
}
