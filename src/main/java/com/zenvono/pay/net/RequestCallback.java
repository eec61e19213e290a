/*
 * Only the two outcomes must be implemented; onStart and onFinish do nothing unless overridden.
 */
package com.zenvono.pay.net;

/**
 * Answers of HttpClient, all on the main thread: onStart, then onSuccess or onFailure, then
 * onFinish.
 */
public abstract class RequestCallback {
	public void onStart() {
	}

	public abstract void onSuccess(String url, String response);

	public abstract void onFailure(String url, String error);

	public void onFinish() {
	}
}
