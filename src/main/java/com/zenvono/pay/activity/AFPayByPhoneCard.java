/*
 * Collects a phone recharge card payment: the user picks a carrier from a spinner, picks one of
 * five fixed amounts from a grid, enters a card number and password, and the pay button posts a
 * signed request for the current order. Carrier and amount are kept in selectedCardType and
 * selectedValue. createContentView sets both to their first entries, and the spinner and grid
 * listeners update them. The adapter draws the check mark from selectedPosition, which the
 * listeners move. A server code of 100 or 98 closes the screen with result 100, and any other code
 * shows the returned message.
 */
package com.zenvono.pay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.crypto.SignUtil;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.pay.view.MyGridView;
import com.zenvono.pay.view.SeePWDEditText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述 手机点卡
 * 
 * 用于展示手机点卡支付
 */
public class AFPayByPhoneCard extends BaseActivity {

    /**
     * Amounts are kept as strings and sent as parValue unchanged; their order is the order of the
     * grid cells.
     */
    private String[] amountValues = new String[]{"10", "20", "30", "50", "100"};
    private String[] carrierNames = new String[]{"移动卡", "联通卡", "电信卡"};
    /**
     * carrierIds[i] is the cardType sent for carrierNames[i]; for example, the second spinner row
     * sends 14.
     */
    private int[] carrierIds = new int[]{13, 14, 15};

    /**
     * Its trimmed text is sent as cardSN.
     */
    EditText phoneNumberInput;
    SeePWDEditText passwordInput;
    Spinner carrierSpinner;

    /**
     * Read from the launching intent's "orderInfo" extra; its generated order id is sent as sn.
     */
    private OrderInfo orderInfo;
    /**
     * Shown from onStart and dismissed on success or failure.
     */
    private ProgressDialog progressDialog;

    /**
     * Made unclickable while a request is in flight.
     */
    Button payButton;

    private MyGridView amountGrid;
    private PhoneCardAmountAdapter amountAdapter;

    /**
     * Grid position that held the check mark before the latest amount click.
     */
    private int previousPosition;

    /**
     * Grid position of the checked amount; set back to 0 when the carrier changes.
     */
    private int selectedPosition;

    /**
     * Amount sent as parValue; every assignment takes it from amountValues.
     */
    private String selectedValue;

    /**
     * @see #carrierIds
     */
    private int selectedCardType;

    /**
     * Supplies the app id sent as vid and the key used for signing.
     */
    private CPInfo cpInfo = ZenvoNoPaySDK.getCPInfo();
    /**
     * Supplies ucid, which is added after signing and so is not covered by the signature.
     */
    UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();

    /**
     * Same relative path as the game card screen.
     */
    final String apiPath = "heepay/card";

    /**
     * Handles the pay button: checks the inputs, builds and signs the parameter map, and posts it,
     * with the callback driving the button, the progress dialog and the screen result.
     */
    @Override
    protected void onOtherClick(View v) {
        if (v == payButton) {
            final String phoneNumber = phoneNumberInput.getText().toString()
                    .trim();
            final String cardPassword = passwordInput.getText().toString()
                    .trim();

            // Inputs are trimmed first, so input made only of spaces counts as empty and the
            // request is not sent.
            if (phoneNumber.equals("") || cardPassword.equals("")) {
                showToast("卡号和密码不能为空");
                return;
            }
            final Map<String, String> params = new HashMap<String, String>();
            params.put("vid", cpInfo.getAppId());
            params.put("sn", orderInfo.getGenerateOrderId());
            // Sends the carrier id, not the spinner position; by default this is the first
            // carrier's id, 13.
            params.put("cardType", selectedCardType + "");
            params.put("cardSN", phoneNumber);
            params.put("cardPwd", cardPassword);
            params.put("parValue", selectedValue);
            // sign over the parameters sorted by key, joined as key=value&...
            TreeMap treeMap = new TreeMap(params);
            StringBuffer stringBuffer = new StringBuffer();
            Set set = treeMap.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = (String) treeMap.get(key);
                stringBuffer.append(key + "=" + value + "&");
            }
            // Drops the trailing '&'. The six keys give the order cardPwd, cardSN, cardType,
            // parValue, sn, vid.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            // The sign entry is added after the string is built, so it does not sign itself.
            params.put("sign",
                    SignUtil.sign(stringBuffer.toString(), cpInfo.getAppKey()));
            params.put("ucid", userInfo.getUcid());
            // The post is asynchronous; the callback below runs when the request starts, finishes
            // or fails.
            new HttpClient().post(this, UrlBuilder.build(apiPath),
                    new RequestCallback() {

                        @Override
                        public void onStart() {
                            progressDialog.show();
                            // Blocks repeat taps until the request ends.
                            payButton.setClickable(false);
                        }

                        @Override
                        public void onSuccess(
                                String url,
                                String result) {
                            progressDialog.dismiss();
                            payButton.setClickable(true);
                            try {
                                // A JSON error, such as a missing code or msg key, is only printed
                                // and the screen stays open.
                                JSONObject jsonResponse = new JSONObject(result);
                                int code = jsonResponse.getInt(ResponseKeys.KEY_CODE);
                                String message = jsonResponse.getString(ResponseKeys.KEY_MSG);
                                // Code 100 shows a fixed notice that the order has been submitted,
                                // then finishes with result 100.
                                if (100 == code) {
                                    Toast.makeText(
                                            AFPayByPhoneCard.this,
                                            "订单已提交，请稍等",
                                            Toast.LENGTH_LONG).show();
                                    setResult(100);
                                    finish();
                                } else if (98 == code) {
                                    Toast.makeText(
                                            AFPayByPhoneCard.this,
                                            url,
                                            Toast.LENGTH_LONG).show();
                                    setResult(100);
                                    finish();
                                } else {
                                    // Any other code keeps the screen open and shows the server's
                                    // message.
                                    showToast(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(
                                String url,
                                String error) {
                            // On failure only the dialog and the button are restored; no message
                            // is shown.
                            progressDialog.dismiss();
                            payButton.setClickable(true);

                        }
                    }, params);
        }
    }

    @Override
    public String getTitleText() {
        return "返回";
    }

    /**
     * Builds the screen and sets the carrier and amount defaults. It must run before any click,
     * because it assigns every view field that the listeners and onOtherClick read.
     */
    @Override
    public View createContentView() {
        orderInfo = this.getIntent().getParcelableExtra(
                "orderInfo");
        View view = inflateLayoutByName("anfan_pay_phone_card");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");

        // Defaults match spinner position 0 and grid position 0, so paying without touching either
        // sends carrier 13 and amount 10.
        selectedCardType = carrierIds[0];

        selectedValue = amountValues[0];

        payButton = (Button) findViewByName(view,
                "anfan_recharge_shouji_paybtn");

        phoneNumberInput = (EditText) findViewByName(view,
                "anfan_recharge_shouji_num");

        passwordInput = (SeePWDEditText) findViewByName(view,
                "anfan_recharge_shouji_pass");

        carrierSpinner = (Spinner) findViewByName(view,
                "anfan_recharge_shouji_spinner");
        // Drop-down rows highlight the current selection with white text on a colored background;
        // all other rows get dark text on white.
        ArrayAdapter adapter = new ArrayAdapter(this,
                ResUtil.getLayoutId(this, "anfan_pay_spinner_view"),
                carrierNames) {
            @Override
            public View getDropDownView(
                    int position,
                    View convertView,
                    ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = inflateLayoutByName("anfan_pay_spinner_drop_view");
                }
                TextView tv = (TextView) view;
                tv.setText((String) this.getItem(position));
                if (carrierSpinner.getSelectedItemPosition() == position) {
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    tv.setBackgroundColor(Color.parseColor("#39C5A9"));
                } else {
                    tv.setTextColor(Color.parseColor("#333333"));
                    tv.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return view;
            }
        };
        carrierSpinner.setAdapter(adapter);
        carrierSpinner.setSelection(0, true);

        carrierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                // The spinner position picks the id; for example, position 2 sends 15.
                selectedCardType = carrierIds[position];

                // A carrier change restarts the amount choice: the mark is cleared on the old cell
                // and set on the first cell, and the amount returns to the first entry.
                RelativeLayout parentView = (RelativeLayout) amountGrid
                        .getChildAt(selectedPosition);
                parentView.getChildAt(0).setSelected(false);

                RelativeLayout rl = (RelativeLayout) amountGrid.getChildAt(0);
                rl.getChildAt(0).setSelected(true);
                selectedPosition = 0;
                selectedValue = amountValues[0];
                // Clears both inputs so a number typed for one carrier is not sent under another.
                phoneNumberInput.setText("");
                passwordInput.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        amountGrid = (MyGridView) findViewByName(view,
                "anfan_recharge_shouji__gv");

        amountAdapter = new PhoneCardAmountAdapter();

        amountGrid.setAdapter(amountAdapter);
        // Gives the grid focus when the screen is built.
        amountGrid.requestFocus();
        amountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("ShowToast")
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                // Records the old position before overwriting it, so the old cell's mark can be
                // cleared.
                previousPosition = selectedPosition;
                selectedPosition = position;
                // The amount follows the tapped position; for example, tapping the fourth cell
                // sets "50".
                selectedValue = amountValues[position];
                RelativeLayout parentView = (RelativeLayout) amountGrid
                        .getChildAt(previousPosition);
                parentView.getChildAt(0).setSelected(false);
                RelativeLayout rl = (RelativeLayout) view;
                ImageView mark = (ImageView) rl.getChildAt(0);
                mark.setSelected(true);
            }
        });

        payButton.setOnClickListener(this);

        return view;
    }

    /**
     * Renders the five amounts from amountValues. getItem and getItemId return the position; no
     * per-adapter state is kept.
     */
    private final class PhoneCardAmountAdapter extends BaseAdapter {

        public PhoneCardAmountAdapter() {
        }

        @Override
        public int getCount() {
            return amountValues.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Reuses the game card item layout, so both screens share the same cell look and
                // child ids.
                view = inflateLayoutByName("anfan_pay_game_card_item");
            }
            TextView textView = (TextView) findViewByName(view,
                    "anfan_recharge_item_tv");

            ImageView imageView = (ImageView) findViewByName(view,
                    "anfan_recharge_item_iv");

            // Only the chosen amount is checked, on first render and on every redraw. The click
            // listeners move the check mark.
            imageView.setSelected(position == selectedPosition);
            // Shows the amount followed by the yuan sign, for example "100" displays as 100元.
            textView.setText(amountValues[position] + "元");
            return view;
        }
    }
}
