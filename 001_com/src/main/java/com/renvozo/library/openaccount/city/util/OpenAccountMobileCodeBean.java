package com.renvozo.library.openaccount.city.util;

import java.io.Serializable;

/**
 * One calling code: the region name, its code without "+", and the letter of its group.
 */
public class OpenAccountMobileCodeBean implements Serializable {

    private String name;
    private String code;
    /**
     * This is compared with PinyinComparator, so "#" sorts after A to Z.
     */
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
