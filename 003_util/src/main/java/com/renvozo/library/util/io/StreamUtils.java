/*
 * Gives an InputStream from an asset path with a context, from a file path, or over a slice of a
 * byte array. The caller closes the stream.
 */
package com.renvozo.library.util.io;

import android.content.Context;

import com.renvozo.library.util.io.thirdparty.AssetInputStreamOpener;
import com.renvozo.library.util.io.thirdparty.FileInputStreamOpener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流获取工具
 */
public class StreamUtils {

	public static InputStream getInputStreamFromAsset(Context context, String assetPath) throws IOException {
		return new AssetInputStreamOpener(assetPath).open(context);
	}

	public static InputStream getInputStreamFromFile(String filePath) throws IOException {
		return new FileInputStreamOpener(filePath).open(null);
	}

	/**
	 * Reads length bytes from offset; the array is wrapped, not copied.
	 */
	public static InputStream getInputStreamFromByteArray(byte[] data, int offset, int length) {
		return new ByteArrayInputStream(data, offset, length);
	}
}
