/*
 * Sets up the device id through DeviceUuid's constructor and converts dp to pixels by the screen
 * density.
 */
package com.zenvono.pay.util;

import android.content.Context;

public final class Constants {

	/**
	 * Makes the device id that goes with the requests.
	 */
	public static void init(Context context) {
		new DeviceUuid(context);
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 rounds to the nearest pixel: 6 dp at density 1.5 gives 9.5, which becomes 9.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
