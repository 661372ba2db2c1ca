package com.renvozo.library.openaccount.utils;

/**
 * Adds nothing to ClickableColorSpan beyond its own type.
 */
public class DefaultClickableSpan extends ClickableColorSpan {

    public DefaultClickableSpan(int color, OnSpanClickListener listener) {
        super(color, listener);
    }

}
