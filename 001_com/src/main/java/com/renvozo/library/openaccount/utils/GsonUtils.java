/*
 * Wraps one shared Gson instance for turning objects into JSON and parsing JSON into a single
 * class or into an ArrayList of that class.
 */
package com.renvozo.library.openaccount.utils;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;
import java.util.ArrayList;

public final class GsonUtils {

    private static Gson gson = new Gson();

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> ArrayList<T> fromJsonList(String data, Class<T> classOfT) {
        // Builds the type ArrayList<classOfT> at runtime, because a Class alone carries no element
        // type. With String.class, ["a","b"] parses to a list of two strings.
        Type listType = $Gson$Types.newParameterizedTypeWithOwner(null, ArrayList.class, classOfT);
        return gson.fromJson(data, listType);
    }
}
