/*
 * Static helper that closes any number of resources in a single call.
 */
package com.renvozo.library.openaccount.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes each non-null stream and ignores the exceptions of closing.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // A failed close does not end the loop; the remaining resources are still
                    // closed.
                    e.printStackTrace();
                }
            }
        }
    }
}
