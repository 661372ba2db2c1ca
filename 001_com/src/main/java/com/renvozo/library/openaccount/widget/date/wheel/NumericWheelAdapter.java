package com.renvozo.library.openaccount.widget.date.wheel;

/**
 * The numbers from min to max, each written with the format (a null format writes plain digits).
 */
public class NumericWheelAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(int min, int max) {
        this(min, max, null);
    }

    public NumericWheelAdapter(int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    public int getItemsCount() {
        // Both ends are included: 1 to 12 gives 12 items. A max below min gives a count of zero or
        // less.
        return max - min + 1;
    }

    /** Null for an index outside the range. */
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = min + index;
        // Example: the format "%02d" turns 7 into "07".
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
