package com.renvozo.library.openaccount.bean;

import java.util.HashMap;

/**
 * The name-value pairs of one request: its body or query, or its headers.
 */
public class RequestParams {
    private final HashMap<String, String> params = new HashMap<>();

    public void put(String key, String value) {
        // Putting the same key again replaces its value.
        params.put(key, value);
    }

    public HashMap<String, String> toMap() {
        // The live map is returned, not a copy, so later puts show up in it.
        return params;
    }
}
