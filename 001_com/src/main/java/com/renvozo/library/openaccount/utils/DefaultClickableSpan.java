/*
 * Adds nothing to ClickableColorSpan: it draws and handles clicks in the same way, under its own
 * type.
 */
package com.renvozo.library.openaccount.utils;

public class DefaultClickableSpan extends ClickableColorSpan {

    public DefaultClickableSpan(int value, OnSpanClickListener listener) {
        super(value, listener);
    }

}
