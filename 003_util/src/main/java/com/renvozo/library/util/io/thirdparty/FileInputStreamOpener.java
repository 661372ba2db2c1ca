/*
 * Wraps a disk file path as an IInputStreamOpener, ignoring the context argument.
 */
package com.renvozo.library.util.io.thirdparty;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 直接包装磁盘文件为流
 */
public class FileInputStreamOpener implements IInputStreamOpener {

    private String filePath;

    public FileInputStreamOpener(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        // A missing or unreadable file throws FileNotFoundException, a subtype of IOException.
        return new FileInputStream(filePath);
    }
}
