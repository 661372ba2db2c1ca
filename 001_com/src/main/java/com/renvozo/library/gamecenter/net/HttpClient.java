package com.renvozo.library.gamecenter.net;

import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;

import java.io.IOException;

/**
 * 游戏联运SDK的 http 请求，经由账号SDK的请求类发送
 */
public class HttpClient {

    /**
     * 以表单 POST 参数；连接失败、超时时抛出 IOException
     */
    public HttpRequester.HttpResponse post(String url, RequestParams params) throws IOException {
        // The live parameter map is passed as the body, and the request has no extra headers.
        HttpRequester.HttpResponse response = HttpRequesterFactory.create(url).postForResponse(url, params.toMap(), null);
        // HttpRequester reports a failure without a reply as status 1 to 4.
        if (response.getStatusCode() < 100) {
            throw new IOException("request failed, status " + response.getStatusCode());
        }
        return response;
    }
}
