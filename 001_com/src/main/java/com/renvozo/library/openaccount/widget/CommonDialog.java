/*
 * Base for dialogs whose content is built in code. The constructor removes the title bar.
 * Subclasses combine newColumn, newText and addButton into a white vertical column of centred text
 * rows, with an evenly split button row. All sizes are converted from dp with ScreenUtil.
 */
package com.renvozo.library.openaccount.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.utils.ScreenUtil;

/**
 * Base of the SDK's dialogs: no title bar, content built in code by the subclasses.
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Must run before setContentView, which the subclasses call later, because a window
        // feature cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected LinearLayout newColumn() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        // The 280 dp minimum stops a short dialog from shrinking to the width of its text.
        column.setMinimumWidth(ScreenUtil.dip2px(getContext(), 280));
        return column;
    }

    /**
     * sizeSp goes to the one-argument setTextSize, whose unit is sp.
     */
    protected TextView newText(CharSequence text, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(getContext().getResources().getColor(R.color.account_color_333333));
        view.setGravity(Gravity.CENTER);
        int horizontal = ScreenUtil.dip2px(getContext(), 16);
        int vertical = ScreenUtil.dip2px(getContext(), 12);
        view.setPadding(horizontal, vertical, horizontal, vertical);
        return view;
    }

    /** Adds an equally wide button to a row; a null text adds nothing. */
    protected void addButton(LinearLayout row, CharSequence text, View.OnClickListener listener) {
        if (text == null) {
            return;
        }
        TextView button = newText(text, 16);
        button.setTextColor(getContext().getResources().getColor(R.color.account_color_fd4965));
        button.setOnClickListener(listener);
        // Zero width with weight 1 is what makes the shares equal; a fixed width would take space
        // before the weights are applied.
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
}
