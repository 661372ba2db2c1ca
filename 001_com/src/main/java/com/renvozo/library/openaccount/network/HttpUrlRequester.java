package com.renvozo.library.openaccount.network;

/**
 * Requester for https and scheme-less URLs. HttpsURLConnection is an HttpURLConnection, so the
 * transport of UrlConnectionRequester serves it unchanged, with the platform's certificate checks.
 */
public class HttpUrlRequester extends UrlConnectionRequester {
}
