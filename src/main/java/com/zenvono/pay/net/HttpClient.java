/*
 * Runs FileDownloader.request on a fresh thread for each call and posts the outcome to the main
 * thread. There a null body becomes onFailure with the text "request failed". send and post are
 * other names for the same request.
 */
package com.zenvono.pay.net;

import android.content.Context;

import java.util.Map;

/**
 * Form POST in the background; the callback runs on the main thread.
 */
public final class HttpClient {

	public void request(Context context, final String url, final RequestCallback callback, final Map params) {
		// Runs at once on the calling thread, before the request begins.
		callback.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String body = FileDownloader.request(url, params);
				FileDownloader.post(new Runnable() {
					@Override
					public void run() {
						if (body != null) {
							callback.onSuccess(url, body);
						} else {
							callback.onFailure(url, "request failed");
						}
						// Follows either outcome, inside the same posted runnable.
						callback.onFinish();
					}
				});
			}
		}).start();
	}

	public void request(Context context, String url, RequestCallback callback) {
		// With no params, FileDownloader sends a GET.
		request(context, url, callback, null);
	}

	public void send(Context context, String url, RequestCallback callback, Map params) {
		request(context, url, callback, params);
	}

	public void post(Context context, String url, RequestCallback callback, Map params) {
		request(context, url, callback, params);
	}
}
