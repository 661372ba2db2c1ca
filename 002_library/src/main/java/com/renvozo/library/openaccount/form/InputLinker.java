/*
 * Ties a password field to an account field: any edit to the account text, clearing included,
 * empties the password. The watcher is attached once, in the constructor.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;

import com.renvozo.library.openaccount.widget.AccountClearEditText;

/**
 * 账号输入框的内容一变，密码输入框就清空，旧密码不会带给另一个账号。
 */
public class InputLinker {

    public InputLinker(@NonNull AccountClearEditText accountInput, @NonNull final AccountClearEditText passwordInput) {
        accountInput.getInputView().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The length check skips setText on an already empty password, so its own text
                // listeners are not fired for nothing.
                if (passwordInput.getInputView().length() > 0) {
                    passwordInput.setText("");
                }
            }
        });
    }
}
