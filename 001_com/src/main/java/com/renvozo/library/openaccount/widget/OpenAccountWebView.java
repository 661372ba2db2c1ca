package com.renvozo.library.openaccount.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the account screens; the screens set its clients.
 */
public class OpenAccountWebView extends WebView {

    /**
     * No setup here: the settings stay at the WebView defaults until a screen changes them.
     */
    public OpenAccountWebView(Context context) {
        super(context);
    }

    public OpenAccountWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
