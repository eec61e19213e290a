/*
 * Holds customer-service contacts and link settings downloaded from the server, with a built-in
 * default for each. loadServiceConfig requests the values and, on success, overwrites the static
 * fields. Every getter returns the downloaded value when it is set and falls back to its default
 * when the value is empty or zero. Callers therefore get usable values before any response
 * arrives, and keep the previous values if the request fails.
 */
package com.zenvono.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.zenvono.pay.database.UserDao;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceConfig {

    /**
     * The getters treat 0 as unset, so a server value of 0 cannot be told apart from a missing
     * one.
     */
    private static int delayLogin;
    private static long bindPrompt;
    private static String serviceUrl;
    private static String servicePhone;
    private static String serviceQq;

    private static String payByHand;
    private static String downloadApkUrl;
    private static String registerLicense;
    private static String aboutUrl;
    private static String shareGame;
    private static String downloadApk;

    /**
     * 3 * 24 * 3600 evaluates to 259200. getBindPrompt returns it whenever bindPrompt is 0. It is
     * public and mutable, so it can be changed at runtime.
     */
    public static long bindPromptInterval = 3 * 24 * 3600;

    public static String defaultServiceQq = "1000000001";
    public static String defaultServiceUrl = "http://m.vendor.example/serviceapp.html";
    public static String defaultServicePhone = "4000000000";

    public static String defaultPayCustomUrl = "http://www.portal.example/about/paycustom.html";
    public static String defaultDownloadUrl = "http://www.portal.example/helper.apk";
    public static String defaultNoticeUrl = "http://m.vendor.example/notice.html";
    public static String defaultAboutUrl = "http://m.vendor.example/about.html";
    public static String defaultShareUrl = "http://www.vendor.example/app";
    public static String defaultShareText = "星辰游戏，只淘精品，点击下载";

    public static String getDownloadApkUrl() {
        if (TextUtils.isEmpty(downloadApkUrl)) {
            return defaultDownloadUrl;
        }

        return downloadApkUrl;
    }

    public static String getServiceQq() {
        if (TextUtils.isEmpty(serviceQq)) {
            return defaultServiceQq;
        }

        return serviceQq;
    }

    public static String getServiceUrl() {
        if (TextUtils.isEmpty(serviceUrl)) {
            return defaultServiceUrl;
        }

        return serviceUrl;
    }

    public static String getServicePhone() {
        if (TextUtils.isEmpty(servicePhone)) {
            return defaultServicePhone;
        }

        return servicePhone;
    }

    /**
     * Returns 1500 both before any config has loaded and when the server sent 0.
     */
    public static int getDelayLogin() {
        if (delayLogin == 0) {
            return 1500;
        }

        return delayLogin;
    }

    public static long getBindPrompt() {
        if (bindPrompt == 0) {
            return bindPromptInterval;
        }

        return bindPrompt;
    }

    public static String getPayByHand() {

        if (TextUtils.isEmpty(payByHand)) {
            return defaultPayCustomUrl;
        }

        return payByHand;
    }

    public static String getAboutUrl() {
        if (TextUtils.isEmpty(aboutUrl)) {
            return defaultAboutUrl;
        }

        return aboutUrl;
    }

    /**
     * UserDao is initialised with this activity before the current user is queried. With no
     * current user, a new random UUID is stored through setRnd and sent as rnd along with the app
     * id.
     */
    public static void loadServiceConfig(final Activity aty) {
        UserDao.getInstance(aty);
        if (UserDao.getCurrentUser() == null) {
            ZenvoNoPaySDK.setRnd(UUID.randomUUID().toString());
        }

        HttpClient httpClient = new HttpClient();
        String url = UrlBuilder.build("info/kefu");
        RequestCallback cb = new RequestCallback() {
            @Override
            public final void onSuccess(String api, String response) {
                try {
                    JSONObject jb = new JSONObject(response);
                    int error = jb.getInt(ResponseKeys.CODE);
                    String body = jb.getString(ResponseKeys.DATA);
                    // A non-zero code returns early and leaves every field unchanged.
                    if (error != 0) {
                        return;
                    }

                    JSONObject obj = new JSONObject(body);
                    // Fields are assigned one at a time. If a key further down is missing,
                    // getString throws, the fields already assigned keep their new values, and the
                    // rest keep their old ones.
                    serviceQq = obj.getString("serviceQQ");
                    serviceUrl = obj.getString("serviceUrl");
                    servicePhone = obj.getString("servicePhone");
                    delayLogin = obj.getInt("delaylogin");
                    // Read with getLong to match the long field. A zero here makes getBindPrompt
                    // fall back to bindPromptInterval.
                    bindPrompt = obj.getLong("bindPrompt");
                    payByHand = obj.getString("payByRengong");
                    downloadApkUrl = obj.getString("downloadAPKUrl");
                    registerLicense = obj.getString("registerLicense");
                    aboutUrl = obj.getString("aboutAnfan");
                    shareGame = obj.getString("shareGame");
                    downloadApk = obj.getString("downloadAPK");

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public final void onFailure(String api, String errorStr) {
            }

            @Override
            public final void onFinish() {
            }
        };

        HashMap param = new HashMap();
        param.put("vid", ZenvoNoPaySDK.getCPInfo().getAppId());
        param.put("rnd", ZenvoNoPaySDK.getRnd());
        httpClient.request(aty, url, cb, param);
    }

    /**
     * Falls back to defaultShareUrl when the server value is empty or was never loaded.
     */
    public static String getShareGame() {
        if (TextUtils.isEmpty(shareGame)) {
            return defaultShareUrl;
        }

        return shareGame;
    }

    /**
     * Falls back to defaultShareText, not to a URL default, when the value is empty.
     */
    public static String getDownloadApk() {
        if (TextUtils.isEmpty(downloadApk)) {
            return defaultShareText;
        }

        return downloadApk;
    }
}
