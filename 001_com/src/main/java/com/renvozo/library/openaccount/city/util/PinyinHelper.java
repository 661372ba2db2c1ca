/*
 * Lazily created singleton wrapping pinyin4j with one fixed output format. toPinyin walks the text
 * one char at a time, appending the first pinyin reading for each Chinese character and the
 * character itself for anything else.
 */
package com.renvozo.library.openaccount.city.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in lower-case pinyin without tones (the first reading of each);
 * other characters are kept as they are. For example "中国" gives "zhongguo".
 */
public class PinyinHelper {

    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static PinyinHelper instance;

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private PinyinHelper() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // With WITH_V, ü is written as v, so 女 gives "nv".
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized PinyinHelper getInstance() {
        if (instance == null) {
            instance = new PinyinHelper();
        }
        return instance;
    }

    public String toPinyin(String text) {
        // Empty input returns an empty string.
        StringBuilder builder = new StringBuilder();
        // This works on UTF-16 chars, so a character outside the basic plane arrives as two
        // surrogates, and each is appended unchanged.
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (readings != null && readings.length > 0) {
                // A character with several readings always uses the first one, whatever the
                // context.
                builder.append(readings[0]);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
