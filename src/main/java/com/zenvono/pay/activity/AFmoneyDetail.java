/*
 * Shows the user's F币 total and a balance for each voucher. createContentView inflates the
 * container and the top balance text, and onInitData requests the virtualCurrencies endpoint with
 * the user's ucid and the app id. On a zero code, the callback writes the total and inserts one
 * inflated row per voucher into the container. A failure or any other code leaves the layout as
 * inflated.
 */
package com.zenvono.pay.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.entity.Voucher;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.util.AppUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * F币详情
 */
public class AFmoneyDetail extends BaseActivity {

    private LinearLayout container;
    /**
     * Both fields are read at construction, and onInitData dereferences both without a check.
     */
    private CPInfo cpInfo = ZenvoNoPaySDK.getCPInfo();
    private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();
    private TextView balanceText;

    @Override
    public final String getTitleText() {
        return "F币详情";
    }

    @Override
    public final View createContentView() {
        // The root must be a LinearLayout because voucher rows are added to it by index.
        container = (LinearLayout) inflateLayoutByName("anfan_f_money_detail");
        balanceText = (TextView) findViewByName(container, "tv_balance");
        return container;
    }

    @Override
    protected final void onInitData() {
        HttpClient httpClient = new HttpClient();
        String url = "info/virtualCurrencies";
        String builderUrl = UrlBuilder.build(url);
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(String extraData, String responseData) {
                try {
                    JSONObject object = new JSONObject(responseData);
                    int code = object.getInt(ResponseKeys.CODE);
                    if (code == 0) {
                        // getString coerces a nested object to its JSON text, so this parses "msg"
                        // whether it arrives as an object or as a string holding JSON.
                        JSONObject msg = new JSONObject(object.getString(ResponseKeys.MSG));
                        // The number is turned into text with String.valueOf, so 12 shows as
                        // "12.0F币".
                        String balance=String.valueOf(msg.getDouble("balance"));
                        balanceText.setText(balance+"F币");
                        JSONArray  array=msg.getJSONArray("virtualCurrencies");
                        if(array!=null&&array.length()>0){
                            for(int i=0;i<array.length();i++){
                                Voucher voucher=Voucher.fromJson(array.getJSONObject(i));
                                // Each voucher gets its own row from the item layout. The local
                                // balanceText is the row's view and shadows the field.
                                LinearLayout layout=(LinearLayout)inflateLayoutByName("anfan_item_fmoney_detail");
                                TextView nameText=(TextView)findViewByName(layout,"tv_assign_balance");
                                TextView balanceText=(TextView)findViewByName(layout,"tv_balance");
                                nameText.setText(voucher.getVcName()+"：");
                                // Only the leading balance is red; the tab, spaces and bracketed
                                // tag keep the default color. For example, balance "5" with tag
                                // "x" gives "5\t  (x)" with only "5" highlighted.
                                balanceText.setText(AppUtil.highlightText(voucher.getBalance()+"\t  ("+voucher.getTag()+")",Color.RED,0,voucher.getBalance().length()));
                                // Rows are inserted in server order from index 2, after the
                                // container's first two children, so three vouchers land at 2, 3
                                // and 4.
                                container.addView(layout,2+i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String extraData, String responseData) {

            }

            @Override
            public void onStart() {

            }
        };
        String ucid = userInfo.getUcid();
        String appId = cpInfo.getAppId();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ucid", ucid);
        // The app id is sent under the key "vid".
        params.put("vid", appId);
        httpClient.send(this, builderUrl, callback, params);
    }
}
