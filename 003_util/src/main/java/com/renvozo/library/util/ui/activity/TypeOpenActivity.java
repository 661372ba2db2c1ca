/*
 * Carries an integer open type through a chain of screens. The type is read from the launching
 * intent, or from saved state after recreation, and is written into every intent this activity
 * starts. Subclasses whose isAutoCloseActivity returns true listen for a close broadcast.
 * autoCloseActivityExceptOpenType sends that broadcast, and each listening instance whose type
 * differs finishes itself and sets isAutoCloseByType.
 */
package com.renvozo.library.util.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.renvozo.library.util.ui.OpenType;

/**
 * 根据类型打开的 Activity (网页打开，相机打开等)
 * 
 * @see OpenType
 * 
 */
public abstract class TypeOpenActivity extends BaseActivity {
	/**
	 * TypeOpenFragmentActivity and the TypeOpen fragments use the same key string, so all of them
	 * forward the type to each other.
	 */
	private static final String DEFAULT_OPEN_TYPE = "default_open_type";
	private static final String SAVED_OPEN_TYPE = "saved_open_type";

	/**
	 * 打开类型
	 * 
	 * @see OpenType
	 */
	private int mOpenType = OpenType.OPEN_TYPE_INVALID;
	/**
	 * Set only by the receiver just before finish, so subclasses can tell this close apart from a
	 * normal one.
	 */
	private boolean isAutoCloseByType = false;

	private static final String AUTO_CLOSE_ACTION = "auto_close_action";
	private static final String EXTRA_EXCEPT_CLOSE_TYPE = "except_close_type";
	private static final String EXTRA_PACKAGE_NAME = "extra_package_name";

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast with no type extra reads as invalid and is ignored.
			int exceptType = intent.getIntExtra(EXTRA_EXCEPT_CLOSE_TYPE, OpenType.OPEN_TYPE_INVALID);

			// Example: the broadcast carries 1 (camera). A listener with type 3 finishes, one with
			// type 1 stays, and one with -1 also finishes because -1 != 1.
			if (exceptType != OpenType.OPEN_TYPE_INVALID && getOpenType() != exceptType) {
				// Only broadcasts tagged with this app's own package name take effect.
				if (getPackageName().equals(intent.getStringExtra(EXTRA_PACKAGE_NAME))) {
					isAutoCloseByType = true;
					finish();
				}
			}
		}
	};

	/**
	 * 关闭同packageName的不是参数对应的type的其他Activity
	 * 
	 * @param pOpenType
	 */
	public void autoCloseActivityExceptOpenType(int pOpenType) {
		// If the sender is itself listening and its type differs from pOpenType, it receives this
		// broadcast too and finishes.
		Intent intent = new Intent(AUTO_CLOSE_ACTION);
		intent.putExtra(EXTRA_EXCEPT_CLOSE_TYPE, pOpenType);
		intent.putExtra(EXTRA_PACKAGE_NAME, getPackageName());
		sendBroadcast(intent);
	}

	public int getOpenType() {
		return mOpenType;
	}

	public abstract boolean isAutoCloseActivity();

	public boolean isAutoCloseByType() {
		return isAutoCloseByType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// A start with no type extra gets OPEN_TYPE_INVALID.
			mOpenType = getIntent().getIntExtra(DEFAULT_OPEN_TYPE, OpenType.OPEN_TYPE_INVALID);
		} else {
			// onSaveInstanceState stores the value as a boxed Integer under this key, so it is
			// present here.
			mOpenType = savedInstanceState.getInt(SAVED_OPEN_TYPE);
		}

		if (isAutoCloseActivity()) {
			IntentFilter intentFilter = new IntentFilter(AUTO_CLOSE_ACTION);
			registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must give the same answer as in onCreate. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		if (isAutoCloseActivity()) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVED_OPEN_TYPE, mOpenType);
	}

	public void setOpenType(int openType) {
		mOpenType = openType;
	}

	/**
	 * 打开新的Activity，并传递当前的打开类型
	 */
	@Override
	public void startActivity(Intent intent) {
		// Changes the caller's intent; the started activity reads this extra in its own onCreate.
		intent.putExtra(DEFAULT_OPEN_TYPE, mOpenType);
		super.startActivity(intent);
	}

	/**
	 * 打开新的Activity，并传递当前的打开类型
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra(DEFAULT_OPEN_TYPE, mOpenType);
		super.startActivityForResult(intent, requestCode);
	}
}
