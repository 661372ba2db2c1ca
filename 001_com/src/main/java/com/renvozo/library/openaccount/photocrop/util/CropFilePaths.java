/*
 * Returns fixed absolute paths, compressed.jpg and crop.jpg, in a photoCrop folder under the app's
 * external files directory, creating the folder if it is missing. Both return an empty string when
 * the context is null or the folder cannot be created. Every call yields the same path, so each
 * crop replaces the previous file.
 */
package com.renvozo.library.openaccount.photocrop.util;

import android.content.Context;

import java.io.File;

public class CropFilePaths {
    public static String getCompressedPath(Context context) {
        if (context == null) {
            return "";
        }
        File baseFilesDir = context.getExternalFilesDir(null);
        File compressDir = new File(baseFilesDir, "photoCrop");
        if (!compressDir.exists() && !compressDir.mkdirs()) {
            return "";
        }
        File compressedFile = new File(compressDir, "compressed.jpg");
        return compressedFile.getAbsolutePath();
    }

    public static String getCropPath(Context context) {
        if (context == null) {
            return "";
        }
        File baseFilesDir = context.getExternalFilesDir(null);
        File compressDir = new File(baseFilesDir, "photoCrop");
        if (!compressDir.exists() && !compressDir.mkdirs()) {
            return "";
        }
        File compressedFile = new File(compressDir, "crop.jpg");
        return compressedFile.getAbsolutePath();
    }
}
