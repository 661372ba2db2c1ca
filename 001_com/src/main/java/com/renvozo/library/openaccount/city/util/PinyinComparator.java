package com.renvozo.library.openaccount.city.util;

import java.util.Comparator;

/**
 * Orders group letters A to Z, with "#" (names not starting with a letter) last.
 */
public class PinyinComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        // Equal strings return 0 first, so two "#" values compare as equal. A null argument
        // throws.
        if (o1.equals(o2)) {
            return 0;
        } else if ("#".equals(o1)) {
            return 1;
        } else if ("#".equals(o2)) {
            return -1;
        }
        return o1.compareTo(o2);
    }
}
