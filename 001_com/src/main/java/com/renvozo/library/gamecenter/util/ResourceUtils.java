package com.renvozo.library.gamecenter.util;

import android.content.Context;

/**
 * The game SDK's resource lookup by name; the lookups it shares with the account SDK come from
 * there.
 */
public class ResourceUtils extends com.renvozo.library.openaccount.utils.ResourceUtils {

    /**
     * The dimen's id is looked up by name through the account SDK's getIdentifier.
     */
    public static int getDimenId(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }
}
