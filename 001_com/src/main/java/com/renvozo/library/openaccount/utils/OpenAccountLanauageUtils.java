/*
 * Picks a language tag. If a language value is held in the class, it uses that; otherwise it uses
 * the device's default Locale. Chinese is split into the simplified and traditional tags by
 * country, and any other language comes back as its bare code, so "en" stays "en".
 */
package com.renvozo.library.openaccount.utils;

import android.text.TextUtils;

import java.util.Locale;

public class OpenAccountLanauageUtils {
    private static AccountLanuage currentLanguage;
    public static String CHINESE_SIMPLIFIED = "zh-Hans";
    public static String CHINESE_TRADITIONAL = "zh-Hant";

    /**
     * Each entry pairs a language code with a country code. Only the Chinese entries carry a
     * country, and getLanguage uses it to choose the script tag.
     */
    public enum AccountLanuage {
        ENG("en", ""),
        ZHCN("zh", "CN"),
        ZHHK("zh", "HK"),
        ZHTW("zh", "TW"),
        JA("ja", ""),
        KO("ko", ""),
        ID("id", ""),
        TH("th", "");

        public String lanCode;
        public String countryCode;

        AccountLanuage(String lanCode, String countryCode) {
            this.lanCode = lanCode;
            this.countryCode = countryCode;
        }
    }

    public static String getLanguage() {
        String result = "";
        // A held language takes priority over the device locale. In this branch only "CN" counts
        // as simplified, so ZHCN gives "zh-Hans" while ZHHK and ZHTW give "zh-Hant".
        if (currentLanguage != null) {
            String language = currentLanguage.lanCode;
            if (!TextUtils.isEmpty(language)) {
                if ("zh".equals(language)) {
                    String country = currentLanguage.countryCode;
                    if (!TextUtils.isEmpty(country)) {
                        if (country.equalsIgnoreCase("CN")) {
                            result = CHINESE_SIMPLIFIED;
                        } else {
                            result = CHINESE_TRADITIONAL;
                        }
                    } else {
                        result = CHINESE_SIMPLIFIED;
                    }
                } else {
                    result = language;
                }
            }
        } else {
            // Falls back to the device default Locale. For example, zh_TW gives "zh-Hant", zh with
            // no country gives "zh-Hans" and ja_JP gives "ja". An empty language leaves the result
            // as "".
            String language = Locale.getDefault().getLanguage();
            if (!TextUtils.isEmpty(language)) {
                if ("zh".equals(language)) {
                    String country = Locale.getDefault().getCountry();
                    if (!TextUtils.isEmpty(country)) {
                        // Unlike the branch for a held language, this one also accepts the
                        // three-letter "CHN" as simplified.
                        if (country.equalsIgnoreCase("CN") || country.equalsIgnoreCase("CHN")) {
                            result = CHINESE_SIMPLIFIED;
                        } else {
                            result = CHINESE_TRADITIONAL;
                        }
                    } else {
                        result = CHINESE_SIMPLIFIED;
                    }
                } else {
                    result = language;
                }
            }
        }
        return result;
    }
}
