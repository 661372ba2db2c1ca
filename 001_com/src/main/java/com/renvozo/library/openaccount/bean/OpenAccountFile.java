/*
 * Reply body with one field, url_sig, which Lombok exposes as getUrl_sig.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountFile {
    private String url_sig;
}
