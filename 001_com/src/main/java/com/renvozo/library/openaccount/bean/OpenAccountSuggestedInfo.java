/*
 * Profile values the server proposes, with Lombok getters and setters. Location comes both as int
 * ids for country, province and city and as their names.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OpenAccountSuggestedInfo {
    private String screen_name;
    private String avatar;
    private String gender;
    private String birthday;
    private String description;
    private String location;
    private int country;
    private int province;
    private int city;
    private String country_name;
    private String province_name;
    private String city_name;
}
