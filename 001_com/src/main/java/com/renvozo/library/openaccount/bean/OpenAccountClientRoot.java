/*
 * Parsed envelope of a client lookup: the meta status plus the client response.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountClientRoot {
    private OpenAccountMeta meta;
    private OpenAccountClientResponce response;
}
