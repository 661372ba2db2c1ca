/*
 * Dialog fragment that stamps its host activity's open type onto each intent it starts, so screens
 * launched from the dialog inherit the type as if the host had started them. Hosts that are not
 * TypeOpen activities pass OPEN_TYPE_INVALID.
 */
package com.renvozo.library.util.ui.fragment;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.renvozo.library.util.ui.OpenType;
import com.renvozo.library.util.ui.activity.TypeOpenActivity;
import com.renvozo.library.util.ui.activity.TypeOpenFragmentActivity;

/**
 * 根据类型打开的 {@link DialogFragment} (网页打开，相机打开等)
 * 
 * @see OpenType
 * 
 */
public class TypeOpenDialogFragment extends DialogFragment {
	private static final String DEFAULT_OPEN_TYPE = "default_open_type";

	@Override
	public void startActivity(Intent intent) {
		FragmentActivity activity = getActivity();
		// When detached, no extra is added; the started activity then falls back to
		// OPEN_TYPE_INVALID when it reads the intent.
		if (activity != null) {
			if (activity instanceof TypeOpenFragmentActivity) {
				intent.putExtra(DEFAULT_OPEN_TYPE, ((TypeOpenFragmentActivity) activity).getOpenType());
			} else if ((Object) activity instanceof TypeOpenActivity) {
				intent.putExtra(DEFAULT_OPEN_TYPE, ((TypeOpenActivity) (Object) activity).getOpenType());
			} else {
				// The extra is written even for plain hosts, which overrides any type the caller
				// had already put in the intent.
				intent.putExtra(DEFAULT_OPEN_TYPE, OpenType.OPEN_TYPE_INVALID);
			}
		}
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		FragmentActivity activity = getActivity();
		// Same host lookup as startActivity, applied before the request is sent.
		if (activity != null) {
			if (activity instanceof TypeOpenFragmentActivity) {
				intent.putExtra(DEFAULT_OPEN_TYPE, ((TypeOpenFragmentActivity) activity).getOpenType());
			} else if ((Object) activity instanceof TypeOpenActivity) {
				intent.putExtra(DEFAULT_OPEN_TYPE, ((TypeOpenActivity) (Object) activity).getOpenType());
			} else {
				intent.putExtra(DEFAULT_OPEN_TYPE, OpenType.OPEN_TYPE_INVALID);
			}
		}
		super.startActivityForResult(intent, requestCode);
	}
}
