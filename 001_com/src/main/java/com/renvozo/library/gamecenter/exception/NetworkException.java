/*
 * Unchecked exception describing a failed request; RequestParams.Listener receives it through
 * onError.
 */
package com.renvozo.library.gamecenter.exception;

/**
 * 网络请求失败
 */
public class NetworkException extends RuntimeException {

    public NetworkException(String message) {
        super(message);
    }
}
