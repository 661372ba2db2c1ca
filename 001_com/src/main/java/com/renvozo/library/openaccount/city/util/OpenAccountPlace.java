/*
 * Serializable three-level place tree: a Country lists its provinces and a Province lists its
 * cities. OpenAccountPlace holds one chosen node of each level in public mutable fields.
 */
package com.renvozo.library.openaccount.city.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A picked place; province and city are null when the level above has none.
 */
public class OpenAccountPlace implements Serializable {

    public Country country;
    public Province province;
    public City city;

    public OpenAccountPlace(Country country, Province province, City city) {
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public static class Country implements Serializable {
        public int id;
        public String name;
        /**
         * Starts as an empty list, so code that builds a country by hand can add provinces at
         * once.
         */
        public ArrayList<Province> provinceArrayList = new ArrayList<>();
    }

    public static class Province implements Serializable {
        public int id;
        public String name;
        /**
         * Same empty-list start as the country's province list.
         */
        public ArrayList<City> cityArrayList = new ArrayList<>();
    }

    public static class City implements Serializable {
        public int id;
        public String name;
    }
}
