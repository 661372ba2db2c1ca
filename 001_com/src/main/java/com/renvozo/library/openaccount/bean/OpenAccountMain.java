/*
 * Upload target description: token, key, upload host and URL, all strings.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountMain {
    private String token;
    private String key;
    private String upload_host;
    private String url;
}
