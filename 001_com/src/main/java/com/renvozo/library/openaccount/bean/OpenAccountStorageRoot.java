/*
 * Parsed envelope of a storage request: the meta status plus the storage response.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountStorageRoot {
    private OpenAccountMeta meta;
    private OpenAccountStorageResponce response;
}
