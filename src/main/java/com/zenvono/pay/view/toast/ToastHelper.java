/*
 * Builds, without showing it, a short toast that displays a view supplied by the caller, centred
 * at the top of the screen; the caller then calls show.
 */
package com.zenvono.pay.view.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public final class ToastHelper {

	/**
	 * A short toast showing the given view at the top of the screen.
	 */
	public static Toast make(Context context, View view) {
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		return toast;
	}
}
