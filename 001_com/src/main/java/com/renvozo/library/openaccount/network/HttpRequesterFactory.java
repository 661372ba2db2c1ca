package com.renvozo.library.openaccount.network;

import android.text.TextUtils;

public class HttpRequesterFactory {

    /**
     * Empty URLs and any URL not starting with "http:", including "https:" ones, get
     * HttpUrlRequester; plain http URLs get UrlConnectionRequester.
     */
    public static HttpRequester create(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http:")) {
            return new HttpUrlRequester();
        }
        return new UrlConnectionRequester();
    }
}
