/*
 * A clickable span that paints its text in colorValue, or in the paint's linkColor when colorValue
 * is -206. It draws the text with no underline, shadow or background, and hands each click,
 * together with the span itself, to an optional listener.
 */
package com.renvozo.library.openaccount.utils;

import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableColorSpan extends ClickableSpan {

    private OnSpanClickListener listener;

    private int colorValue;

    public ClickableColorSpan(int value, OnSpanClickListener listener) {
        super();
        colorValue = value;
        this.listener = listener;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        if(colorValue == -206)
            ds.setColor(ds.linkColor);
        else
            ds.setColor(colorValue);
        ds.clearShadowLayer();
        ds.setUnderlineText(false);
        ds.bgColor = 0;
    }

    @Override
    public void onClick(View widget) {
        // With a null listener a click does nothing.
        if (listener != null) {
            listener.onSpanClick(widget, this);
        }
    }

    public interface OnSpanClickListener<T extends  ClickableColorSpan> {
        void onSpanClick(View view, T span);
    }
}
