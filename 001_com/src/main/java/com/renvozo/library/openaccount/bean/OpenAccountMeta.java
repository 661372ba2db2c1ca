/*
 * Status block shared by the reply envelopes; UserCallback treats code 0 as success.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountMeta {
    private int code;
    private String msg;
}
