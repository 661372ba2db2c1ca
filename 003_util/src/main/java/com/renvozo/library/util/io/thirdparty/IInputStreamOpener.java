package com.renvozo.library.util.io.thirdparty;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流打开器
 */
public interface IInputStreamOpener {

	/**
	 * 打开一个输入流。
	 */
	public InputStream open(Context context) throws IOException;
	
}
