package com.renvozo.library.util.ui.activity;

import android.app.Activity;

/**
 * 非 Fragment 界面的基类
 */
public abstract class BaseActivity extends Activity {
}
