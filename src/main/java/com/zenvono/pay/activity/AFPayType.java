/*
 * Shows the checkout screen for one order passed in the intent and creates a server-side order for
 * it. The user then settles the amount with account balance, vouchers and one of several payment
 * channels. createContentView builds the views and calls createOrder; its reply fills the balance,
 * the voucher rows and the pay-type grid, and sets the amounts that later requests send as usef. A
 * pay-button click either pays wholly from balance after a confirm dialog, or dispatches on the
 * grid title stored in the button tag to a request method that sends a sorted, signed parameter
 * map and hands the reply to a payment library or another activity. Outcomes return through
 * PayHandler and onActivityResult, which adjust the cached balance through deductBalance, finish
 * the screen and report to the SDK PayCallback, while card payments are followed up by a Timer
 * that polls the server for every map in the shared static pendingOrders list.
 */
package com.zenvono.pay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.zenvono.pay.AlipayResult;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.ServiceConfig;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.IconItem;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.entity.Voucher;
import com.zenvono.pay.inter.PayCallback;
import com.zenvono.pay.net.FileDownloader;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.crypto.SignUtil;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.pay.view.MyGridView;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the grid's item-click listener in createContentView, so a tap on a pay type lands
 * in onItemClick.
 */
public class AFPayType extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Shown while the create, balance-pay, wxnow and unionpay requests run; requestAlipay and
     * requestMo9 never show it.
     */
    ProgressDialog progressDialog;
    TextView goodsNameText;
    TextView amountText;
    RelativeLayout rootLayout;
    LinearLayout balanceLayout;
    TextView balanceText;
    CheckBox balanceCheckBox;
    TextView payAmountText;
    Button payButton;
    TextView payHintText;
    MyGridView payTypeGrid;
    /**
     * Holds IconItem entries in the order the server listed them; only createOrder fills it and
     * the adapter shares it, so a position here is a grid position.
     */
    List payTypes;
    PayTypeAdapter adapter;
    /**
     * balance is the account F-coin balance from the create reply. usedAmount is what is sent as
     * usef. deductedAmount is the part of usedAmount taken from balance, which deductBalance
     * subtracts. virtualCurrencyTotal is the sum of the voucher balances.
     */
    double balance = 0, usedAmount = 0, deductedAmount = 0,
            virtualCurrencyTotal = 0;
    /**
     * Counts in-progress (1000) poll replies across all pending orders; polling stops when it
     * reaches 18.
     */
    private int queryCount = 0;
    /**
     * Created lazily by startPollingOrder and cancelled by PayHandler once nothing is pending or
     * the count limit is reached.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    OrderInfo orderInfo;
    /**
     * Amount still owed through a channel after vouchers and balance. It stays -1 until the create
     * reply arrives, and exactly 0 switches the pay button to the balance-only flow.
     */
    double remainingAmount = -1;
    /**
     * These references are taken once when the activity is constructed; createOrder returns early
     * when userInfo or cpInfo is null.
     */
    UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();
    CPInfo cpInfo = ZenvoNoPaySDK.getCPInfo();
    /**
     * Every notify method checks this for null, so a missing callback only silences reports.
     */
    PayCallback payCallback = ZenvoNoPaySDK.getInstance().getPayCallback();
    private String notifyUrl;
    /**
     * Grid position whose title sits in the pay button tag; reset to 0 on a configuration change.
     */
    int selectedPos = 0;
    private int prePos = -1;
    /**
     * Request code shared by both card activities; a result code of 100 starts order polling.
     */
    private static int REQUEST_CARD = 100;
    private static int REQUEST_M9 = 200;
    static final String TAG = AFPayType.class.getSimpleName();
    /**
     * createOrder reads fixed indices 0 to 5 from this array and then recycles it, so it serves a
     * single reply.
     */
    TypedArray payIcons;
    /**
     * Created on the thread that constructs the activity, so messages posted from the Timer thread
     * and the Alipay thread are handled on that thread.
     */
    PayHandler handler = new PayHandler();

    /**
     * Runs every 10 s on the Timer thread and posts one message per pending order to handler, so
     * UI work and list edits happen on the handler's thread.
     */
    private final class OrderPollTask extends TimerTask {

        @Override
        public void run() {
            // The size is read once per run, before any request is made.
            int size = ZenvoNoPaySDK.pendingOrders.size();
            for (int i = 0; i < size; i++) {
                try {
                    // Each pending map is sent as the parameters of an order/info request; a null
                    // reply posts nothing for that order.
                    String json = FileDownloader.request(
                            UrlBuilder.build("order/info"),
                            (Map) ZenvoNoPaySDK.pendingOrders.get(i));
                    if (json != null) {
                        JSONObject jsonObject = new JSONObject(json);
                        Message message = handler.obtainMessage();

                        // The server's code becomes the message what, so PayHandler's cases 1000,
                        // 1001 and 999 are these codes; case 1 comes only from requestAlipay.
                        message.what = jsonObject.getInt(ResponseKeys.CODE);
                        Bundle b = new Bundle();
                        b.putString("data", jsonObject.getString(ResponseKeys.DATA));
                        message.setData(b);
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    // A parse or network failure skips that order only; the loop and later timer
                    // runs continue.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dispatches on msg.what. Every message carries its text under "data": the Alipay result
     * string for case 1, the server's data field otherwise.
     */
    @SuppressLint("HandlerLeak")
    final class PayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String json = data.getString("data");
            JSONObject jsonObject = null;
            switch (msg.what) {
                // Alipay result
                case 1:
                    // requestAlipay left the button disabled, so it is re-enabled here whatever
                    // the result.
                    payButton.setClickable(true);
                    AlipayResult payResult = new AlipayResult(json);
                    String resultStatus = payResult.getResultStatus();

                    // Only status "9000" counts as paid: the balance part is deducted locally, the
                    // screen finishes and the SDK is told of success with the generated order id.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        deductBalance();
                        showToast("支付成功");
                        finish();
                        notifyPaySuccess();
                    } else {
                        // "8000" only shows a pending toast and reports nothing; any other status
                        // reports failure with the caller's order id.
                        if (TextUtils.equals(resultStatus, "8000")) {
                            showToast("支付结果确认中");
                        } else {
                            showToast("支付失败");
                            notifyPayFailure(orderInfo.getOrderId());
                        }
                    }
                    break;
                // order still being processed
                case 1000:
                    // The count spans all orders. With one pending order and the 10 s period, the
                    // 18th in-progress reply comes from the run about 170 s after the first,
                    // immediate run.
                    queryCount++;
                    if (queryCount == 18) {
                        Logger.error(TAG, "取消查询");
                        // Cancelling both stops further runs; the pending maps stay in the shared
                        // list.
                        pollTask.cancel();
                        pollTimer.cancel();
                        break;
                    }
                    Logger.error(TAG, "订单处理中,请稍候");
                    break;
                // order paid
                case 1001:

                    try {
                        // The data field is an object whose "sn" is matched against the values of
                        // each pending map, where "sn" holds the generated order id.
                        jsonObject = new JSONObject(json);
                        String sn = jsonObject.getString("sn");
                        for (int i = 0; i < ZenvoNoPaySDK.pendingOrders.size(); i++) {
                            if (((HashMap) ZenvoNoPaySDK.pendingOrders.get(i)).containsValue(sn)) {
                                // Removing and then breaking out keeps the index loop from
                                // skipping the next element; only the first map holding that value
                                // is removed.
                                ZenvoNoPaySDK.pendingOrders.remove(i);
                                Toast.makeText(AFPayType.this, "充值成功",
                                        Toast.LENGTH_SHORT).show();
                                notifyPaySuccess();
                                // The timer stops only when the list shared by all screens is
                                // empty.
                                if (ZenvoNoPaySDK.pendingOrders.size() == 0) {
                                    pollTask.cancel();
                                    Logger.error(TAG, "查询完毕");
                                    pollTimer.cancel();
                                }
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // order failed
                case 999:

                    try {
                        jsonObject = new JSONObject(json);
                        String sn = jsonObject.getString("sn");
                        for (int i = 0; i < ZenvoNoPaySDK.pendingOrders.size(); i++) {
                            // Matches the same way as case 1001, but only shows a failure toast;
                            // the SDK callback is not called.
                            if (((HashMap) ZenvoNoPaySDK.pendingOrders.get(i)).containsValue(sn)) {
                                ZenvoNoPaySDK.pendingOrders.remove(i);
                                Toast.makeText(AFPayType.this, "充值失败",
                                        Toast.LENGTH_SHORT).show();
                                if (ZenvoNoPaySDK.pendingOrders.size() == 0) {
                                    pollTask.cancel();
                                    Logger.error(TAG, "查询完毕");
                                    pollTimer.cancel();
                                }
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    // Any other code shows the raw data text as a long toast.
                    Toast.makeText(AFPayType.this, json, Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        }
    }

    /**
     * Every returning activity re-enables the pay button first. Card and Mo9 activities are told
     * apart by request code, while request codes 0 and 10 read results from respCode and
     * pay_result extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(this.getClass().getSimpleName(), "请求码:" + requestCode);
        Logger.info(this.getClass().getSimpleName(), "响应码:" + resultCode);
        payButton.setClickable(true);
        // A card activity returning 100 starts polling the created order, then this screen
        // finishes; other result codes leave the screen open with nothing reported.
        if (requestCode == REQUEST_CARD) {
            if (resultCode == 100) {
                startPollingOrder(orderInfo);
                finish();
                return;
            }
        } else if (requestCode == REQUEST_M9) {
            // The Mo9 page returning 200 just closes this screen; no callback fires here.
            if (resultCode == 200) {
                finish();
                return;
            }
        }
        else if (requestCode == 0) {
            // A null intent returns without any toast or report.
            if (data == null) {
                return;
            }
            String respCode = data.getExtras().getString("respCode");
            String errorCode = data.getExtras().getString("errorCode");
            String respMsg = data.getExtras().getString("respMsg");
            String str = "";
            // "00" is handled as success and "02" as a cancel with only a toast. "01" and "03" are
            // failures shown with error code and message, and any other code shows an empty toast.
            if (respCode.equals("00")) {
                str = "支付成功";
                deductBalance();
                finish();
                notifyPaySuccess();
            } else if (respCode.equals("02")) {
                str = "支付取消";
            } else if (respCode.equals("01")) {
                str = "支付失败" + ",错误码:" + errorCode + "原因:" + respMsg;
                notifyPayFailure(orderInfo.getOrderId());
            } else if (respCode.equals("03")) {
                str = "未知错误" + ",错误码:" + errorCode + "原因:" + respMsg;
                notifyPayFailure(orderInfo.getOrderId());
            }
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        } else if (requestCode == 10) {
            if (null == data) {
                return;
            }
            String msg = "";
            // The text is compared case-insensitively; values other than success and fail are only
            // logged.
            String str = data.getExtras().getString("pay_result");

            if (null != str) {
                Logger.info(this.getClass().getSimpleName(), "银联:" + str);
                if (str.equalsIgnoreCase("success")) {
                    msg = "支付成功";
                    deductBalance();
                    showToast(msg);
                    finish();
                    notifyPaySuccess();
                } else if (str.equalsIgnoreCase("fail")) {
                    msg = "支付失败";
                    showToast(msg);
                    notifyPayFailure(orderInfo.getOrderId());
                }
            }
        }
    }

    /**
     * Failure reports carry the merchant's own order id, while success reports carry the generated
     * id.
     */
    private void notifyPayFailure(String order_id) {
        if (payCallback != null) {
            payCallback.onPayFailure(order_id);
        }
    }

    /**
     * Reports the id returned by order/create, so it is only meaningful after createOrder
     * succeeded.
     */
    final void notifyPaySuccess() {
        if (payCallback != null) {
            payCallback.onPaySuccess(orderInfo.getGenerateOrderId());
        }
    }

    /**
     * Subtracts deductedAmount from the cached fmoney string and stores the result with two
     * decimals, e.g. "12.50" minus 3 gives "9.50". deductedAmount is 0 unless the balance box is
     * ticked, in which case the value is rewritten unchanged.
     */
    final void deductBalance() {
        // fmoney must hold a plain decimal number, or parseDouble throws before anything is
        // stored.
        double remaining = Double.parseDouble(userInfo.getFmoney()) - deductedAmount;
        Logger.info(this.getClass().getSimpleName(), "余额:" + userInfo.getFmoney());
        Logger.info(this.getClass().getSimpleName(), "被剪掉的金额:" + deductedAmount);
        userInfo.setFmoney(new DecimalFormat("0.00").format(remaining));
    }

    /**
     * The grid is redrawn after the change, so the selection is reset to the first item and its
     * title is put back in the pay button tag.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(getClass().getSimpleName(), "---------------");
        prePos = -1;
        selectedPos = 0;
        if (adapter.getCount() > 0) {
            payButton.setTag(adapter.getItemAt(selectedPos).title);
        }
        // Redraws the grid, which marks the first pay type, so the mark matches selectedPos.
        adapter.notifyDataSetChanged();
    }

    /**
     * Acts only on the pay button; other views fall through with no effect.
     */
    @Override
    protected final void onOtherClick(View view) {
        if (view == payButton) {
            // Exactly 0 means vouchers, possibly with balance, cover the whole fee, so no channel
            // is used; the -1 start value keeps this branch closed until the create reply arrives.
            if (remainingAmount == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        AFPayType.this);
                builder.setMessage("本次支付将从您的账户F币余额中扣除")
                        .setCancelable(true)
                        .setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Only vid and sn are signed; uid, uuid and ucid are added
                                        // after signing and travel unsigned.
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("vid", cpInfo.getAppId());
                                        params.put("sn",
                                                orderInfo.getGenerateOrderId());
                                        // Keys are joined in TreeMap order, e.g. "sn=X&vid=Y" once
                                        // the trailing & is dropped.
                                        TreeMap<String, String> sortedParams = new TreeMap<String, String>(
                                                params);
                                        StringBuffer signText = new StringBuffer();
                                        for (String key : sortedParams.keySet()) {
                                            signText.append(key + "="
                                                    + sortedParams.get(key) + "&");
                                        }
                                        signText.deleteCharAt(signText.length() - 1);
                                        params.put("sign", SignUtil.sign(signText.toString(),
                                                cpInfo.getAppKey()));
                                        params.put("uid", userInfo.getUid());
                                        params.put("uuid", userInfo.getUuid());
                                        params.put("ucid", userInfo.getUcid());
                                        HttpClient client = new HttpClient();
                                        client.request(AFPayType.this, UrlBuilder.build("anfan/pay"),
                                                new RequestCallback() {

                                                    @Override
                                                    public void onStart() {
                                                        // The button is disabled while the request runs, so
                                                        // a second tap cannot send another one before a
                                                        // reply arrives.
                                                        progressDialog.show();
                                                        payButton.setClickable(false);
                                                    }

                                                    @Override
                                                    public void onSuccess(String url, String response) {
                                                        progressDialog.dismiss();
                                                        payButton.setClickable(true);
                                                        try {
                                                            JSONObject jo = new JSONObject(response);
                                                            int code = jo.getInt(ResponseKeys.CODE);
                                                            String data = jo
                                                                    .getString(ResponseKeys.DATA);
                                                            // Code 300 is the only success: the local balance is
                                                            // deducted, the screen closes and success is
                                                            // reported. Other codes show the data text and
                                                            // report failure.
                                                            if (code == 300) {
                                                                deductBalance();
                                                                showToast(data);
                                                                finish();
                                                                notifyPaySuccess();
                                                            } else {
                                                                showToast(data);
                                                                notifyPayFailure(orderInfo
                                                                        .getOrderId());
                                                                return;
                                                            }
                                                        } catch (JSONException e) {
                                                            // A reply that is not JSON leaves the screen open
                                                            // and reports nothing.
                                                            e.printStackTrace();
                                                        }

                                                    }

                                                    @Override
                                                    public void onFailure(String url, String response) {
                                                        progressDialog.dismiss();
                                                        payButton.setClickable(true);

                                                    }

                                                }, params);
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                builder.create().show();
            } else {
                // The tag holds the selected grid title, so these strings must match the titles
                // createOrder gives the IconItems. A null tag, when there are no pay types,
                // matches no branch and the click does nothing.
                String curType = (String) payButton.getTag();
                if ("微信".equals(curType)) {
                    requestWxPay();
                } else if ("支付宝".equals(curType)) {
                    requestAlipay();
                } else if ("银联".equals(curType)) {
                    requestUnionPay();
                } else if ("手机充值卡".equals(curType)) {
                    Intent cardIntent = new Intent(AFPayType.this,
                            AFPayByPhoneCard.class);
                    cardIntent.putExtra("orderInfo", orderInfo);
                    startActivityForResult(cardIntent, REQUEST_CARD);
                } else if ("游戏点卡".equals(curType)) {
                    Intent cardIntent = new Intent(AFPayType.this,
                            AFPayByGameCard.class);
                    cardIntent.putExtra("orderInfo", orderInfo);
                    startActivityForResult(cardIntent, REQUEST_CARD);
                } else if ("Mo9".equals(curType)) {
                    requestMo9();
                }
            }
        }
    }

    /**
     * Posts a signed map to wxnow/sign; on code 0 the returned data string is handed to
     * IpaynowPlugin.pay with its confirm dialog switched on.
     */
    private void requestWxPay() {
        String url = "wxnow/sign";
        Map<String, String> params = new HashMap<String, String>();
        params.put("vid", cpInfo.getAppId());
        params.put("sn", orderInfo.getGenerateOrderId());
        params.put("ucid", userInfo.getUcid());
        DecimalFormat df = new DecimalFormat("0.00");
        // Unlike in requestAlipay and requestUnionPay, usef and ucid are inside the signed text
        // here, so the signed key order is sn, ucid, uid, usef, vid.
        params.put("usef", df.format(usedAmount));
        params.put("uid", userInfo.getUid());
        TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);
        StringBuilder signText = new StringBuilder();
        for (String key : sortedParams.keySet()) {
            signText.append(key + "=" + sortedParams.get(key) + "&");
        }
        signText.deleteCharAt(signText.length() - 1);
        params.put("sign", SignUtil.sign(signText.toString(), cpInfo.getAppKey()));
        HttpClient client = new HttpClient();
        client.request(AFPayType.this, UrlBuilder.build(url), new RequestCallback() {

            @Override
            public void onStart() {
                // Outside touches cannot dismiss the dialog while the request runs; both callbacks
                // switch that back on.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                payButton.setClickable(false);
            }

            @Override
            public void onSuccess(String url, String response) {
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.dismiss();
                try {
                    JSONObject jo = new JSONObject(response);
                    int code = jo.getInt(ResponseKeys.CODE);
                    String data = jo
                            .getString(ResponseKeys.DATA);
                    if (code == 0) {
                        IpaynowPlugin.setShowConfirmDialog(true);
                        // The button stays disabled after the hand-off; onActivityResult
                        // re-enables it for any returning activity.
                        IpaynowPlugin.pay(AFPayType.this.getActivity(), data);
                    } else {
                        payButton.setClickable(true);
                        showToast(data);
                    }
                } catch (JSONException e) {
                    payButton.setClickable(true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String url, String response) {
                payButton.setClickable(true);
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.dismiss();

            }

        }, params);
    }

    /**
     * Only calls through to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs once, from createContentView. Its reply sets the generated order id, balance, vouchers,
     * pay types and every amount field, so all pay requests depend on it having succeeded.
     */
    private void createOrder() {
        // Missing SDK info or a missing intent order leaves the screen with no order, no pay types
        // and remainingAmount at -1.
        if (null == cpInfo || null == userInfo || null == orderInfo) {
            return;
        }
        HttpClient client = new HttpClient();
        String url = UrlBuilder.build("order/create");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", userInfo.getUid());
        params.put("vid", cpInfo.getAppId());
        // All seven fields shown are signed; ucid is added after signing.
        params.put("notify_url", notifyUrl);
        params.put("vorderid", orderInfo.getOrderId());
        params.put("subject", orderInfo.getGoodsName());
        params.put("body", orderInfo.getGoodsDesc());
        params.put("fee", orderInfo.getPayAmount());
        TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);
        StringBuffer signText = new StringBuffer();
        for (String key : sortedParams.keySet()) {
            signText.append(key + "=" + sortedParams.get(key) + "&");
        }
        signText.deleteCharAt(signText.length() - 1);
        params.put("sign", SignUtil.sign(signText.toString(), cpInfo.getAppKey()));
        params.put("ucid", userInfo.getUcid());
        client.request(this,
                url,
                new RequestCallback() {
                    @Override
                    public void onSuccess(String url, String response) {
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt(ResponseKeys.CODE);
                            String data = jsonObject.getString(ResponseKeys.DATA);
                            // Code 34 is the success reply; its data field is itself JSON object
                            // text.
                            if (code == 34) {
                                Logger.info(getActivityName(), "创建订单成功");
                                JSONObject json = new JSONObject(data);
                                orderInfo.setGenerateOrderId(json
                                        .getString("zenvono_order_id"));
                                // The highlight spans the characters of the balance number, e.g.
                                // 5.0 prints as "5.0" and gives the range 0 to 3.
                                balance = json.getDouble("balance");
                                balanceText.setText(AppUtil.highlightText(
                                        new StringBuilder().append(balance)
                                                .append("(1个F币可抵扣1元)")
                                                .toString(), Color.RED, 0, String
                                                .valueOf(balance).length()));
                                JSONArray jsonArray = json
                                        .getJSONArray("paySupport");
                                JSONArray vcArray = json
                                        .getJSONArray("virtualCurrencies");

                                // getJSONArray throws when a key is missing, which lands in the
                                // catch below before any pay type is added.
                                if (vcArray != null && vcArray.length() > 0) {
                                    ArrayList<Voucher> vouchers = new ArrayList<Voucher>();
                                    for (int i = 0; i < vcArray.length(); i++) {
                                        Voucher v = Voucher.fromJson(vcArray
                                                .getJSONObject(i));
                                        if (v != null) {
                                            vouchers.add(v);
                                            // Totals add onto the field instead of resetting it,
                                            // which relies on createOrder running once per screen.
                                            virtualCurrencyTotal += Double
                                                    .parseDouble(v.getBalance());
                                        }
                                    }
                                    int count = 0;
                                    for (Voucher voucher : vouchers) {
                                        // Each voucher row is inserted into ll_main at index 4
                                        // plus its ordinal, so the rows keep reply order after the
                                        // first four children.
                                        LinearLayout mainLayout = (LinearLayout) findViewByName(rootLayout,
                                                "ll_main");
                                        LinearLayout voucherLayout = (LinearLayout) inflateLayoutByName("anfan_assign_fmoney");
                                        TextView tvVoucherName = (TextView) findViewByName(voucherLayout,
                                                "tv_assign_balance");
                                        tvVoucherName.setText(new StringBuilder().append(
                                                voucher.getVcName()).append("：")
                                                .toString());
                                        TextView tvBalance = (TextView) findViewByName(voucherLayout,
                                                "tv_balance");
                                        tvBalance.setText(AppUtil
                                                .highlightText(new StringBuilder()
                                                                .append(voucher.getBalance())
                                                                .append("\t  (")
                                                                .append(voucher.getTag())
                                                                .append(")")
                                                                .toString(), Color.RED,
                                                        0, voucher.getBalance()
                                                                .length()));

                                        mainLayout.addView(voucherLayout, 4 + count);
                                        count++;
                                    }
                                }
                                // Server names map to fixed icon indices 0 to 5. One server entry
                                // can yield two grid items, and unknown names are dropped.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String curType = jsonArray
                                                .getString(i);
                                        if (curType.equals("支付宝")) {
                                            IconItem item = new IconItem(
                                                    "支付宝",
                                                    payIcons.getDrawable(0));
                                            payTypes.add(item);
                                        } else if (curType
                                                .equals("微信")) {
                                            IconItem item = new IconItem(
                                                    "微信",
                                                    payIcons.getDrawable(1));
                                            payTypes.add(item);
                                        } else if (curType
                                                .equals("银联")) {
                                            IconItem item = new IconItem(
                                                    "银联",
                                                    payIcons.getDrawable(2));
                                            payTypes.add(item);
                                        } else if (curType.equals("汇付宝")) {
                                            IconItem cardItem = new IconItem(
                                                    "手机充值卡",
                                                    payIcons.getDrawable(3));
                                            IconItem gameItem = new IconItem(
                                                    "游戏点卡",
                                                    payIcons.getDrawable(4));
                                            payTypes.add(cardItem);
                                            payTypes.add(gameItem);
                                        } else if ("Mo9".equals(curType)) {
                                            IconItem mo9Item = new IconItem(
                                                    "Mo9", payIcons
                                                    .getDrawable(5));
                                            payTypes.add(mo9Item);
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // selectedPos is 0 here, so a click without choosing a type pays
                                // with the first listed one.
                                if (adapter.getCount() > 0) {
                                    payButton
                                            .setTag(adapter.getItemAt(selectedPos).title);
                                }
                                // After recycle the array must not be read again; no other method
                                // here reads it.
                                payIcons.recycle();
                                final double payAmount = Double.parseDouble(orderInfo.getPayAmount());
                                // Example: a fee of 10 with vouchers totalling 12 gives usedAmount
                                // 10 and remainingAmount 0, hiding the balance row and the grid.
                                // Vouchers totalling 4 give usedAmount 4 and remainingAmount 6.
                                if (virtualCurrencyTotal >= payAmount) {
                                    usedAmount = payAmount;
                                    remainingAmount = 0;
                                    balanceLayout.setVisibility(View.GONE);
                                    payTypeGrid.setVisibility(View.GONE);
                                } else {
                                    usedAmount = virtualCurrencyTotal;
                                    remainingAmount = payAmount - usedAmount;
                                    deductedAmount = 0;
                                    balanceLayout.setVisibility(View.VISIBLE);
                                    payTypeGrid.setVisibility(View.VISIBLE);
                                }
                                DecimalFormat df = new DecimalFormat("0.00");
                                String amountText = new StringBuilder()
                                        .append(df.format(remainingAmount))
                                        .append("元").toString();
                                // The offsets 5 and length+4 bracket the number between the
                                // five-character prefix "需要支付:" and 元; for "6.00元" that is 5 to 9.
                                payAmountText
                                        .setText(AppUtil
                                                .highlightText(
                                                        new StringBuilder()
                                                                .append("需要支付:")
                                                                .append(amountText)
                                                                .toString(),
                                                        Color.RED, 5, amountText
                                                                .length() + 4));
                                // Registered only after a successful reply, so ticking the box
                                // earlier changes no amount; payAmount is captured as final for
                                // the listener.
                                balanceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(
                                            CompoundButton buttonView,
                                            boolean isChecked) {
                                        if (isChecked) {
                                            // Fee 10, balance 3 and vouchers 2 give usedAmount 5,
                                            // deductedAmount 3 and remainingAmount 5. With balance
                                            // 9 instead they give usedAmount 10, deductedAmount 8
                                            // and remainingAmount 0 and hide the grid, which
                                            // switches the button to the balance flow.
                                            if (payAmount > balance + virtualCurrencyTotal) {
                                                Logger.info(getActivityName(), "被选中1");
                                                usedAmount = balance
                                                        + virtualCurrencyTotal;
                                                deductedAmount = balance;
                                                remainingAmount = payAmount
                                                        - usedAmount;
                                                payTypeGrid.setVisibility(View.VISIBLE);
                                            } else {
                                                Logger.info(getActivityName(), "被选中2");
                                                usedAmount = payAmount;
                                                deductedAmount = usedAmount
                                                        - virtualCurrencyTotal;
                                                remainingAmount = 0;
                                                payTypeGrid
                                                        .setVisibility(View.GONE);
                                            }
                                        } else {
                                            // Unticking goes back to vouchers only and clears
                                            // deductedAmount, so deductBalance subtracts nothing.
                                            Logger.info(getActivityName(), "没选中");
                                            usedAmount = virtualCurrencyTotal;
                                            remainingAmount = payAmount
                                                    - usedAmount;
                                            deductedAmount = 0;
                                            payTypeGrid.setVisibility(View.VISIBLE);
                                        }
                                        DecimalFormat df = new DecimalFormat(
                                                "0.00");
                                        String amountText = new StringBuilder()
                                                .append(df
                                                        .format(remainingAmount))
                                                .append("元").toString();
                                        payAmountText
                                                .setText(AppUtil
                                                        .highlightText(
                                                                new StringBuilder()
                                                                        .append("需要支付:")
                                                                        .append(amountText)
                                                                        .toString(),
                                                                Color.RED,
                                                                5,
                                                                amountText
                                                                        .length() + 4));
                                    }
                                });
                            } else if (code == 51) {
                                showToast(data);
                                finish();
                                notifyPayFailure(orderInfo.getOrderId());
                            } else {
                                showToast(data);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String url, String response) {
                        // A failed request only hides the dialog.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onStart() {
                        Logger.info(TAG, "创建订单....");
                        progressDialog.show();
                    }
                }, params);
    }

    @Override
    public final String getTitleText() {
        return "支付订单";
    }

    /**
     * Reads orderInfo and notifyUrl from the intent and binds the views. createOrder is called
     * last because its callbacks use the views, adapter, icons and dialog set up here.
     */
    @Override
    public final View createContentView() {
        Intent intent = getIntent();
        payTypes = new ArrayList<IconItem>();
        orderInfo = intent.getParcelableExtra("orderInfo");
        notifyUrl = intent.getStringExtra("notifyUrl");
        rootLayout = (RelativeLayout) inflateLayoutByName("anfan_pay_type");
        goodsNameText = (TextView) findViewByName(rootLayout, "tv_goods_name");
        amountText = (TextView) findViewByName(rootLayout, "tv_amount");
        balanceLayout = (LinearLayout) findViewByName(rootLayout, "ll_balance");
        balanceText = (TextView) findViewByName(balanceLayout, "tv_balance");
        balanceCheckBox = (CheckBox) findViewByName(balanceLayout, "cb_amount");
        payAmountText = (TextView) findViewByName(rootLayout, "tv_pay_amount");
        payButton = (Button) findViewByName(rootLayout, "bt_pay");
        payHintText = (TextView) findViewByName(rootLayout, "tv_pay_hint");
        payHintText.setText(String.format(getStringByName("anfan_pay_hint"),
                ServiceConfig.getServicePhone()));
        // The intent must carry orderInfo, since it is used here before createOrder's null check.
        goodsNameText.setText(orderInfo.getGoodsName());
        amountText.setText(new StringBuilder().append(orderInfo.getPayAmount())
                .append("元").toString());
        payTypeGrid = (MyGridView) findViewByName(rootLayout, "gv_pay_type");
        payIcons = getResources().obtainTypedArray(
                ResUtil.getArrayId(this, "anfan_pay_icons"));

        adapter = new PayTypeAdapter(this, payTypes);
        payTypeGrid.setAdapter(adapter);
        payTypeGrid.setOnItemClickListener(this);
        payButton.setOnClickListener(this);
        // Unchecked before any listener is set, so no amount logic runs here.
        balanceCheckBox.setChecked(false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("提交中...");
        progressDialog.setCanceledOnTouchOutside(true);
        createOrder();
        return rootLayout;
    }

    /**
     * Queues one signed query map per call in the shared static pendingOrders, then schedules the
     * poll task at once and every 10 s. The map's sn is the value PayHandler matches against
     * replies.
     */
    private void startPollingOrder(OrderInfo order) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sn", order.getGenerateOrderId());
        map.put("uid", userInfo.getUid());
        map.put("vid", cpInfo.getAppId());
        TreeMap<String, String> sortedParams = new TreeMap<String, String>(map);
        StringBuffer signText = new StringBuffer();
        for (String key : sortedParams.keySet()) {
            signText.append(key + "=" + sortedParams.get(key) + "&");
        }
        signText.deleteCharAt(signText.length() - 1);
        map.put("sign", SignUtil.sign(signText.toString(), cpInfo.getAppKey()));
        map.put("ucid", userInfo.getUcid());
        ZenvoNoPaySDK.pendingOrders.add(map);

        // The timer and the task are created once per activity and reused across calls.
        if (pollTimer == null) {
            pollTimer = new Timer();
        }
        if (pollTask == null) {
            pollTask = new OrderPollTask();
        }
        try {
            // Timer.schedule throws IllegalStateException if the task was already scheduled or the
            // timer cancelled. The catch keeps that from stopping the finish in onActivityResult,
            // and the map stays queued.
            pollTimer.schedule(pollTask, 0, 1000 * 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the selected background from the previous child to the tapped one and stores the
     * tapped title in the pay button tag, which onOtherClick dispatches on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        prePos = selectedPos;
        Logger.info(this.getClass().getSimpleName(), "mPrePos::" + prePos);
        // getChildAt indexes the grid's current children, so the stored position is used as a
        // child index here.
        View preView = parent.getChildAt(prePos);
        preView.setBackgroundResource(ResUtil.getDrawableId(this,
                "af_paytype_normal_bg"));
        view.setBackgroundResource(ResUtil.getDrawableId(this, "af_paytype_sel"));
        selectedPos = position;
        String curType = adapter.getItemAt(position).title;
        Logger.info(this.getClass().getSimpleName(), "curType:" + curType);
        payButton.setTag(curType);
        Logger.info(this.getClass().getSimpleName(), "mClickedPos::"
                + selectedPos);
        // Tapping position 5 with the balance box ticked unticks it, and the checkbox listener
        // then restores voucher-only amounts.
        if (selectedPos == 5 && balanceCheckBox.isChecked()) {
            Logger.info(this.getClass().getSimpleName(), "取消选中");
            balanceCheckBox.setChecked(false);
        }
    }

    /**
     * Signs vid, sn and uid, adds usef and ucid unsigned, and posts to alipay/sign; a code 22
     * reply carries the order string that PayTask.pay takes.
     */
    private void requestAlipay() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("vid", cpInfo.getAppId());
        params.put("sn", orderInfo.getGenerateOrderId());
        params.put("uid", userInfo.getUid());
        TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);
        StringBuilder signText = new StringBuilder();
        for (String key : sortedParams.keySet()) {
            signText.append(key + "=" + sortedParams.get(key) + "&");
        }
        signText.deleteCharAt(signText.length() - 1);
        params.put("sign", SignUtil.sign(signText.toString(), cpInfo.getAppKey()));
        DecimalFormat df = new DecimalFormat("0.00");
        params.put("usef", df.format(usedAmount));
        params.put("ucid", userInfo.getUcid());
        HttpClient client = new HttpClient();
        String url = UrlBuilder.build("alipay/sign");
        client.request(AFPayType.this, url, new RequestCallback() {
            @Override
            public void onSuccess(String url, String response) {
                Logger.info(getActivityName(), "请求成功");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt(ResponseKeys.CODE);
                    String data = jsonObject.getString(ResponseKeys.DATA);
                    if (code == 22) {
                        final String payInfo = data;
                        // PayTask.pay is called on a new thread, and its result string is posted
                        // to handler as what 1 for handling on the handler's thread.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    PayTask alipay = new PayTask(AFPayType.this);
                                    String result = alipay.pay(payInfo);
                                    Message msg = handler.obtainMessage();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data", result);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    // If pay throws, no message is sent and the button stays
                                    // disabled.
                                    e.printStackTrace();
                                }
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        payButton.setClickable(true);
                        showToast(data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    payButton.setClickable(true);
                }
            }

            @Override
            public void onFailure(String url, String response) {
                Logger.info(getActivityName(), "请求错误");
                payButton.setClickable(true);
            }

            // Unlike the other channels, no progress dialog is shown; only the button is disabled.
            @Override
            public void onStart() {
                Logger.info(getActivityName(), "请求开始");
                payButton.setClickable(false);
            }
        }, params);

    }

    /**
     * Signs the same fields as requestAlipay and posts to unionpay/sign; code 40 passes the
     * returned data to UPPayAssistEx.startPayByJAR with "00" as the last argument.
     */
    private void requestUnionPay() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("vid", cpInfo.getAppId());
        params.put("sn", orderInfo.getGenerateOrderId());
        params.put("uid", userInfo.getUid());
        TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);
        StringBuilder signText = new StringBuilder();
        for (String key : sortedParams.keySet()) {
            signText.append(key + "=" + sortedParams.get(key) + "&");
        }
        signText.deleteCharAt(signText.length() - 1);
        params.put("sign", SignUtil.sign(signText.toString(), cpInfo.getAppKey()));
        DecimalFormat df = new DecimalFormat("0.00");
        params.put("usef", df.format(usedAmount));
        params.put("ucid", userInfo.getUcid());
        HttpClient client = new HttpClient();
        String url = UrlBuilder.build("unionpay/sign");
        client.request(AFPayType.this, url, new RequestCallback() {

            @Override
            public void onStart() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                payButton.setClickable(false);
            }

            @Override
            public void onSuccess(String url, String response) {
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.dismiss();
                try {
                    JSONObject jo = new JSONObject(response);
                    int code = jo.getInt(ResponseKeys.CODE);
                    String data = jo.getString(ResponseKeys.DATA);
                    if (code == 40) {
                        UPPayAssistEx.startPayByJAR(AFPayType.this,
                                PayActivity.class, null, null, data, "00");
                    } else {
                        // Failure codes show the text and re-enable the button; success leaves it
                        // disabled until onActivityResult.
                        payButton.setClickable(true);
                        showToast(data);
                    }
                } catch (JSONException e) {
                    payButton.setClickable(true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String url, String response) {
                payButton.setClickable(true);
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.dismiss();
            }
        }, params);
    }


    /**
     * Signs vid, sn, uid and usef, adds ucid after, and posts to mo9/sign. Code 50 opens AFPayByM9
     * under REQUEST_M9 with the returned text as its url extra.
     */
    private void requestMo9() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("vid", cpInfo.getAppId());
        params.put("sn", orderInfo.getGenerateOrderId());
        params.put("uid", userInfo.getUid());
        DecimalFormat df = new DecimalFormat("0.00");
        params.put("usef", df.format(usedAmount));
        TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);
        StringBuilder signText = new StringBuilder();
        for (String key : sortedParams.keySet()) {
            signText.append(key + "=" + sortedParams.get(key) + "&");
        }
        signText.deleteCharAt(signText.length() - 1);
        params.put("sign", SignUtil.sign(signText.toString(), cpInfo.getAppKey()));
        params.put("ucid", userInfo.getUcid());
        HttpClient client = new HttpClient();
        String url = UrlBuilder.build("mo9/sign");
        client.request(this, url, new RequestCallback() {

            @Override
            public void onStart() {
                payButton.setClickable(false);
            }

            @Override
            public void onSuccess(String url, String response) {
                // The button is re-enabled on every reply, so unlike the other channels it is
                // clickable again while AFPayByM9 is open.
                payButton.setClickable(true);
                try {
                    JSONObject jo = new JSONObject(response);
                    int code = jo.getInt(ResponseKeys.CODE);
                    String data = jo.getString(ResponseKeys.DATA);
                    if (code == 50) {
                        Logger.info(TAG, "签名成功");
                        Intent intent = new Intent();
                        intent.setClass(AFPayType.this, AFPayByM9.class);
                        intent.putExtra("url", data);
                        startActivityForResult(intent, REQUEST_M9);
                    } else {
                        showToast(data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String url, String response) {
                payButton.setClickable(true);
            }
        }, params);
    }

    /**
     * The superclass handles the back press first, then the SDK is told of the cancel; leaving
     * through finish() after a result never calls onPayCancel.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        notifyCancel();
    }

    /**
     * Like the other notify methods, it does nothing when no PayCallback was registered.
     */
    private void notifyCancel() {
        if (payCallback != null) {
            payCallback.onPayCancel();
        }
    }
}
