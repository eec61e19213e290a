/*
 * Collects a prepaid game card payment: the user picks a card type from a spinner, picks a face
 * value from a grid, enters a card number and password, and the pay button posts a signed request
 * for the current order. createContentView builds the views and three parallel tables (names,
 * denomination arrays, type ids) that share one index. selectCardType switches all of them
 * together when the spinner changes. The grid adapter and the item click listener both read and
 * write selectedAmountIndex, which onOtherClick uses to look up the face value. A server code of
 * 100 or 98 closes the screen with result 100, and any other code shows the returned message.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.zenvono.pay.view.ClearEditText;
import com.zenvono.pay.view.MyGridView;
import com.zenvono.pay.view.SeePWDEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述 游戏点卡
 */
public class AFPayByGameCard extends BaseActivity {

    /**
     * Read from the launching intent's "orderInfo" extra in createContentView; its generated order
     * id is sent as sn.
     */
    OrderInfo orderInfo;

    /**
     * Made unclickable while a request is in flight and clickable again on success or failure.
     */
    Button payButton;

    ClearEditText cardNumberInput;

    SeePWDEditText cardPasswordInput;

    /**
     * Lists cardTypeNames; its position is the index into amountsByCardType and cardTypeIds.
     */
    Spinner cardTypeSpinner;

    /**
     * Shows the denominations of the selected card type; its adapter is replaced on every card
     * type change.
     */
    private MyGridView amountGrid;

    /**
     * Face values of each card type, named after the card.
     */
    private int[] sohuAmounts;
    private int[] zhengtuAmounts;
    private int[] junnetAmounts;
    private int[] shandaAmounts;
    private int[] neteaseAmounts;
    private int[] wanmeiAmounts;
    private int[] jiuyouAmounts;
    private int[] qqCoinAmounts;
    private int[] guangyuAmounts;
    /**
     * Spinner labels; entry i must line up with entry i of amountsByCardType and cardTypeIds, so
     * index 0 pairs with junnetAmounts and id 10.
     */
    private String[] cardTypeNames;

    GameCardAmountAdapter amountAdapter;

    /**
     * Raw list of int[] denomination arrays in spinner order; entries are cast back to int[] when
     * read.
     */
    List amountsByCardType;

    /**
     * Position of the checked face value within the current denomination array; reset to 0
     * whenever the card type changes.
     */
    private int selectedAmountIndex = 0;

    /**
     * Spinner position of the current card type; its default of 0 matches the first spinner entry.
     */
    private int selectedCardType;

    /**
     * Ids sent as cardType, indexed in the same order as cardTypeNames.
     */
    int[] cardTypeIds;

    private int selectedCardTypeId;

    private ProgressDialog progressDialog;

    /**
     * Face value sent as parValue; recomputed on each pay click from the current type and amount
     * indices.
     */
    int selectedValue;

    /**
     * Grid position that held the check mark before the latest item click.
     */
    int previousPosition;

    /**
     * Read when the activity is constructed; supplies the app id sent as vid and the key used for
     * signing.
     */
    CPInfo cpInfo = ZenvoNoPaySDK.getCPInfo();
    /**
     * Supplies ucid, which is added after signing and so is not covered by the signature.
     */
    UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();

    /**
     * Relative path resolved by UrlBuilder; the phone card screen posts to the same path.
     */
    final String apiPath = "heepay/card";

    /**
     * Handles the pay button: checks the inputs, builds and signs the parameter map, and posts it,
     * with the callback driving the button, the progress dialog and the screen result.
     */
    @Override
    protected void onOtherClick(View v) {
        if (v == payButton) {
            // Looks up the face value from the two indices; for example, type index 2 with amount
            // index 1 gives neteaseAmounts[1] = 30.
            selectedValue = ((int[]) amountsByCardType.get(selectedCardType))[selectedAmountIndex];
            final String cardNumber = cardNumberInput.getText().toString()
                    .trim();
            final String cardPassword = cardPasswordInput.getText().toString()
                    .trim();
            // Both inputs are trimmed first, so input made only of spaces counts as empty and
            // nothing is sent.
            if (cardNumber.equals("") || cardPassword.equals("")) {
                showToast("卡号和密码不能为空");
                return;
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("vid", cpInfo.getAppId());
                params.put("sn", orderInfo.getGenerateOrderId());
                // The numeric id is turned into a string because every map value must be a String
                // for signing and posting.
                String cardTypeId = selectedCardTypeId + "";
                
                //卡类型
                params.put("cardType", cardTypeId);
                
                //卡号
                params.put("cardSN", cardNumber);
                
                //密码
                params.put("cardPwd", cardPassword);
                
                //面值
                params.put("parValue", selectedValue + "");
                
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
                // Drops the trailing '&'. The map holds six distinct keys here, so the buffer is
                // never empty, and the key order gives
                // cardPwd=…&cardSN=…&cardType=…&parValue=…&sn=…&vid=….
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                // The sign entry is added only after the string is built, so it is not part of
                // what it signs.
                params.put("sign",
                        SignUtil.sign(stringBuffer.toString(), cpInfo.getAppKey()));
                params.put("ucid", userInfo.getUcid());
                // The post is asynchronous; the callback below runs when the request starts,
                // finishes or fails.
                new HttpClient().post(this, UrlBuilder.build(apiPath),
                        new RequestCallback() {

                            @Override
                            public void onStart() {
                                // Blocks repeat taps for as long as the request runs.
                                payButton.setClickable(false);
                                progressDialog.show();
                            }

                            @Override
                            public void onSuccess(String url, String result) {
                                payButton.setClickable(true);
                                progressDialog.dismiss();
                                try {
                                    // A JSON error, such as a missing code or msg key, is only
                                    // printed; the dialog is already dismissed and the screen
                                    // stays open.
                                    JSONObject jsonObject = new JSONObject(
                                            result);
                                    int code = jsonObject.getInt(ResponseKeys.KEY_CODE);
                                    String message = jsonObject
                                            .getString(ResponseKeys.KEY_MSG);
                                    // Code 100 shows a fixed notice that the order has been
                                    // submitted, then finishes with result 100.
                                    if (100 == code) {
                                        Toast.makeText(
                                                AFPayByGameCard.this,
                                                "订单已提交，请稍等",
                                                Toast.LENGTH_LONG).show();
                                        setResult(100);
                                        finish();
                                    } else if (98 == code) {
                                        Toast.makeText(
                                                AFPayByGameCard.this,
                                                url,
                                                Toast.LENGTH_LONG).show();
                                        setResult(100);
                                        finish();
                                    }
                                    else {
                                        // Any other code keeps the screen open and shows the
                                        // server's message so the user can correct the input.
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
                                // On failure only the button and the dialog are restored; no
                                // message is shown.
                                payButton.setClickable(true);
                                progressDialog.dismiss();
                            }
                        }, params);
            }
        }
    }

    /**
     * Called by the spinner listener. It switches the type index, type id and denomination list
     * together, resets the amount to the first entry and clears both inputs. An index outside the
     * nine entries throws.
     */
    public void selectCardType(int index) {
        int[] denominations = (int[]) amountsByCardType.get(index);
        selectedAmountIndex = 0;
        selectedCardType = index;
        selectedCardTypeId = cardTypeIds[index];
        // The new adapter draws with selectedAmountIndex already 0, so the first amount of the new
        // type is the one checked.
        amountAdapter = new GameCardAmountAdapter(denominations);
        amountGrid.setAdapter(amountAdapter);
        cardNumberInput.setText("");
        cardPasswordInput.setText("");
    }

    /**
     * Moves the check mark from the grid child at the old index to the clicked view and records
     * the new index.
     */
    final class GameGridItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id) {
            previousPosition = selectedAmountIndex;
            // Each cell is a RelativeLayout whose first child is the check mark ImageView.
            RelativeLayout parentView = (RelativeLayout) amountGrid
                    .getChildAt(previousPosition);
            parentView.getChildAt(0).setSelected(false);
            RelativeLayout rl = (RelativeLayout) view;
            selectedAmountIndex = position;
            ImageView mark = (ImageView) (rl.getChildAt(0));
            mark.setSelected(true);
        }
    }

    /**
     * Renders one denomination per cell. getItem and getItemId return the position; the value
     * itself is read from amounts.
     */
    private final class GameCardAmountAdapter extends BaseAdapter {

        int[] amounts;

        public GameCardAmountAdapter(int[] sets) {
            amounts = sets;
        }

        @Override
        public int getCount() {
            return amounts.length;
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
                // Recycled views are reused, so the mark and text below are set again on every
                // call.
                view = inflateLayoutByName("anfan_pay_game_card_item");
            }
            TextView textView = (TextView) findViewByName(view,
                    "anfan_recharge_item_tv");

            ImageView imageView = (ImageView) findViewByName(view,
                    "anfan_recharge_item_iv");

            // Only the chosen amount is checked, on first render and on every redraw. The item
            // click listener moves the check mark.
            imageView.setSelected(position == selectedAmountIndex);
            // Shows the value followed by the yuan sign, for example 50 displays as 50元.
            textView.setText(amounts[position] + "元");
            return view;
        }
    }

    @Override
    public String getTitleText() {
        return "返回";
    }

    /**
     * Builds the screen. It must run before any click, because it sets every view field and table
     * that onOtherClick and selectCardType read.
     */
    @Override
    public View createContentView() {
        orderInfo = this.getIntent().getParcelableExtra("orderInfo");
        View view = inflateLayoutByName("anfan_pay_game_card");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");

        cardTypeNames = new String[]{"骏网一卡通", "盛大一卡通", "网易一卡通", "征途一卡通",
                "搜狐一卡通", "完美一卡通", "久游一卡通", "QQ币充值卡", "光宇一卡通"};
        payButton = (Button) findViewByName(view,
                "anfan_recharge_dianka_btn");
        payButton.setOnClickListener(this);
        cardNumberInput = (ClearEditText) findViewByName(view,
                "anfan_recharge_dianka_num");
        cardPasswordInput = (SeePWDEditText) findViewByName(view,
                "anfan_recharge_dianka_pass");

        cardTypeSpinner = (Spinner) findViewByName(view,
                "anfan_recharge_dianka_spinner");
        // Drop-down rows highlight the current selection with white text on a colored background;
        // all other rows get dark text on white.
        ArrayAdapter adapter = new ArrayAdapter(this,
                ResUtil.getLayoutId(this, "anfan_pay_spinner_view"),
                cardTypeNames) {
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
                if (cardTypeSpinner.getSelectedItemPosition() == position) {
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    tv.setBackgroundColor(Color.parseColor("#39C5A9"));
                } else {
                    tv.setTextColor(Color.parseColor("#333333"));
                    tv.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return view;
            }
        };
        cardTypeSpinner.setAdapter(adapter);
        // Starts on the first card type, which matches the defaults set below for
        // selectedCardTypeId and the first denomination list.
        cardTypeSpinner.setSelection(0, true);

        cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                selectCardType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        amountGrid = (MyGridView) findViewByName(view, "anfan_recharge_dianka__gv");

        // Denomination tables; each is in ascending order and is shown in that order in the grid.
        junnetAmounts = new int[]{1, 5, 6, 10, 15, 20, 30, 50, 100, 200,
                300, 500, 1000};

        shandaAmounts = new int[]{1, 2, 3, 5, 9, 10, 15, 25, 30, 35, 45,
                50, 100, 300, 350, 1000};
        neteaseAmounts = new int[]{15, 30, 50};

        zhengtuAmounts = new int[]{10, 15, 20, 25, 30, 50, 60, 100, 300, 500,
                1000};
        wanmeiAmounts = new int[]{5, 10, 15, 30, 40, 100};
        sohuAmounts = new int[]{15, 30, 50, 100};
        jiuyouAmounts = new int[]{5, 10, 20, 25, 30, 50, 100};

        qqCoinAmounts = new int[]{5, 10, 15, 30, 60, 100, 200};

        guangyuAmounts = new int[]{10, 20, 30, 50, 100};

        // The order of adds defines the index mapping and follows cardTypeNames: junnet, shanda,
        // netease, zhengtu, sohu, wanmei, jiuyou, qq coin, guangyu.
        amountsByCardType = new ArrayList();

        amountsByCardType.add(junnetAmounts);
        amountsByCardType.add(shandaAmounts);
        amountsByCardType.add(neteaseAmounts);
        amountsByCardType.add(zhengtuAmounts);
        amountsByCardType.add(sohuAmounts);
        amountsByCardType.add(wanmeiAmounts);
        amountsByCardType.add(jiuyouAmounts);
        amountsByCardType.add(qqCoinAmounts);
        amountsByCardType.add(guangyuAmounts);

        // Ids matched to card types by position, so the ninth type sends 58.
        cardTypeIds = new int[]{10, 41, 42, 43, 44, 46, 47, 57, 58};

        // Matches selectedCardType's default of 0, so a pay click before any spinner event uses
        // the first card type.
        selectedCardTypeId = cardTypeIds[0];

        int[] denominations = (int[]) amountsByCardType.get(0);

        amountAdapter = new GameCardAmountAdapter(denominations);
        amountGrid.setAdapter(amountAdapter);

        amountGrid.setOnItemClickListener(new GameGridItemClickListener());

        // A transparent selector leaves the check mark ImageView as the only sign of which amount
        // is chosen.
        amountGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }
}
