/*
 * Integer codes for how a screen was opened; TypeOpen activities and fragments store and forward
 * them, with -1 meaning unknown.
 */
package com.renvozo.library.util.ui;

public interface OpenType {
	public static final int OPEN_TYPE_CAMERA = 1;
	public static final int OPEN_TYPE_THIRD_PART = 2;
	public static final int OPEN_TYPE_INSIDE = 3;
	public static final int OPEN_TYPE_INVALID = -1;
}
