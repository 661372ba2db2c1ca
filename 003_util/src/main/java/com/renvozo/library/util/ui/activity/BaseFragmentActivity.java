package com.renvozo.library.util.ui.activity;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renvozo.library.util.ui.ViewUtils;

/**
 * Base activity that turns off touch splitting for its whole content tree on the first onStart. It
 * offers a guard against repeated clicks through IgnoreClickLock and clears that guard in onPause.
 * It also shows toasts from any thread.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Keeps the content-tree walk to one run per instance, since onStart runs each time the
	 * activity becomes visible.
	 */
	protected boolean firstStart = false;

	IgnoreClickLock ignoreClickLock = new IgnoreClickLock();

	protected boolean beginIgnoreNextClick() {
		return ignoreClickLock.beginIgnoreNextClick();
	}

	protected void endIgnoreNextClick() {
		this.ignoreClickLock.endIgnoreNextClick();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears a guard that was begun but never ended, so clicks work again after the user
		// returns.
		ignoreClickLock.resetIgnoreClick();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (!firstStart) {
			firstStart = true;

			View pContentLayout = findViewById(android.R.id.content);
			ViewUtils.setViewGroupMultiTouchEnabled((ViewGroup) pContentLayout, false);

		}

	}

	public void toastOnUIThread(final CharSequence pText) {
		// Defaults to Toast.LENGTH_LONG.
		this.toastOnUIThread(pText, Toast.LENGTH_LONG);
	}

	public void toastOnUIThread(final CharSequence pText, final int pDuration) {
		// On the main thread the toast shows at once; from any other thread it is posted through
		// runOnUiThread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			Toast.makeText(this, pText, pDuration).show();
		} else {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(BaseFragmentActivity.this, pText, pDuration).show();
				}
			});
		}
	}

}
