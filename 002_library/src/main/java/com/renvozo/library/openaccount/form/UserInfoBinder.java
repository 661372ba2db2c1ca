/*
 * Fills a header with a title string and an avatar image loaded through the shared BitmapCache.
 * The title is set on every call, while the image request is made only for a non-empty URL.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.utils.BitmapCache;

public class UserInfoBinder {

    private TextView titleView;
    private ImageView avatarView;

    private OpenAccountBaseActivity activity;

    public UserInfoBinder(@NonNull OpenAccountBaseActivity activity, @NonNull TextView titleView, @NonNull ImageView avatarView) {
        this.activity = activity;
        this.avatarView = avatarView;
        this.titleView = titleView;
    }

    public void bindInfo(String avatarUrl, String sourceDescription) {

        titleView.setText(sourceDescription);

        // With a null or empty URL no request is made, and the avatar view keeps whatever image it
        // already shows.
        if (TextUtils.isEmpty(avatarUrl)) {
            return;
        }

        BitmapCache.getInstance().loadImage(avatarView, avatarUrl);
    }
}
