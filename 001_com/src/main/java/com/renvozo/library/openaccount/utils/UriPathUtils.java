package com.renvozo.library.openaccount.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class UriPathUtils {

    public static String getPathFromUri(Context context, Uri fileUri) {
        if (null == fileUri) {
            return null;
        }
        String scheme = fileUri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return null;
        }

        if (fileUri.toString().startsWith("content://com.android.providers")) {
            return getPathFromMediaId(context, fileUri);
        } else if ("file".equals(scheme)) {
            String uriString = fileUri.toString();
            String start = "file://";
            int filePrefixLength = start.length();
            if(uriString.length() > filePrefixLength) {
                return uriString.substring(filePrefixLength);
            }
        } else if (fileUri.toString().startsWith("content://")) {
            return getDataColumnPath(context, fileUri);
        }

        return null;
    }

    /**
     * Looks up the file path of the image, video, audio or download whose id ends the uri
     *
     * @return empty string if the query gives no cursor, null if nothing was found
     */
    private static String getPathFromMediaId(Context context, Uri uri) {

        String picPath = null;
        Cursor cursor = null;

        try {
            String uriString = uri.toString();
            if (uriString.startsWith("content://com.android.providers.downloads")) {
                // The last path segment must be numeric. Otherwise parseLong throws, the catch
                // below handles it, and null is returned. finally still runs with a null cursor.
                return getDataColumnPath(context, ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(uri.getLastPathSegment())));
            }
            // Media documents name their table before the id, e.g. "video%3A42".
            Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // "video" or "audio" can match anywhere in the URI string; anything else is looked up
            // as an image.
            if (uriString.contains("video")) {
                table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (uriString.contains("audio")) {
                table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // For ".../video%3A42" the text after the last "%" is "3A42", and the text after its
            // last "A" is "42". Without a "%", lastIndexOf gives -1 and the whole string is kept.
            String aId = uriString.substring(uriString.lastIndexOf("%") + 1, uriString.length());
            String id = aId.substring(aId.lastIndexOf("A") + 1, aId.length());
            String selection = "_id = ?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = id;
            cursor = context.getContentResolver().query(table, null, selection,
                    selectionArgs, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // If several rows match, the value of the last row is kept.
                while (cursor.moveToNext()) {
                    picPath = cursor.getString(column_index);
                }
            } else {
                picPath = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return picPath;
    }

    public static String getDataColumnPath(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }
        String picPath = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = { column };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                // A provider without the DATA column makes this throw IllegalArgumentException.
                // The cursor is still closed, and the exception reaches the caller.
                int column_index = cursor.getColumnIndexOrThrow(column);
                cursor.moveToFirst();
                // An empty cursor gives null instead of reading a row that does not exist.
                picPath = cursor.getCount() == 0 ? null : cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        } else {
            // With no cursor, the path part of the URI is returned as it stands.
            picPath = uri.getPath();
        }

        return picPath;
    }
}
