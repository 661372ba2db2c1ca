/*
 * Parsed envelope of an apply request: the meta status plus the appeal response.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountApplyRoot {
    private OpenAccountMeta meta;
    private OpenAccountApplyResponse response;
}
