/*
 * Each call reads the whole asset as UTF-8 text and hands it to GsonUtils. Nothing is cached, so
 * every call rereads and reparses the file.
 */
package com.renvozo.library.openaccount.city.util;

import android.content.Context;

import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.library.openaccount.utils.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the country → province → city tree from the asset openaccount_places.json.
 */
public class PlaceLoader {

    public static List<OpenAccountPlace.Country> getCountries(Context context) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("openaccount_places.json"), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, so lines are joined with nothing between them; JSON
            // allows this because whitespace between tokens is optional.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return GsonUtils.fromJsonList(builder.toString(), OpenAccountPlace.Country.class);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset returns an empty list on this path rather than null.
            return new ArrayList<>();
        } finally {
            // Runs on both success and failure; reader is still null here if opening the asset
            // threw.
            IoUtils.closeQuietly(reader);
        }
    }
}
