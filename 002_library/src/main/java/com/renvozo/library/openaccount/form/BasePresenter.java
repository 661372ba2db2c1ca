package com.renvozo.library.openaccount.form;

import com.renvozo.library.openaccount.bean.OpenAccountDataBean;

/**
 * Base of the form classes: holds the screen that gets the filled form or an error message.
 */
public abstract class BasePresenter {

    public interface FormListener {
        void onSubmit(OpenAccountDataBean data);

        void onError(String message);
    }

    /**
     * Null until setListener is called; the forms then do nothing on submit.
     */
    protected FormListener listener;

    public void setListener(FormListener listener) {
        this.listener = listener;
    }
}
