/*
 * Body of an apply reply, holding the appeal token behind a Lombok getter.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountApplyResponse {
    private String appeal_token;
}
