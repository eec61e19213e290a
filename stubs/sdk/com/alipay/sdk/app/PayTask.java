/*
 * Stand-in for the Alipay SDK's PayTask, which no registry serves: it pays nothing and answers
 * "6001" (cancelled by the user). Only a test's own call sets resultStatus to another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static String resultStatus = "6001";

	/**
	 * Ignores the activity the real PayTask shows pay screens over.
	 */
	public PayTask(Activity activity) {
	}

	/**
	 * Answers in Alipay's result format: resultStatus={..};memo={..};result={..}
	 */
	public String pay(String orderInfo) {
		return "resultStatus={" + resultStatus + "};memo={stand-in};result={" + orderInfo + "}";
	}
}
