/*
 * Shows a payment page from the intent's url extra and marks payment done once a loaded URL
 * contains the result marker; back goes through web history until then, and afterwards closes with
 * result 200.
 */
package com.zenvono.pay.activity;

import android.view.View;
import android.webkit.WebView;

import com.zenvono.pay.util.Logger;

/**
 * 类描述 M9支付
 */
public class AFPayByM9 extends WebActivity {

    private boolean paymentDone = false;

    private String pageUrl;

    @Override
    public String getTitleText() {
        return "返回";
    }

    @Override
    public void loadIntentUrl(WebView webView) {
        pageUrl = getIntent().getStringExtra("url");
        webView.loadUrl(pageUrl);
    }

    @Override
    public WebActivity.JsBridge createJsBridge() {
        return null;
    }

    @Override
    protected void onPageLoaded(String url) {
        if (url.contains("m=showPayResult")) {
            Logger.info(getClass().getSimpleName(), "支付结果页");
            paymentDone = true;
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.getVisibility() == View.VISIBLE) {
            // After the result page has loaded, back closes the screen instead of going back into
            // the payment pages.
            if (webView.canGoBack() && !paymentDone) {
                webView.goBack();
                return;
            }
        }
        if (paymentDone) {
            this.setResult(200);
        }
        this.finish();
    }
}
