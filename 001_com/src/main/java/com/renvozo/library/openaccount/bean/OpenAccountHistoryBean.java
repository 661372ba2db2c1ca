package com.renvozo.library.openaccount.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored account as the switch screen lists it; built from preferences, not JSON.
 */
@Getter
@Setter
public class OpenAccountHistoryBean {
    private String uid;
    private String token;
    private String name;
    private String avatar;
    private String phone;
}
