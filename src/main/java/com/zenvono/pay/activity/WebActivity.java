/*
 * Shows one web page below the title bar, with JavaScript on and every link followed in the same
 * WebView. Subclasses can change what loads (loadIntentUrl), which object pages reach
 * (createJsBridge, where null adds none) and what runs when a page finishes (onPageLoaded). Back
 * first walks the WebView's history and only then closes the screen.
 */
package com.zenvono.pay.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页: opened with the extras "url" and "title".
 */
public class WebActivity extends BaseActivity {

	protected WebView webView;

	/**
	 * The object that pages reach as window.zenvono.
	 */
	public class JsBridge {
	}

	@Override
	public String getTitleText() {
		return getIntent().getStringExtra("title");
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public View createContentView() {
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				onPageLoaded(url);
			}
		});
		JsBridge bridge = createJsBridge();
		if (bridge != null) {
			webView.addJavascriptInterface(bridge, "zenvono");
		}
		// Called after the client and the bridge are in place, so the first page already has both.
		loadIntentUrl(webView);
		return webView;
	}

	public void loadIntentUrl(WebView webView) {
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	public JsBridge createJsBridge() {
		return new JsBridge();
	}

	protected void onPageLoaded(String url) {
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
