/*
 * Stand-in for the ipaynow (WeChat pay) plugin, which no registry serves: pay opens its screen for
 * request 0, which answers respCode "02" (cancelled). Only a test's own call sets respCode to
 * another answer.
 */
package com.ipaynow.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IpaynowPlugin {
	public static String respCode = "02";
	static boolean showConfirmDialog;

	public static void setShowConfirmDialog(boolean show) {
		showConfirmDialog = show;
	}

	public static void pay(Activity activity, String payData) {
		activity.startActivityForResult(new Intent(activity, PayActivity.class).putExtra("payData", payData), 0);
	}

	public static class PayActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent result = new Intent();
			result.putExtra("respCode", respCode);
			result.putExtra("errorCode", "");
			result.putExtra("respMsg", "stand-in");
			// Answers at once, showing nothing, unlike the real plugin, where the user pays first.
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
