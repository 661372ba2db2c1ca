/*
 * Reply body wrapping the client record, read through a Lombok getter.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountClientResponce {
    private OpenAccountClient client;
}
