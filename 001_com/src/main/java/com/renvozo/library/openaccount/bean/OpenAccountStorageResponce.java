/*
 * Storage reply body wrapping the main upload target.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountStorageResponce {
    private OpenAccountMain main;
}
