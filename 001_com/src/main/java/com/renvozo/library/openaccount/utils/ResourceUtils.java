package com.renvozo.library.openaccount.utils;

import android.content.Context;

/**
 * Finds the SDK's resources by name at run time, for code that does not name R.
 */
public class ResourceUtils {
    /**
     * The styleable class is nested inside R, hence the '$' in its binary name.
     */
    private static final String STYLEABLE_CLASS = "com.renvozo.library.openaccount.R$styleable";

    /**
     * Searches the host app's package, where the SDK's resources end up. Returns 0 when no
     * resource of that name and type exists.
     */
    protected static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    /**
     * The attribute array of a declare-styleable, or null when there is none of that name.
     */
    public static int[] getStyleable(Context context, String name) {
        Object value = getStyleableField(name);
        return value instanceof int[] ? (int[]) value : null;
    }

    /**
     * The index of an attribute within its styleable array (name "Styleable_attr"), or null.
     */
    public static Integer getStyleableIndex(Context context, String name) {
        Object value = getStyleableField(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    private static Object getStyleableField(String name) {
        try {
            // A missing class or field, or any failure in reading it, yields null rather than an
            // exception.
            return Class.forName(STYLEABLE_CLASS).getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
