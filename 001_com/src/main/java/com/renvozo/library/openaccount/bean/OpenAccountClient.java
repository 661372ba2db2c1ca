/*
 * Client app identity shown to the user: its icon and its name.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountClient {
    private String icon;
    private String name;
}
