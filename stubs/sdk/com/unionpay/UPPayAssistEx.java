/*
 * Stand-in for the UnionPay plug-in, which no registry serves: it opens the given pay screen for
 * request 10, and that screen answers pay_result "cancel". Only a test's own call sets payResult
 * to another answer.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	public static String payResult = "cancel";

	public static int startPayByJAR(Activity activity, Class payActivity, String spId, String sysProvider,
			String tn, String mode) {
		activity.startActivityForResult(new Intent(activity, payActivity).putExtra("tn", tn).putExtra("mode", mode), 10);
		// Always 0; the real call reports a missing plug-in otherwise.
		return 0;
	}
}
