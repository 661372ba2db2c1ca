/*
 * Watches a name field and an ID-code field and keeps the code limited to digits and x/X. It
 * enables the submit button only while both fields are non-empty. On click it reports either an
 * error message or an OpenAccountDataBean to the listener inherited from BasePresenter. The same
 * watcher instance is registered on both fields, so onTextChanged must tell the fields apart by
 * comparing text.
 */
package com.renvozo.library.openaccount.form;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.utils.ResourceUtils;

import java.util.regex.Pattern;

public class AuthFormWatcher extends BasePresenter implements TextWatcher {
    private Context context;
    private EditText codeInput;
    private EditText nameInput;
    private Button submitButton;

    public AuthFormWatcher(@NonNull Context context, @NonNull EditText codeInput, @NonNull EditText nameInput, @NonNull Button submitButton) {
        this.context = context;
        this.codeInput = codeInput;
        this.nameInput = nameInput;
        this.submitButton = submitButton;
        // One watcher serves both inputs, so onTextChanged runs for edits in either of them.
        codeInput.addTextChangedListener(this);
        nameInput.addTextChangedListener(this);

        setupSubmitListener();
    }

    private void setupSubmitListener() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The name is checked before the code, so when both are empty only the name hint
                // is reported.
                if (nameInput.getText().length() == 0) {
                    if (listener != null) {
                        listener.onError(context.getResources().getString(ResourceUtils.getStringId(context, "account_auth_name_hint")));
                    }
                    return;
                }

                if (codeInput.getText().length() == 0) {
                    if (listener != null) {
                        listener.onError(context.getResources().getString(ResourceUtils.getStringId(context, "account_auth_code_hint")));
                    }
                    return;
                }

                // Without a listener the click does nothing; the bean carries the name as authName
                // and the code as authId.
                if (listener != null) {
                    OpenAccountDataBean dataBean = new OpenAccountDataBean();
                    dataBean.setAuthName(nameInput.getText().toString());
                    dataBean.setAuthId(codeInput.getText().toString());
                    listener.onSubmit(dataBean);
                }
            }
        });
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An edit counts as a code-field edit when the code's text equals s, and only then is the
        // filtering applied.
        if (codeInput.getText().toString().equals(s.toString())) {
            String origin = codeInput.getText().toString();

            // Keep only digits and the letter x/X
            String newString = Pattern.compile("[^xX0-9]").matcher(origin).replaceAll("").trim();

            // The field is rewritten only when something was removed, because setText fires this
            // watcher again. For example "12a3x" becomes "123x", and the second pass finds nothing
            // to strip, so the loop ends. The cursor is moved to the end because setText resets
            // it.
            if (!origin.equals(newString)) {
                codeInput.setText(newString);
                codeInput.setSelection(newString.length());
            }
        }

        // Recomputed on every edit of either field, after any filtering, so the button always
        // reflects the current texts.
        submitButton.setEnabled(nameInput.getText().length() != 0 && codeInput.getText().length() != 0);
    }

    public void afterTextChanged(Editable s) {

    }

}
