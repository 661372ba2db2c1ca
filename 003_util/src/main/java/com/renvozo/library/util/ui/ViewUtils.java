/*
 * Static helpers for common view tasks: reading touch pointers, inflating layouts, choosing the
 * drawing layer, sizing text in dip, turning off touch splitting across a whole view tree and
 * showing the soft keyboard. Each helper works alone with no shared state, and most return quietly
 * when given a null view.
 */
package com.renvozo.library.util.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtils {
	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}

	/**
	 * 从Layout中加载出View
	 * 
	 * @param pContext
	 * @param pLayoutID
	 * @return
	 */
	public static View inflate(Context pContext, int pLayoutID) {
		// Passing a null parent means the inflated root has no parent, so layout attributes on its
		// root are not resolved against any container; callers must attach it themselves.
		LayoutInflater mLayoutInflater = LayoutInflater.from(pContext);
		View pInflatedView = mLayoutInflater.inflate(pLayoutID, null);
		return pInflatedView;
	}

	/**
	 * 若Android版本支持，则将View设置为软件绘制层
	 * 
	 * @param v
	 */
	@SuppressLint("NewApi")
	public static void setLayerType(View v) {
		// 在可视化界面不支持此操作
		if (!v.isInEditMode() && Build.VERSION.SDK_INT > 10) {
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * 以DIP设置TextView文字大小，保证显示尺寸一致
	 * 
	 * @param v
	 * @param valueOfDip
	 */
	public static void setTextSize(TextView v, float valueOfDip) {
		if (v != null) {
			// COMPLEX_UNIT_DIP scales by screen density only, so the text size ignores the user's
			// font scale setting.
			v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, valueOfDip);
		}
	}

	/**
	 * 设置 MutiTouch 是否支持多点触控
	 * 
	 * @param pViewGroup
	 * @param pIsMutiTouchEnabled
	 */
	@SuppressLint("NewApi")
	public static void setViewGroupMultiTouchEnabled(ViewGroup pViewGroup, boolean pIsMutiTouchEnabled) {
		if (null == pViewGroup) {
			return;
		}
		// Motion event splitting is an API 11 feature; on older versions the tree is left
		// unchanged.
		if (Build.VERSION.SDK_INT >= 11) {
			// With splitting off, later pointers go to the child that took the first pointer
			// instead of to whichever child they land on.
			pViewGroup.setMotionEventSplittingEnabled(pIsMutiTouchEnabled);
			// Recurses into every nested ViewGroup so the setting covers the whole subtree, not
			// just direct children.
			for (int i = 0; i < pViewGroup.getChildCount(); i++) {
				View child = pViewGroup.getChildAt(i);
				if (child instanceof ViewGroup) {
					ViewUtils.setViewGroupMultiTouchEnabled((ViewGroup) child, pIsMutiTouchEnabled);
				}
			}
		}
	}

	/**
	 * 立即显示软键盘
	 * 
	 * @param pEditText
	 */
	public static void showKeyboard(EditText pEditText) {
		if (null == pEditText) {
			return;
		}
		InputMethodManager tInputMethodManager = (InputMethodManager) pEditText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Flag 0 asks for the keyboard with no extra show options.
		tInputMethodManager.showSoftInput(pEditText, 0);
	}
}
