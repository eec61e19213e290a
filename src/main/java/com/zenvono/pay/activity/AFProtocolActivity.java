/*
 * Full-screen activity with no title bar that shows a fixed remote notice page in a transparent
 * WebView, with JavaScript on, zoom off and form data not saved.
 */
package com.zenvono.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenvono.pay.util.ResUtil;

/**
 * 协议
 */
public class AFProtocolActivity extends Activity {
	WebView webView;
	final String mimeType = "text/html";
	final String encoding = "utf-8";

	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResUtil.getLayout(this, "anfan_protocol"));
		webView = (WebView) findViewById(ResUtil.getId(this,"anfan_protocol_wv"));
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings ws = webView.getSettings();
		ws.setSaveFormData(false);
		//允许在webView中执行js脚本
		ws.setJavaScriptEnabled(true);
		//不提供缩放
		ws.setSupportZoom(false);
		webView.loadUrl("https://www.sdk-portal.example/about/notice.html");
	}
}
