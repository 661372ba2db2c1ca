/*
 * Attaches a length cap and a live "n/max" counter to an EditText: the constructor installs a
 * LengthFilter, and after every edit the label shows the current length followed by the suffix,
 * and the optional CounterListener is told. The label stays unchanged until the first edit.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 文本计数帮助类，它会动态添加到文本输入框上,来更新TextView
 */
public class TextCounter {

    private EditText input;
    private TextView counterLabel;

    /**
     * Fixed "/max" part of the label, built once in the constructor.
     */
    private String suffix;

    private CounterListener listener;


    public TextCounter(@NonNull EditText input, @NonNull TextView label, int maxLength) {

        this.input = input;
        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
        // setFilters replaces any filters already on the field, leaving only this length cap.
        this.input.setFilters(filters);

        this.counterLabel = label;
        // With maxLength 140 the suffix is "/140".
        this.suffix = "/" + maxLength;

        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A 12-character text shows "12/140"; the filter keeps the count from exceeding
                // the maximum.
                counterLabel.setText(s.length() + suffix);

                // The listener runs after the label is updated and receives the same Editable.
                if (listener != null) {
                    listener.onCounterChanged(s);
                }
            }
        });

    }

    /**
     * 返回当前的输入文本长度
     *
     * @return 文本长度
     */
    public int getLength() {
        return this.input.getText().length();
    }

    /**
     * 返回当前的输入文本
     *
     * @return 输入文本
     */
    public String getText() {
        return this.input.getText().toString();
    }

    public interface CounterListener {
        void onCounterChanged(Editable s);
    }

    /**
     * 设置文本变化事件的监听器
     *
     * @param listener 监听器
     */
    public void setListener(CounterListener listener) {
        this.listener = listener;
    }
}
