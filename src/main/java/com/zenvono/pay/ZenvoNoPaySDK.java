/*
 * Public entry point of the SDK: an eagerly created instance, plus static state for the logged-in
 * user, the game's CPInfo, a payment check value, the float-ball flag and a pending-order list.
 * init reads productid and retailer from the manifest meta-data into FileDownloader and CPInfo,
 * then loads the service config; it must run before anything that reads cpInfo, such as
 * anfanLogout and setRoleData. Login, payment and the user screen are started as activities after
 * the matching callback is stored on the instance. addFloatBall and setRoleData read the user
 * info, so a login must have set it first. Logout either runs gameLogout at once or first shows a
 * server-driven confirmation dialog.
 */
package com.zenvono.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvono.pay.activity.AFLogin;
import com.zenvono.pay.activity.AFPayType;
import com.zenvono.pay.activity.AFUpdate;
import com.zenvono.pay.activity.AFWelfare;
import com.zenvono.pay.activity.BaseActivity;
import com.zenvono.pay.net.FileDownloader;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.inter.LoginCallback;
import com.zenvono.pay.inter.LogoutCallback;
import com.zenvono.pay.inter.PayCallback;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.Constants;
import com.zenvono.pay.util.ImageLoader;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.pay.view.toast.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:对外操作的主类
 *
 */
public class ZenvoNoPaySDK {

    /**
     * Runs once, when the class loads, because the instance field below creates the object
     * eagerly.
     */
    private ZenvoNoPaySDK() {
        Logger.error(TAG, "初始化sdk");
    }

    private static ZenvoNoPaySDK instance = new ZenvoNoPaySDK();
    private static UserInfo userInfo;
    private static CPInfo cpInfo;
    private static String rnd = "";

    /**
     * Each setter replaces the stored callback, so only the latest caller's callback is kept.
     */
    private LoginCallback loginCallback;
    private PayCallback payCallback;
    private LogoutCallback logoutCallback;

    public LoginCallback getLoginCallback() {
        return loginCallback;
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public PayCallback getPayCallback() {
        return payCallback;
    }

    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    public LogoutCallback getLogoutCallback() {
        return logoutCallback;
    }

    public void setLogoutCallback(LogoutCallback logoutCallback) {
        this.logoutCallback = logoutCallback;
    }

    private static final String TAG = "ZenvoNoPaySDK";
    /**
     * 获取SDK实例
     */
    public static ZenvoNoPaySDK getInstance() {
        return instance;
    }

    /**
     * 获取用户信息
     */
    public static UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 设置用户信息
     */
    public static void setUserInfo(UserInfo userInfo) {
        ZenvoNoPaySDK.userInfo = userInfo;
    }

    /**
     * 游戏通过此参数对支付回调结果验证
     */
    public static String getRnd() {
        return rnd;
    }

    public static void setRnd(String rnd) {
        ZenvoNoPaySDK.rnd = rnd;
    }

    /**
     * 获取游戏信息
     */
    public static CPInfo getCPInfo() {
        return cpInfo;
    }

    /**
     * 设置游戏信息
     */
    public static void setCPInfo(CPInfo cpInfo) {
        ZenvoNoPaySDK.cpInfo = cpInfo;
    }

    /**
     * 添加浮球
     */
    public void addFloatBall(Activity activity) {

        // Keeps a second ball from being added. The flag is set only after show returns and is
        // cleared by FloatBall.remove, so calling again after a remove shows the ball again.
        if (isAdd) {
            return;
        }
        // The welcome toast reads userInfo.uid, so user info must be set before this call.
        View toastView = activity.getLayoutInflater().inflate(
                ResUtil.getLayoutId(activity, "anfan_login_toast"), null);
        TextView nameText = ((TextView) toastView
                .findViewById(ResUtil.getId(activity, "anfan_login_toast_nametv")));
        nameText.setText(userInfo.uid + ",欢迎回来");

        ToastHelper.make(activity, toastView).show();

        SharedPreferences sp = activity.getSharedPreferences("config",
                Activity.MODE_PRIVATE);
        // bindtime holds the last bind-prompt time in epoch seconds, and 0 when none was stored.
        long tips = sp.getLong("bindtime", 0);
        Logger.info(TAG, "上次弹框时间:" + tips);
        long cur = System.currentTimeMillis() / 1000;
        Logger.info(TAG, "当前弹框时间:" + cur);
        // 手机号码注册提醒
        if (!TextUtils.isEmpty(userInfo.getPhoneNum())) {
            NoticeManager.getInstance().fetchNotices(activity);
        } else {
            Logger.info(TAG, "时间间隔:" + (cur - tips));
            if (Math.abs(cur - tips) >= ServiceConfig.getBindPrompt()) {
                NoticeManager.getInstance().showBindPhoneDialog(activity);
                activity.getSharedPreferences("config",
                        Activity.MODE_PRIVATE).edit().putLong("bindtime", cur)
                        .commit();
            } else {
                NoticeManager.getInstance().fetchNotices(activity);
            }
        }
        // show runs before the flag is set; FloatBall.remove clears the flag again.
        FloatBall.getInstance().show(activity);
        ZenvoNoPaySDK.isAdd = true;
    }

    public static List pendingOrders = new ArrayList();
    /**
     * Shared with FloatBall: addFloatBall returns early while this is true, and FloatBall.remove
     * does nothing while it is false.
     */
    public static boolean isAdd = false;

    /**
     * sdk初始化
     */
    public void init(Activity activity, CPInfo cpInfo) {
        PackageManager pm = null;
        ApplicationInfo appInfo = null;
        try {
            pm = activity.getPackageManager();
            appInfo = pm.getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // With no meta-data, CPInfo is not stored and Constants.init is skipped, but the
            // service config still loads; if the package lookup throws, the config load is skipped
            // as well.
            if (metaData != null) {
                // Bundle.getInt returns 0 for a missing key, so an absent productid becomes the
                // text "0".
                FileDownloader.productId = String.valueOf(metaData.getInt("productid"));
                Logger.info(TAG, "id" + FileDownloader.productId);
                // The retailer meta-data may be of any type, and toString turns, for example, a
                // numeric value into text.
                FileDownloader.retailer = metaData.get("retailer").toString();
                Logger.info(TAG, "retailer::" + FileDownloader.retailer);
                ZenvoNoPaySDK.setCPInfo(cpInfo);
                // The product id becomes the CPInfo app id, which later requests send as vid.
                ZenvoNoPaySDK.getCPInfo().setAppId(FileDownloader.productId);
                Constants.init(activity);
            }
            ServiceConfig.loadServiceConfig(activity);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 混服支付
     */
    public void anFanPay(Activity activity, OrderInfo orderInfo,
                         String notify_url, PayCallback payCallback) {
        // The callback is stored before the payment screen starts, and it stays reachable through
        // getPayCallback; the order and notify URL travel as intent extras.
        setPayCallback(payCallback);
        Intent intent = new Intent(activity, AFPayType.class);
        intent.putExtra("orderInfo", orderInfo);
        intent.putExtra("notifyUrl", notify_url);
        activity.startActivity(intent);
    }

    /**
     * 混服登入
     */
    public void anfanLogin(Activity activity, LoginCallback loginCallback) {
        // As with payment, the login callback is stored first and is read back through
        // getLoginCallback.
        setLoginCallback(loginCallback);
        Intent intent = new Intent(activity, AFLogin.class);
        activity.startActivity(intent);
    }

    /**
     * 查看用户信息
     */
    public void anfanViewUserInfo(Activity activity) {
        Intent intent = new Intent(activity, AFWelfare.class);
        activity.startActivity(intent);
    }

    /**
     * 游戏登出
     */
    public void gameLogout(Activity activity, LogoutCallback logoutCallback) {
        // The ball is removed and the SDK activities are finished before the game's onLogout runs;
        // a null callback skips the notification.
        setLogoutCallback(logoutCallback);
        FloatBall.getInstance().remove();
        BaseActivity.finishAllActivities();
        if (this.logoutCallback != null) {
            this.logoutCallback.onLogout();
        }
    }

    /**
     * 移除浮球
     */
    public void removeFloatball(Activity activity) {
        FloatBall.getInstance().remove();
    }

    /**
     * 混服登出
     */
    public void anfanLogout(final Activity activity, final LogoutCallback logoutCallback) {
        // Returns without a dialog when the activity is missing or finishing, since the dialog
        // needs a live window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String strUrl = "info/logout/url";
        final View view = activity.getLayoutInflater().inflate(ResUtil.getLayoutId(activity, "anfan_dialog_logout"), null);
        final ImageView imageView = (ImageView) view.findViewById(ResUtil.getId(activity, "iv_main"));
        final Button okButton = (Button) view.findViewById(ResUtil.getId(activity, "btn_ok"));
        final TextView tv = (TextView) view.findViewById(ResUtil.getId(activity, "tv_msg"));
        final Button otherButton = (Button) view.findViewById(ResUtil.getId(activity, "btn_other"));
        final ImageView cancel = (ImageView) view.findViewById(ResUtil.getId(activity, "iv_close"));
        // Created now, but shown only when the request returns; every outcome, including failure,
        // shows it. The back key cancels it, while outside taps do not.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon only cancels, and OK cancels and then logs out through
                // gameLogout. The other button opens the URL a successful response stored in its
                // tag; with no tag, as in the fallback layouts, it just closes.
                if (v == cancel) {
                    dialog.cancel();
                    return;
                }
                if (v == okButton) {
                    dialog.cancel();
                    gameLogout(activity, logoutCallback);
                    return;
                }
                if (v == otherButton) {
                    String href = (String) v.getTag();
                    if (TextUtils.isEmpty(href)) {
                        dialog.cancel();
                    } else {
                        AppUtil.openBrowser(activity, href);
                    }
                    return;
                }
            }
        };
        cancel.setOnClickListener(listener);
        okButton.setOnClickListener(listener);
        otherButton.setOnClickListener(listener);


        Map<String, String> params = new HashMap<String, String>();

        // vid comes from cpInfo, so init must have stored it.
        params.put("vid", cpInfo.getAppId());

        new HttpClient().request(activity, UrlBuilder.build(strUrl), new RequestCallback() {

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(String strMsg, String strData) {
                Logger.info(TAG, "有数据");
                try {
                    // DATA is read as a string and parsed again, which works whether the server
                    // sends it as a nested object or as JSON text.
                    JSONObject jo = new JSONObject(strData);
                    int error_code = jo.getInt(ResponseKeys.CODE);
                    String data = jo.getString(ResponseKeys.DATA);
                    // Code 0 fills in the promotion image, the button text and the URL; tapping
                    // the image or the other button opens that URL.
                    if (error_code == 0) {
                        JSONObject info = new JSONObject(data);
                        final String img = info.getString("img");
                        String txt = info.getString("txt");
                        final String url = info.getString("url");
                        otherButton.setText(txt);
                        otherButton.setTag(url);

                        new ImageLoader(activity).display(ImageLoader.ImageSource.FILE_URL, img, imageView);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtil.openBrowser(activity, url);
                            }
                        });
                        // The content is set after show, because AlertDialog installs its own
                        // layout when first shown and would replace a view set earlier.
                        dialog.show();
                        dialog.getWindow().setContentView(view);
                    } else {
                        imageView.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                        otherButton.setText("再玩玩");
                        dialog.show();
                        dialog.getWindow().setContentView(view);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();


                    // A missing or mistyped field lands here too, since getString and getInt throw
                    // JSONException, and it uses the same fallback.
                    imageView.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                    otherButton.setText("再玩玩");
                    dialog.show();
                    dialog.getWindow().setContentView(view);
                }

            }

            @Override
            public void onFailure(String strMsg, String strData) {
                Logger.info(TAG, "没数据");
                // A failed request still shows the fallback dialog, so the player can confirm the
                // logout.
                imageView.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                otherButton.setText("再玩玩");
                dialog.show();
                dialog.getWindow().setContentView(view);
            }

        }, params);
    }

    /**
     * 角色信息上传
     */
    public void setRoleData(Activity activity, String roleId, String roleName,
                            String roleLevel, String zoneId, String zoneName) {
        // Reads the logged-in user's ucid and the CPInfo app id, so login and init must come
        // first; the upload result is ignored, since every callback is empty.
        String strUrl = "uc/role/set";
        Map<String, String> params = new HashMap<String, String>();

        params.put("ucid", ZenvoNoPaySDK.getUserInfo().getUcid());
        params.put("vid", ZenvoNoPaySDK.getCPInfo().getAppId());
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        params.put("roleLevel", roleLevel);
        params.put("zoneId", zoneId);
        params.put("zoneName", zoneName);
        Logger.info(TAG, "上传---");
        new HttpClient().request(activity, UrlBuilder.build(strUrl), new RequestCallback() {

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(String strMsg, String strData) {
            }

            @Override
            public void onFailure(String strMsg, String strData) {

            }

        }, params);
    }

    /**
     * 检查游戏升级
     */
    public void checkGameUpdate(final Activity activity) {
        String strUrl = "info/update/game";
        final Map<String, String> params = new HashMap<String, String>();

        try {
            // 获取packagemanager的实例
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    activity.getPackageName(), 0);
            // The installed versionName is sent as ver, and pid and rid repeat the meta-data keys
            // read in init.
            String version = packInfo.versionName;
            params.put("ver", version);

            ApplicationInfo appInfo = packageManager.getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // Without meta-data, no update request is sent.
            if (metaData == null) {
                return;
            }
            String id = String.valueOf(metaData.getInt("productid"));
            String retailer = metaData.get("retailer").toString();
            params.put("pid", id);
            params.put("rid", retailer);

            new HttpClient().request(activity, UrlBuilder.build(strUrl), new RequestCallback() {

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(String strMsg, String strData) {
                    try {
                        JSONObject jo = new JSONObject(strData);
                        int error_code = jo.getInt(ResponseKeys.CODE);
                        // A non-zero code means no update, and nothing is shown.
                        if (error_code != 0) {
                            return;
                        }
                        JSONObject jsonObject = jo.getJSONObject(ResponseKeys.DATA);
                        // The update screen receives the download address, the force_update flag
                        // as an int and the server's version string.
                        Intent intent = new Intent(activity, AFUpdate.class);
                        intent.putExtra("down", jsonObject.getString("down"));
                        intent.putExtra("force_update",
                                jsonObject.getInt("force_update"));
                        intent.putExtra("ver", jsonObject.getString("version"));
                        activity.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onFailure(String strMsg, String strData) {

                }

            }, params);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
