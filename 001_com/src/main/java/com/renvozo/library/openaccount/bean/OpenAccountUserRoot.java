package com.renvozo.library.openaccount.bean;

import lombok.Getter;

/**
 * Envelope of every reply that carries a user response (login, SMS code, reset, complaint, update).
 */
@Getter
public class OpenAccountUserRoot {
    private OpenAccountMeta meta;
    private OpenAccountUserResponse response;
}
