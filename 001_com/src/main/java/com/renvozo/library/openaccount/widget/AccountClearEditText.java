/*
 * A borderless EditText fills a FrameLayout, and a clear button sits over its right edge. The
 * field's right padding is widened to the button's width so typed text stops short of the button.
 * The constructor copies five platform text attributes from the layout onto the inner field. Every
 * focus change and every text change recomputes the button's visibility in updateClearButton.
 * Focus changes also go on to the optional FocusListener.
 */
package com.renvozo.library.openaccount.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An input with a clear button shown while it has focus and text. The layout's android:hint,
 * inputType, textSize, textColor and textColorHint go to the inner input.
 */
public class AccountClearEditText extends FrameLayout {
    /**
     * The constructor reads these by position, so the order fixes the indexes: textSize 0,
     * textColor 1, textColorHint 2, hint 3, inputType 4.
     */
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor,
            android.R.attr.textColorHint, android.R.attr.hint, android.R.attr.inputType};

    public interface FocusListener {
        void onFocusChanged(boolean hasFocus);
    }

    private final EditText input;
    private final TextView clearButton;
    private FocusListener listener;

    public AccountClearEditText(Context context) {
        this(context, null);
    }

    public AccountClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        // With no background the inner field draws no underline or box of its own inside the
        // frame.
        input.setBackgroundDrawable(null);
        TypedArray values = context.obtainStyledAttributes(attrs, ATTRS);
        if (values.hasValue(0)) {
            // getDimension already returns pixels scaled from the layout's unit, hence
            // COMPLEX_UNIT_PX; passing the sp unit here would scale the size a second time.
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, values.getDimension(0, 0));
        }
        if (values.hasValue(1)) {
            input.setTextColor(values.getColorStateList(1));
        }
        if (values.hasValue(2)) {
            input.setHintTextColor(values.getColorStateList(2));
        }
        // No hasValue check is needed: a missing hint reads as null, which leaves the field
        // without a hint.
        input.setHint(values.getText(3));
        // Without an inputType attribute the field falls back to plain text.
        input.setInputType(values.getInt(4, InputType.TYPE_CLASS_TEXT));
        values.recycle();
        // The button is 40 dp wide, truncated to whole pixels; e.g. 80 px at density 2. The same
        // value is the field's right padding and the button's width.
        int buttonWidth = (int) (40 * getResources().getDisplayMetrics().density);
        input.setPadding(input.getPaddingLeft(), input.getPaddingTop(), buttonWidth, input.getPaddingBottom());
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        clearButton = new TextView(context);
        clearButton.setText("×");
        clearButton.setTextSize(20);
        clearButton.setGravity(Gravity.CENTER);
        // The button starts hidden, because the field has neither focus nor text yet.
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides the button again.
                input.setText("");
            }
        });
        addView(clearButton, new LayoutParams(buttonWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Visibility depends on focus as well as text, so it is recomputed when focus
                // moves and not only when the text changes.
                updateClearButton();
                if (listener != null) {
                    listener.onFocusChanged(hasFocus);
                }
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This covers typing, setText and the clear button alike.
                updateClearButton();
            }
        });
    }

    private void updateClearButton() {
        // The button shows only with focus and at least one character; e.g. text set while the
        // field is unfocused shows no button until the field gains focus.
        clearButton.setVisibility(input.hasFocus() && input.length() > 0 ? VISIBLE : GONE);
    }

    public EditText getInputView() {
        return input;
    }

    public void setText(CharSequence text) {
        input.setText(text);
    }

    public void setListener(FocusListener listener) {
        this.listener = listener;
    }
}
