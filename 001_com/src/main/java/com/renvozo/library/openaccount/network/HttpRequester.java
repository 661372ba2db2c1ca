/*
 * Base for HTTP clients: it holds the timeouts and the attempt count, declares callback-style get
 * and post plus post variants that return an HttpResponse, and builds form-encoded query strings
 * and bodies for subclasses. Callback methods report through HttpCallback, while the returning
 * variants put either the HTTP status or a small error code into HttpResponse.statusCode.
 */
package com.renvozo.library.openaccount.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Http 请求基类
 */
public abstract class HttpRequester {
    /**
     * In milliseconds; UrlConnectionRequester multiplies it by the attempt number on each connect.
     */
    protected int connectTimeout;
    protected int readTimeout;
    /**
     * Total number of connect attempts, not extra retries after the first.
     */
    protected int maxRetries;

    public HttpRequester() {
        // 10 s connect timeout, 10 s read timeout and 3 attempts.
        this(10 * 1000, 10 * 1000, 3);
    }

    public HttpRequester(int connectTimeout, int readTimeout, int maxRetries) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.maxRetries = maxRetries;
    }

    public abstract void get(String url, HashMap<String, String> query, HashMap<String, String> header, HttpCallback callback);

    public abstract void post(String url, HashMap<String, String> body, HashMap<String, String> header, HttpCallback callback);

    /**
     * 发送post请求
     *
     * @param url    请求地址
     * @param body   请求参数
     * @param header 请求头
     */
    public abstract HttpResponse postForResponse(String url, HashMap<String, String> body, HashMap<String, String> header);

    /**
     * 发送post bytes请求
     *
     * @param url    请求地址
     * @param header 请求头
     * @param data   二进制数据
     */
    public abstract HttpResponse postBytes(String url, HashMap<String, String> header, byte[] data);

    /**
     * Returns null for a null or empty map, otherwise "?" followed by key=value pairs joined by
     * "&", with values URL-encoded as UTF-8 and keys left as they are; {"q": "a b"} gives
     * "?q=a+b". Pair order follows HashMap iteration.
     */
    protected String buildQuery(HashMap<String, String> query) {
        if (query == null || query.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        int index = 0;
        try {
            sb.append("?");
            for (String key : query.keySet()) {
                if (index > 0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s", key, URLEncoder.encode(query.get(key), "utf-8")));
                index++;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Uses the same pair format as buildQuery without the "?" and converts it to bytes with the
     * platform default charset; returns null for a null or empty map.
     */
    protected byte[] buildBody(HashMap<String, String> body) {
        if (body == null || body.isEmpty()) return null;
        byte[] data = null;
        try {
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (String key : body.keySet()) {
                if (index > 0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s", key, URLEncoder.encode(body.get(key), "utf-8")));
                index++;
            }
            data = sb.toString().getBytes();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 请求返回
     */
    public interface HttpCallback {
        //准备开始链接
        void onStart();

        //链接成功
        void onConnected();

        void onSuccess(int code, String response, String url);

        //code 为 HTTP 状态码，或 1 未知错误、2 网络错误、3 重试次数用尽、4 超时
        void onError(int code, String error);

        void onFinish();

    }

    /**
     * Http返回数据
     */
    public static class HttpResponse {
        /**
         * Either an HTTP status or, as set by UrlConnectionRequester, 1 for unknown, 2 for
         * network, 3 for attempts used up and 4 for timeout.
         */
        int statusCode;
        /**
         * Stays null when no body was read.
         */
        byte[] body;

        public int getStatusCode() {
            return statusCode;
        }

        public byte[] getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "HttpResponse{" +
                    "code=" + statusCode +
                    ", body=" + Arrays.toString(body) +
                    '}';
        }
    }
}
