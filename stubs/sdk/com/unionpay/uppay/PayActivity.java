/*
 * Stand-in for the UnionPay plug-in's pay screen: it answers UPPayAssistEx.payResult at once.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;

public class PayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Answers at once; the real screen collects payment.
		setResult(RESULT_OK, new Intent().putExtra("pay_result", UPPayAssistEx.payResult));
		finish();
	}
}
