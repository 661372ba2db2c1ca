/*
 * Real-name check reply: the meta status plus the verified name, ID number, birthday and age,
 * exposed by Lombok getters.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountAuthBean {
    private OpenAccountMeta meta;
    private Response response;

    @Getter
    public static class Response {
        private String realname;
        private String id_number;
        private String birthday;
        private int age;
    }
}
