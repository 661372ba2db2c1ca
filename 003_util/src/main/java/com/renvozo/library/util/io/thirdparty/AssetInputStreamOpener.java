/*
 * Holds an asset-relative path and opens it through the given context's AssetManager on each open
 * call; the caller must close every returned stream.
 */
package com.renvozo.library.util.io.thirdparty;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用来帮助开发者打开本地asset的文件流
 */
public class AssetInputStreamOpener implements IInputStreamOpener {

    private final String mAssetPath;

    public AssetInputStreamOpener(String assetPath) {
        mAssetPath = assetPath;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        return context.getAssets().open(mAssetPath);
    }


}
