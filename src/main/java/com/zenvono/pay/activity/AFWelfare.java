/*
 * Builds the account center screen. onInitViews binds the views, registers this activity as click
 * listener for every row, and fills name, ID, balance and a risk label from the SDK's user object,
 * plus an auto-login switch stored in ConfigPrefs. onInitData then asks the server for a game id,
 * balance and forum and strategy links, writes them into cpInfo and userInfo, and greys out rows
 * whose link is empty. onOtherClick routes each row to its activity or to WebActivity.
 * onActivityResult redraws the balance, name or risk label from userInfo when AFPayFmoney or
 * AFManager return certain result codes.
 */
package com.zenvono.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.FloatBall;
import com.zenvono.pay.ServiceConfig;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.ConfigPrefs;
import com.zenvono.pay.util.ImageLoader;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 福利界面
 */
public class AFWelfare extends BaseActivity {

    Button hideButton;
    private ImageView headIcon, strategyIcon, forumIcon;
    private TextView nameText, riskText, idText, numberText;
    private LinearLayout giftLayout, strategyLayout, forumLayout;
    private RelativeLayout accountSafeLayout, callCenterLayout, costRecordLayout, rechargeRecordLayout, fcoinDetailLayout, payFmoneyLayout, updatePwdLayout, shareLayout,
            aboutUsLayout;
    /**
     * Read from the SDK when the activity is constructed; onInitData and onActivityResult use it
     * without a null check.
     */
    private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();
    private CPInfo cpInfo = ZenvoNoPaySDK.getCPInfo();
    /**
     * forumUrl and strategyUrl stay null until onInitData's response arrives, so a click before
     * that passes a null url extra to WebActivity.
     */
    private String forumUrl;
    private String strategyUrl;
    private ToggleButton autoLoginToggle;
    /**
     * The ImageButton only shows the state, which autoLoginToggle holds.
     */
    private ImageButton autoLoginButton;

    @Override
    public final String getTitleText() {
        return "账户中心";
    }

    @Override
    public final View createContentView() {
        // Inflated without a parent. findViewById in onInitViews searches the activity, so this
        // view must already be set as content by then.
        return getLayoutInflater().inflate(ResUtil.getLayoutId(this, "anfan_account_center"), null);
    }

    @Override
    protected final void onInitViews() {
        nameText = (TextView) findViewById(ResUtil.getViewId(this, "tv_name"));
        idText = (TextView) findViewById(ResUtil.getViewId(this, "tv_id"));
        numberText = (TextView) findViewById(ResUtil.getViewId(this, "tv_number"));
        giftLayout = (LinearLayout) findViewById(ResUtil.getViewId(this, "ll_gift"));
        strategyLayout = (LinearLayout) findViewById(ResUtil.getViewId(this, "ll_strategy"));
        forumLayout = (LinearLayout) findViewById(ResUtil.getViewId(this, "ll_forum"));
        hideButton = (Button) findViewById(ResUtil.getViewId(this, "bt_hide"));
        updatePwdLayout = (RelativeLayout) findViewById(ResUtil.getViewId(this, "rl_update_pwd"));
        payFmoneyLayout = (RelativeLayout) findViewById(ResUtil.getViewId(this, "rl_pay_fmoeny"));
        strategyIcon = (ImageView) findViewById(ResUtil.getViewId(this, "iv_strategy"));
        forumIcon = (ImageView) findViewById(ResUtil.getViewId(this, "iv_forum"));
        headIcon = (ImageView) findViewById(ResUtil.getViewId(this, "iv_head"));
        accountSafeLayout = (RelativeLayout) findViewById(ResUtil.getViewId(this, "rl_account_safe"));
        callCenterLayout = (RelativeLayout) findViewById(ResUtil.getViewId(this, "rl_call_center"));
        costRecordLayout = (RelativeLayout) findViewById(ResUtil.getViewId(this, "rl_cost_record"));
        rechargeRecordLayout = (RelativeLayout) findViewById(ResUtil.getViewId(this, "rl_recharge_record"));
        fcoinDetailLayout = (RelativeLayout) findViewById(ResUtil.getViewId(this, "rl_fcoin_detail"));
        shareLayout = (RelativeLayout) findViewById(ResUtil.getViewId(this, "rl_share"));
        aboutUsLayout=(RelativeLayout)findViewById(ResUtil.getViewId(this, "rl_about_us"));
        autoLoginToggle = (ToggleButton) findViewById(ResUtil.getViewId(this, "tb_auto_login"));
        autoLoginButton = (ImageButton) findViewById(ResUtil.getViewId(this, "iv_auto_login"));
        riskText = (TextView) findViewById(ResUtil.getViewId(this, "tv_risk"));
        // Every row routes to onOtherClick, which tells them apart by reference.
        hideButton.setOnClickListener(this);
        giftLayout.setOnClickListener(this);
        strategyLayout.setOnClickListener(this);
        forumLayout.setOnClickListener(this);
        accountSafeLayout.setOnClickListener(this);
        callCenterLayout.setOnClickListener(this);
        costRecordLayout.setOnClickListener(this);
        rechargeRecordLayout.setOnClickListener(this);
        fcoinDetailLayout.setOnClickListener(this);
        payFmoneyLayout.setOnClickListener(this);
        updatePwdLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        if (userInfo != null) {
            new ImageLoader(this).display(ImageLoader.ImageSource.FILE_URL, userInfo.getPicurl(), headIcon);
            // The risk label is cleared only when both phone number and email are set; missing
            // either one shows the risk text.
            if (!TextUtils.isEmpty(userInfo.getPhoneNum()) && !TextUtils.isEmpty(userInfo.getEmail())) {
                Logger.info(this.getClass().getSimpleName(), "无风险");
                riskText.setText("");
            } else {
                Logger.info(this.getClass().getSimpleName(), "有风险");
                riskText.setText("有风险");
            }
            // The uid is shown as the name and the ucid as the ID.
            nameText.setText(userInfo.getUid());
            idText.setText("ID:" + userInfo.getUcid());
            if (!TextUtils.isEmpty(userInfo.getFmoney())) {
                // The stored balance string must parse as a double. It is shown with one decimal
                // and highlighted red over its full length, e.g. "12.34" becomes "12.3".
                String text = new DecimalFormat("0.0").format(Double.parseDouble(userInfo.getFmoney()));
                numberText.setText(AppUtil.highlightText(text, Color.RED, 0, text.length()));
            }
        }
        // The saved "isMemory" value sets the toggle and its icon before the listener is attached,
        // so this initial setChecked writes nothing back.
        Boolean isSave = ConfigPrefs.readBoolean(this, "isMemory");
        autoLoginToggle.setChecked(isSave);
        autoLoginButton.setImageResource(isSave ? ResUtil.getDrawableId(this, "ico_keyon") : ResUtil.getDrawableId(this, "ico_keyoff"));
        // Each change swaps the icon and saves the new value under "isMemory", so it applies next
        // time this screen opens.
        autoLoginToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoLoginToggle.setChecked(isChecked);
                autoLoginButton.setImageResource(isChecked ? ResUtil.getDrawableId(getActivity(), "ico_keyon") : ResUtil.getDrawableId(getActivity(), "ico_keyoff"));
                ConfigPrefs.saveBoolean(getActivity(), "isMemory", isChecked);
            }
        });
    }

    @Override
    protected final void onInitData() {
        // Nothing is requested when the SDK has no CPInfo.
        String url = "info/sdk3/application";
        if (cpInfo != null) {
            HttpClient httpClient = new HttpClient();
            String builderUrl = UrlBuilder.build(url);
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onSuccess(String extraData, String responseData) {
                    try {
                        JSONObject object = new JSONObject(responseData);
                        // This endpoint reports status under "returnCode" rather than
                        // ResponseKeys.CODE. Any non-zero value leaves the screen untouched.
                        int code = object.getInt("returnCode");
                        if (code != 0) {
                            return;
                        }
                        JSONObject info = object.getJSONObject("msg");
                        int gameId = info.getInt("gameCenterId");
                        double balance = info.getDouble("balance");
                        // The balance arrives as a number and is turned into text with
                        // String.valueOf, not DecimalFormat, so 25 shows as "25.0" and 3.456 keeps
                        // all its digits.
                        String fmoney = String.valueOf(balance);
                        // These writes go into the objects held in cpInfo and userInfo, so later
                        // reads, including those in onActivityResult, see the fresh game id and
                        // balance.
                        cpInfo.setGameId(gameId);
                        userInfo.setFmoney(fmoney);
                        numberText.setText(AppUtil.highlightText(userInfo.getFmoney(), Color.RED, 0, userInfo.getFmoney().length()));
                        // getString throws if a key is absent. Parsing then ends in the catch
                        // block with the earlier updates already applied.
                        forumUrl = info.getString("bbsuri");
                        strategyUrl = info.getString("downapk");
                        // An empty link disables its row and greys its icon through setGrayscale;
                        // a present link leaves the row unchanged.
                        if (TextUtils.isEmpty(strategyUrl)) {
                            strategyLayout.setClickable(false);
                            setGrayscale(strategyIcon.getDrawable());
                        }
                        if (TextUtils.isEmpty(forumUrl)) {
                            forumLayout.setClickable(false);
                            setGrayscale(forumIcon.getDrawable());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String extraData, String responseData) {
                    // Failure is only logged, and the balance set in onInitViews stays shown.
                    Logger.info("AFWelfare", "obj-----暂无福利,敬请期待-----");
                }

                @Override
                public void onStart() {

                }
            };
            String ucid = userInfo.getUcid();
            String appId = cpInfo.getAppId();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ucid", ucid);
            // The app id from CPInfo is sent under the key "pid".
            params.put("pid", appId);
            httpClient.send(this, builderUrl, callback, params);
        }
    }


    @Override
    protected final void onOtherClick(View v) {
        // hideButton opens a confirmation instead of another screen; when ZenvoNoPaySDK.isAdd is
        // false the click does nothing.
        if (hideButton == v) {
            if (ZenvoNoPaySDK.isAdd) {
                new AlertDialog.Builder(this).setCancelable(true).setMessage("隐藏悬浮球后,下次进入游戏才会开启").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Posting to the button's queue runs the removal on the UI thread after
                        // the dialog's click handling returns.
                        hideButton.post(new Runnable() {
                            @Override
                            public void run() {
                                FloatBall.getInstance().remove();
                            }
                        });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
        } else {
            // One Intent serves every branch, and a view not matched below starts nothing.
            Intent intent = new Intent();
            // WebActivity receives "title" and "url" extras. The forum and strategy rows pass the
            // links loaded in onInitData.
            if (forumLayout == v) {
                intent.putExtra("title", "论坛");
                intent.putExtra("url", forumUrl);
                intent.setClass(this, WebActivity.class);
                startActivity(intent);
            } else if (giftLayout == v) {
                intent.setClass(this, AFGameGiftBag.class);
                startActivity(intent);
            } else if (strategyLayout == v) {
                intent.putExtra("title", "游戏");
                intent.putExtra("url", strategyUrl);
                intent.setClass(this, WebActivity.class);
                startActivity(intent);
            } else if (payFmoneyLayout == v) {
                intent.setClass(this, AFPayFmoney.class);
                startActivityForResult(intent, 10);
            } else if (accountSafeLayout == v) {
                intent.setClass(this, AFManager.class);
                startActivityForResult(intent, 30);
            } else if (callCenterLayout == v) {
                intent.putExtra("url",ServiceConfig.getServiceUrl());
                intent.putExtra("title", "客服");
                intent.setClass(this, WebActivity.class);
                startActivity(intent);
            } else if (costRecordLayout == v) {
                intent.setClass(this, AFPayRecord.class);
                // Cost and recharge records open the same AFPayRecord activity and differ only in
                // the "title" extra.
                intent.putExtra("title", "消费记录");
                startActivity(intent);
            } else if (rechargeRecordLayout == v) {
                intent.setClass(this, AFPayRecord.class);
                intent.putExtra("title", "充值记录");
                startActivity(intent);
            } else if (fcoinDetailLayout == v) {
                intent.setClass(this, AFmoneyDetail.class);
                startActivity(intent);
            } else if (updatePwdLayout == v) {
                intent.setClass(this, AFUpdatePWD.class);
                startActivity(intent);
            } else if (shareLayout == v) {
                intent.setClass(this, AFShare.class);
                startActivity(intent);
            }else if(aboutUsLayout==v){
                intent.putExtra("url",ServiceConfig.getAboutUrl());
                intent.putExtra("title","关于我们");
                intent.setClass(this,WebActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(this.getClass().getSimpleName(), "requestCode:" + requestCode);
        Logger.info(this.getClass().getSimpleName(), "resultCode:" + resultCode);
        // Result 20 for request 10 redraws the balance from userInfo; any other result leaves it
        // as shown.
        if (requestCode == 10) {
            if (resultCode == 20) {
                numberText.setText(AppUtil.highlightText(userInfo.getFmoney(), Color.RED, 0, userInfo.getFmoney().length()));
            }
        } else if (requestCode == 30) {
            // Result 64 clears the risk label only when phone and email are both set now;
            // otherwise the label is left as it was.
            if (resultCode == 64) {
                //手机号与邮箱都已设置时
                if (!TextUtils.isEmpty(userInfo.getPhoneNum()) && !TextUtils.isEmpty(userInfo.getEmail())) {
                    riskText.setText("");
                }
            } else if (resultCode == 32 || resultCode == 16) {
                Logger.info("AFWelfare", "更新用户名");
                nameText.setText(userInfo.getUid());
                riskText.setText("有风险");
            }
        }
    }

    /**
     * 设置图片灰色图
     */
    public static void setGrayscale(Drawable mDrawable) {
        // A saturation of 0 maps each color to grey. The filter is set on the given drawable
        // itself, not on its view.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        mDrawable.setColorFilter(f);
    }
}
