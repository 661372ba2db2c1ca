/*
 * Plain mutable holder with Lombok getters and setters for each form field. Every value is a
 * string, including sex, birthday and the location parts, and each stays null until a form sets
 * it.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * What the forms collect and hand to the screens' requests.
 */
@Getter
@Setter
public class OpenAccountDataBean {
    private String phone;
    private String countryCode;
    private String password;
    private String code;
    private String sms;
    private String complaint;
    private String authName;
    private String authId;
    private String userName;
    private String userSex;
    private String userBirthday;
    private String userdescription;
    private String country;
    private String province;
    private String city;
}
