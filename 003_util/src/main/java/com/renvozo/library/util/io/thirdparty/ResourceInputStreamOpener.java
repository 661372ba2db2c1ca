/*
 * Opens a raw resource by its ID through the given context's Resources, looking it up only when
 * open is called.
 */
package com.renvozo.library.util.io.thirdparty;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用来帮助开发者打开资源文件的文件流工具
 */
public class ResourceInputStreamOpener implements IInputStreamOpener {

    private final int mResourceID;

    public ResourceInputStreamOpener(int resourceID) {
        mResourceID = resourceID;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        // An unknown ID throws the unchecked Resources.NotFoundException, not IOException.
        return context.getResources().openRawResource(mResourceID);
    }
}
