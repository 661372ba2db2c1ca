/*
 * An account switcher built entirely in code. setAccounts copies the given list, and refresh
 * rebuilds every row from it; setEditMode and removeAccount also call refresh. An account row
 * shows the name and phone, or only the phone when the name is empty. Outside edit mode a tap on
 * the row calls switchAccount; in edit mode only the added delete label responds. Every click goes
 * to the AccountRemoveListener, which must be set before the user taps.
 */
package com.renvozo.library.openaccount.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountHistoryBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The remembered accounts, one row each, then "add account" and "log out" rows. A tap on an
 * account switches to it; in edit mode each account row offers removal instead.
 */
public class OpenAccountListView extends LinearLayout {

    /**
     * The host's callbacks; this view only computes the last-account flag and reports taps.
     */
    public interface AccountRemoveListener {
        void showToast2(String message);

        /** deleteAccount is true when the account is the last one, so another must be logged in. */
        void onAccountRemoveRequest(OpenAccountHistoryBean account, boolean deleteAccount);

        void launchLoginForResult();

        void showLogoutDialog();

        void switchAccount(OpenAccountHistoryBean account);
    }

    /**
     * The view keeps its own copy of the list, so later changes to the caller's list do not appear
     * until setAccounts is called again.
     */
    private final List<OpenAccountHistoryBean> accounts = new ArrayList<>();
    private AccountRemoveListener listener;
    private boolean editMode;

    public OpenAccountListView(Context context) {
        this(context, null);
    }

    public OpenAccountListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnAccountRemoveCallBack(AccountRemoveListener listener) {
        this.listener = listener;
    }

    public void setAccounts(List<OpenAccountHistoryBean> accounts) {
        this.accounts.clear();
        // accounts must not be null; an empty list leaves only the add-account and log-out rows.
        this.accounts.addAll(accounts);
        refresh();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        refresh();
    }

    public void removeAccount(OpenAccountHistoryBean account) {
        // Removes the first entry that is equal by equals; a bean not in the list leaves the list
        // as it is, but the rows are still rebuilt.
        accounts.remove(account);
        refresh();
    }

    private void refresh() {
        // A full rebuild keeps the rows in step with both accounts and editMode, and the list is
        // short.
        removeAllViews();
        for (final OpenAccountHistoryBean account : accounts) {
            String name = account.getName();
            LinearLayout row = new LinearLayout(getContext());
            // e.g. name X with phone 123 shows as X, two spaces, 123; a null or empty name shows
            // just 123.
            row.addView(newRow(TextUtils.isEmpty(name) ? account.getPhone() : name + "  " + account.getPhone(), null),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (editMode) {
                row.addView(newRow("删除", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The size is checked at tap time, so the flag is true exactly when the
                        // tapped account is the only one left.
                        listener.onAccountRemoveRequest(account, accounts.size() == 1);
                    }
                }));
            } else {
                // Only outside edit mode is the whole row tappable, so in edit mode a tap on the
                // name does nothing.
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.switchAccount(account);
                    }
                });
            }
            addView(row);
        }
        // The add-account and log-out rows always follow the accounts, in edit mode too.
        addView(newRow("添加账号", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.launchLoginForResult();
            }
        }));
        addView(newRow("退出登录", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showLogoutDialog();
            }
        }));
    }

    private TextView newRow(CharSequence text, OnClickListener click) {
        TextView row = new TextView(getContext());
        // 14 dp of padding, truncated to whole pixels; e.g. 42 px at density 3.
        int padding = (int) (14 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(16);
        row.setTextColor(getResources().getColor(R.color.account_color_333333));
        row.setText(text);
        if (click != null) {
            row.setOnClickListener(click);
        }
        return row;
    }
}
