/*
 * The constructor reads android:text and android:hint from the layout. It adds three vertically
 * centred labels to the RelativeLayout: a back arrow pinned left, the title centred, and the right
 * label pinned right. Callers attach click handlers to the back and right labels. The setters
 * change the texts after inflation.
 */
package com.renvozo.library.openaccount.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;

/**
 * Title bar: back button on the left, title in the middle (android:text) and an optional right
 * label (android:hint), which carries the id account_bottom_bar_right_label.
 */
public class OpenAccountTitleLayout extends RelativeLayout {
    /**
     * Read by position: index 0 is the title text and index 1 is the right label's text.
     */
    private static final int[] ATTRS = {android.R.attr.text, android.R.attr.hint};

    private final TextView backView;
    private final TextView titleView;
    private final TextView rightLabel;

    public OpenAccountTitleLayout(Context context) {
        this(context, null);
    }

    public OpenAccountTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray values = context.obtainStyledAttributes(attrs, ATTRS);
        // Labels are added in this order, so where they overlap the right label is drawn above the
        // title, and the title above the back arrow.
        backView = addLabel("<", RelativeLayout.ALIGN_PARENT_LEFT);
        titleView = addLabel(values.getText(0), RelativeLayout.CENTER_IN_PARENT);
        rightLabel = addLabel(values.getText(1), RelativeLayout.ALIGN_PARENT_RIGHT);
        values.recycle();
        // The id is looked up by name in the app's own package, so it is found only if that
        // package defines it; 0 means not found, and the label then keeps no id.
        int rightId = getResources().getIdentifier("account_bottom_bar_right_label", "id", context.getPackageName());
        if (rightId != 0) {
            rightLabel.setId(rightId);
        }
        // 48 dp, truncated to whole pixels; e.g. 144 px at density 3.
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
    }

    private TextView addLabel(CharSequence text, int rule) {
        TextView label = new TextView(getContext());
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, 0, padding, 0);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getResources().getColor(R.color.account_color_333333));
        // Only the centred title uses 18 sp; the back and right labels use 15 sp.
        label.setTextSize(rule == RelativeLayout.CENTER_IN_PARENT ? 18 : 15);
        label.setText(text);
        // Only the right label can start hidden; an empty title still takes its place.
        label.setVisibility(TextUtils.isEmpty(text) && rule == RelativeLayout.ALIGN_PARENT_RIGHT ? GONE : VISIBLE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(rule);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(label, params);
        return label;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setRightLabelText(String text) {
        rightLabel.setText(text);
        // Follows the constructor's rule, so clearing the text also hides the label and removes
        // its click target.
        rightLabel.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setOnRightClickListener(View.OnClickListener listener) {
        rightLabel.setOnClickListener(listener);
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }
}
