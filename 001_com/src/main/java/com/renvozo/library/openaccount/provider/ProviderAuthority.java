/*
 * Builds a string of the app's package name followed by ".openaccount", for example
 * "com.example.app.openaccount", and returns "" when the context is null.
 */
package com.renvozo.library.openaccount.provider;

import android.content.Context;

public class ProviderAuthority {
    public static String getAuthority(Context context) {
        if (context == null) {
            return "";
        }
        StringBuilder authorityBuilder = new StringBuilder(context.getPackageName());
        authorityBuilder.append('.').append("openaccount");
        return authorityBuilder.toString();
    }
}
