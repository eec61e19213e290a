/*
 * Screen for topping up F coins for a chosen account: the user picks a preset or typed amount and
 * a pay method from a grid, and the pay button creates an order on the server and then hands off
 * to a payment channel. Order creation posts to anfan/order/create; on code 34 the returned order
 * id is signed with the app id and target uid and sent to a per-channel sign endpoint, whose reply
 * starts the Alipay, Ipaynow or UnionPay SDK. Alipay results come back through PayResultHandler
 * and the other SDKs' results through onActivityResult. When a payment succeeds for the logged-in
 * user, the cached balance is raised. The fields order, targetUid and payType are shared by these
 * callbacks, so the pay click must set them before any result arrives, and payButton stays
 * unclickable from order creation until some callback path re-enables it.
 */
package com.zenvono.pay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zenvono.pay.AlipayResult;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.ServiceConfig;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.IconItem;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.crypto.SignUtil;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.pay.view.ClearEditText;
import com.zenvono.pay.view.MyGridView;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值F币界面
 */
public class AFPayFmoney extends BaseActivity implements TextWatcher,
		View.OnKeyListener, AdapterView.OnItemClickListener {

	/**
	 * Six preset buttons, each tagged with its index, which selects from amountValues and is
	 * stored in selectedAmountIndex.
	 */
	private Button[] amountButtons;
	private ClearEditText uidEdit;
	private EditText amountEdit;
	private TextView amountText;
	private MyGridView payTypeGrid;
	private PayTypeAdapter payTypeAdapter;
	/**
	 * Selected grid cell, used as the channel switch: 0 Alipay, 1 the wxnow/Ipaynow flow, 2
	 * UnionPay, 3 the manual top-up web page; defaults to 0.
	 */
	int payType;
	private List payItems;
	Button payButton;
	private String[] amountValues = { "10", "20", "50", "100", "300", "500" };
	ProgressDialog progressDialog;
	OrderInfo order;
	/**
	 * Never changed in this class, so every sign request sends usef as "0.00".
	 */
	double useFmoney = 0.00;
	/**
	 * Created while the activity is constructed on the UI thread, so the Alipay result posted from
	 * the worker thread is handled on the UI thread.
	 */
	PayResultHandler handler = new PayResultHandler();
	CPInfo cpInfo = ZenvoNoPaySDK.getCPInfo();
	String targetUid;
	private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();

	@Override
	public final String getTitleText() {
		return "充值F币";
	}

	/**
	 * Starts at 0 to match button 0 being marked selected in createContentView.
	 */
	private int selectedAmountIndex = 0;
	private int lastPayType = -1;

	@Override
	public final View createContentView() {
		View view = inflateLayoutByName("anfan_buy_fmoney");
		uidEdit = (ClearEditText) findViewByName(view, "et_uid");
		amountEdit = (EditText) findViewByName(view, "et_amount");
		amountText = (TextView) findViewByName(view, "tv_amount");
		payTypeGrid = (MyGridView) findViewByName(view, "gv_pay_type");
		// Expects layout ids bt_amount_0 to bt_amount_5; a missing one yields null and
		// setOnClickListener below throws.
		amountButtons = new Button[6];
		for (int i = 0; i < amountButtons.length; i++) {
			amountButtons[i] = (Button) findViewByName(view, "bt_amount_" + i);
			amountButtons[i].setOnClickListener(this);
			amountButtons[i].setTag(i);
		}
		amountButtons[0].setSelected(true);
		uidEdit.setText(userInfo.getUid());
		// The prefix "应付金额:" is five characters, so the red span 5..7 covers exactly "10".
		amountText.setText(AppUtil.highlightText("应付金额:10元", Color.RED, 5, 7));
		// The watcher is attached before setText("10"), so the initial amount also goes through
		// onTextChanged.
		amountEdit.addTextChangedListener(this);
		amountEdit.setText("10");
		amountEdit.setOnKeyListener(this);

		payItems = new ArrayList();
		TypedArray ar = getResources().obtainTypedArray(
				ResUtil.getArrayId(this, "anfan_pay_icons"));
		// Takes icons 0..2 and then 6, so grid positions 0..3 line up with the payType cases in
		// onOtherClick; the array must have at least seven entries.
		for (int i = 0; i < 3; i++) {
			IconItem iconItem = new IconItem(ar.getDrawable(i));
			payItems.add(iconItem);
		}
		IconItem iconItem = new IconItem(ar.getDrawable(6));
		payItems.add(iconItem);
		ar.recycle();

		payTypeAdapter = new PayTypeAdapter(this, payItems);
		payTypeGrid.setAdapter(payTypeAdapter);
		payTypeGrid.setOnItemClickListener(this);
		payButton = (Button) findViewByName(view, "bt_pay");
		payButton.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		progressDialog.setCanceledOnTouchOutside(true);

		return view;
	}

	@Override
	protected final void onOtherClick(View view) {
		if (view == payButton) {
			String amount = amountEdit.getText().toString().trim();
			targetUid = uidEdit.getText().toString().trim();
			if (TextUtils.isEmpty(targetUid)) {
				showToast("请填写需要充值F币的账户");
				return;
			}
			if (TextUtils.isEmpty(amount)) {
				showToast("请至少充值1个F币");
				return;
			}
			double money;
			// Non-numeric input such as "abc" becomes 0 and is rejected with the same toast as an
			// empty field.
			try {
				money = Double.parseDouble(amount);
			} catch (NumberFormatException e) {
				money = 0;
			}

			if (money <= 0) {
				showToast("请至少充值1个F币");
				return;
			}

			String ucid = userInfo.getUcid();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			// Local order id is a 14-digit timestamp followed by the user's ucid; the server
			// replies with its own id, stored via setGenerateOrderId.
			String zenvonoOrderId = format.format(date) + ucid;
			// For example, typed "5.5" gives pay amount "5.50" and subject "5.5个F币".
			DecimalFormat df = new DecimalFormat("0.00");
			order = new OrderInfo(zenvonoOrderId, df.format(money), amount
					+ "个F币", "充值F币");

			// Manual top-up opens a web page instead of creating an order, though order was
			// already built above.
			if (payType == 3) {
				Intent intent = new Intent();
				intent.putExtra("url", ServiceConfig.getPayByHand());
				intent.putExtra("title", "人工充值");
				intent.setClass(this, WebActivity.class);
				startActivity(intent);
				return;
			}
			HttpClient client = new HttpClient();
			String url = UrlBuilder.buildUrl("anfan/order/create");
			client.request(this, url, new RequestCallback() {

				@Override
				public void onStart() {
					Logger.info(AFPayFmoney.this.getActivityName(), "创建订单....");
					progressDialog.show();
					// Blocks a second order while this one is pending; each failure or rejection
					// path below turns it back on.
					payButton.setClickable(false);
				}

				@Override
				public void onSuccess(String api, String response) {
					progressDialog.dismiss();
					try {
						JSONObject resp = new JSONObject(response);
						int code = resp.getInt(ResponseKeys.CODE);
						String msg = resp.getString(ResponseKeys.MSG);
						// Code 51 shows the server message and re-enables; 34 goes on to payment;
						// any other code also shows msg and re-enables.
						switch (code) {
						case 51:
							payButton.setClickable(true);
							showToast(msg);
							return;
						case 34:// 创建订单成功
							Logger.info(AFPayFmoney.this.getActivityName(),
									"创建订单成功....");
							// On code 34 the msg field is itself a JSON string carrying
							// zenvono_order_id and ucid.
							JSONObject ja = new JSONObject(msg);
							final String generateOrderId = ja
									.getString("zenvono_order_id");
							order.setGenerateOrderId(generateOrderId);
							switch (payType) {
							case 0:
								final String ucid = ja
										.getString("ucid");
								Map<String, String> alipayParams = new HashMap<String, String>();
								alipayParams.put("vid", cpInfo.getAppId());
								alipayParams.put("sn",
										order.getGenerateOrderId());
								alipayParams.put("uid", targetUid);
								// TreeMap sorts the keys, so the signed text is
								// "sn=...&uid=...&vid=..."; deleteCharAt drops the trailing "&".
								// The signature is taken before sign, usef and ucid are added, so
								// those travel unsigned.
								Map<String, String> sortedParamsFmoneyAliPay = new TreeMap<String, String>(
										alipayParams);
								StringBuilder sb = new StringBuilder();
								Set<String> keys = sortedParamsFmoneyAliPay
										.keySet();
								for (String key : keys) {
									sb.append(key
											+ "="
											+ sortedParamsFmoneyAliPay.get(key)
											+ "&");
								}
								sb.deleteCharAt(sb.length() - 1);
								String alipaySign = SignUtil.sign(sb.toString(),
										cpInfo.getAppKey());
								alipayParams.put("sign", alipaySign);
								DecimalFormat df = new DecimalFormat("0.00");
								String usef = df.format(useFmoney);
								alipayParams.put("usef", usef);
								alipayParams.put("ucid", ucid);
								HttpClient client = new HttpClient();
								String url = UrlBuilder
										.buildUrl("alipay/sign");
								client.request(AFPayFmoney.this, url,
										new RequestCallback() {

											@Override
											public void onStart() {
											}

											@Override
											public void onSuccess(String api,
													String response) {
												try {
													JSONObject resp = new JSONObject(
															response);
													final int code = resp
															.getInt(ResponseKeys.CODE);
													final String info = resp
															.getString(ResponseKeys.MSG);
													// Only code 22 treats msg as the order string for
													// PayTask. pay blocks until the user finishes, so it
													// runs on a new thread and posts its result as
													// what=1 to handler.
													if (code == 22) {
														Runnable payRunnable = new Runnable() {
															@Override
															public void run() {
																try {
																	PayTask alipay = new PayTask(
																			AFPayFmoney.this);
																	String result = alipay
																			.pay(info);
																	Message msg = handler
																			.obtainMessage();
																	msg.what = 1;
																	Bundle data = new Bundle();
																	data.putString(
																			"data",
																			result);
																	msg.setData(data);
																	handler.sendMessage(msg);
																} catch (Exception e) {
																	e.printStackTrace();
																}

															};
														};
														new Thread(payRunnable)
																.start();
													}else{
														// Any other code leaves the order unpaid; the button
														// is re-enabled so the user can retry.
														payButton.setClickable(true);
														showToast(info);
													}
												} catch (JSONException e) {
													e.printStackTrace();
													payButton
															.setClickable(true);
												}
											}

											@Override
											public void onFailure(String api,
													String response) {
												payButton.setClickable(true);
											}

										}, alipayParams);
								break;
							case 1:
								String wxUcid = ja.getString("ucid");
								Map<String, String> params = new HashMap<String, String>();
								params.put("vid", cpInfo.getAppId());
								params.put("sn",
										order.getGenerateOrderId());
								params.put("ucid", wxUcid);
								// Unlike the Alipay and UnionPay branches, ucid and usef are added
								// before signing, so here the signed text has five keys: sn, ucid,
								// uid, usef, vid.
								params.put("usef", new DecimalFormat(
										"0.00").format(useFmoney));
								params.put("uid", targetUid);
								Map<String, String> sortedParamsFmoneyWxnowPay = new TreeMap<String, String>(
										params);// 对key进行从小到大的排序
								StringBuilder wxSignText = new StringBuilder();
								Set<String> wxKeys = sortedParamsFmoneyWxnowPay
										.keySet();
								for (String key : wxKeys) {
									wxSignText.append(key
											+ "="
											+ sortedParamsFmoneyWxnowPay
													.get(key) + "&");
								}
								wxSignText.deleteCharAt(wxSignText.length() - 1);// 去掉最后一个&
								String wxSign = SignUtil.sign(wxSignText.toString(),
										cpInfo.getAppKey());
								params.put("sign", wxSign);

								HttpClient wxClient = new HttpClient();
								String wxUrl = UrlBuilder
										.buildUrl("wxnow/sign");
								wxClient.request(AFPayFmoney.this, wxUrl,
										new RequestCallback() {

											@Override
											public void onStart() {
												// While this sign request runs, the dialog can't be
												// dismissed by tapping outside; both onSuccess and
												// onFailure restore that.
												progressDialog
														.setCanceledOnTouchOutside(false);
												progressDialog.show();
												payButton.setClickable(false);
											}

											@Override
											public void onSuccess(String api,
													String response) {
												progressDialog
														.setCanceledOnTouchOutside(true);
												progressDialog.dismiss();
												try {
													JSONObject resp = new JSONObject(
															response);
													int code = resp
															.getInt(ResponseKeys.CODE);
													String msg = resp
															.getString(ResponseKeys.MSG);
													// Code 0 hands msg to the Ipaynow plugin; its
													// outcome returns through onActivityResult, which
													// re-enables the button.
													if (code == 0) {
														IpaynowPlugin
																.setShowConfirmDialog(true);
														IpaynowPlugin.pay(getActivity(), msg);
													}else{
														payButton.setClickable(true);
														showToast(msg);
													}
												} catch (JSONException e) {
													e.printStackTrace();
													payButton
															.setClickable(true);
												}
											}

											@Override
											public void onFailure(String api,
													String response) {
												payButton.setClickable(true);
												progressDialog
														.setCanceledOnTouchOutside(true);
												progressDialog.dismiss();
											}
										}, params);
								break;
							case 2:
								String unionUcid = ja.getString("ucid");
								Map<String, String> unionParams = new HashMap<String, String>();
								unionParams.put("vid", cpInfo.getAppId());
								unionParams.put("sn", order
										.getGenerateOrderId());
								unionParams.put("uid", targetUid);
								Map<String, String> sortedParamsFmoneyUnionPay = new TreeMap<String, String>(
										unionParams);// 对key进行从小到大的排序
								StringBuilder unionSignText = new StringBuilder();
								Set<String> unionKeys = sortedParamsFmoneyUnionPay
										.keySet();
								for (String key : unionKeys) {
									unionSignText.append(key
											+ "="
											+ sortedParamsFmoneyUnionPay
													.get(key) + "&");
								}
								unionSignText.deleteCharAt(unionSignText.length() - 1);// 去掉最后一个&
								String unionSign = SignUtil.sign(unionSignText.toString(),
										cpInfo.getAppKey());
								unionParams.put("sign", unionSign);
								// Added after the signature is computed, as in the Alipay branch.
								unionParams.put("usef", new DecimalFormat(
										"0.00").format(useFmoney));
								unionParams.put("ucid", unionUcid);
								HttpClient unionClient = new HttpClient();
								String unionUrl = UrlBuilder
										.buildUrl("unionpay/sign");
								unionClient.request(AFPayFmoney.this, unionUrl,
										new RequestCallback() {

											@Override
											public void onStart() {
											}

											@Override
											public void onSuccess(String api,
													String response) {
												try {
													JSONObject resp = new JSONObject(
															response);
													final int code = resp
															.getInt(ResponseKeys.CODE);
													final String info = resp
															.getString(ResponseKeys.MSG);
													// Code 40 passes msg to UnionPay as the payment
													// data; the outcome returns through
													// onActivityResult, which re-enables the button.
													if (code == 40) {
														UPPayAssistEx
																.startPayByJAR(
																		AFPayFmoney.this,
																		PayActivity.class,
																		null,
																		null,
																		info, "00");
													}else{
														payButton.setClickable(true);
														showToast(info);
													}
												} catch (JSONException e) {
													e.printStackTrace();
													payButton
															.setClickable(true);
												}
											}

											@Override
											public void onFailure(String api,
													String response) {
												payButton.setClickable(true);
											}

										}, unionParams);
								break;
							}
							// The button stays disabled here; the chosen channel's callbacks
							// re-enable it.
							return;
						default:
							showToast(msg);
							payButton.setClickable(true);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// An unparsable reply or a missing key in the nested msg JSON ends the
						// attempt and frees the button.
						payButton.setClickable(true);
					}
				}

				@Override
				public void onFailure(String api, String response) {
					progressDialog.dismiss();
					payButton.setClickable(true);
					Logger.info(AFPayFmoney.this.getActivityName(), "创建订单失败....");
				}

			}, UrlBuilder.buildOrderParams(order, targetUid, cpInfo));
		} else {
			// Every click other than the pay button is treated as a preset button and relies on
			// the Integer tag set in createContentView.
			amountButtons[selectedAmountIndex].setSelected(false);
			view.setSelected(true);
			selectedAmountIndex = (Integer) view.getTag();
			String amountValue = amountValues[selectedAmountIndex];
			// setText fires the TextWatcher, which already writes the label; the next lines
			// rewrite it with a span of 5 plus the value length, for example "300" gives 5..8.
			amountEdit.setText(amountValue);
			amountText.setText("应付金额:" + amountValue + "元");
			SpannableStringBuilder builder = new SpannableStringBuilder(
					amountText.getText().toString());
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
			builder.setSpan(redSpan, 5, 5 + amountValue.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			amountText.setText(builder);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Logger.info(getClass().getSimpleName(), "1:" + s);
		Logger.info(getClass().getSimpleName(), "2:" + s.length());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// For example "100" gives "应付金额:100元" with the red span 5..8.
		int amountLength = 5 + s.length();
		String content = "应付金额:" + s + "元";
		amountText.setText(AppUtil.highlightText(content, Color.RED, 5,
				amountLength));
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after onTextChanged, so an empty field replaces "应付金额:元" with an explicit "0元".
		if (TextUtils.isEmpty(s)) {
			amountText.setText(AppUtil
					.highlightText("应付金额:0元", Color.RED, 5, 6));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// payType still holds the previous position, so that cell's background is reset before the
		// new one is marked.
		lastPayType = payType;
		View lastChild = parent.getChildAt(lastPayType);
		lastChild.setBackgroundResource(ResUtil.getDrawableId(this,
				"af_paytype_normal_bg"));
		view.setBackgroundResource(ResUtil.getDrawableId(this, "af_paytype_sel"));
		payType = position;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info(getClass().getSimpleName(), "请求码:" + requestCode);
		Logger.info(getClass().getSimpleName(), "响应码:" + resultCode);
		// Runs for any returning activity, since the Ipaynow and UnionPay flows leave the pay
		// button disabled.
		payButton.setClickable(true);
		// Request 10 reads pay_result: "success" finishes the screen, "fail" shows a toast, and
		// any other value or a missing value does nothing.
		if (requestCode == 10) {
			if (data == null) {
				return;
			}
			String status = null;
			String result = data.getExtras().getString("pay_result");// 支付结果码
			if (result != null) {
				if (result.equalsIgnoreCase("success")) {
					status = "充值成功";
					// Balance update and result code 20 happen only when the top-up target is the
					// logged-in user; paying for another uid just shows the toast.
					if (TextUtils.equals(targetUid, userInfo.getUid())) {
						updateFmoney();
						setResult(20);
					}
					showToast(status);
					finish();
				} else if (result.equalsIgnoreCase("fail")) {
					status = "充值失败";
					showToast(status);
				}
			}
		} else if (requestCode == 0) {
			if (data == null) {
				return;
			}

			String respCode = data.getExtras().getString("respCode");
			String errorCode = data.getExtras().getString("errorCode");
			String respMsg = data.getExtras().getString("respMsg");
			StringBuilder res = new StringBuilder();
			if (respCode.equals("00")) {
				res.append("支付成功");
				if (TextUtils.equals(targetUid, userInfo.getUid())) {
					updateFmoney();
					setResult(20);
				}
				finish();
			} else if (respCode.equals("02")) {
				res.append("支付取消");
			} else if (respCode.equals("01")) {
				res.append("支付失败,错误码:" + errorCode).append("原因:" + respMsg);
			}else if(respCode.equals("03")){
				res.append("未知错误,错误码:" + errorCode).append("原因:" + respMsg);
			}

			showToast(res.toString());
		}

	}

	@SuppressLint("HandlerLeak")
	final class PayResultHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String extra = msg.getData().getString("data");
			switch (msg.what) {
			case 1:
				payButton.setClickable(true);
				AlipayResult alipayResult = new AlipayResult(extra);
				String resultStatus = alipayResult.getResultStatus();
				// "9000" is treated as success and finishes the screen, "8000" as still being
				// confirmed, and anything else as failure; the screen stays open unless the
				// payment succeeds.
				if (TextUtils.equals(resultStatus, "9000")) {
					if (TextUtils.equals(targetUid, userInfo.getUid())) {
						updateFmoney();
						setResult(20);
					}
					showToast("充值成功");
					finish();
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						showToast("充值结果确认中");
					} else {
						showToast("充值失败");
					}
				}
				break;

			}
		};
	}

	/**
	 * Adds the paid amount to the cached balance, for example "12.50" plus "10.00" gives "22.50".
	 * It needs order set by the pay click and a balance string that parses as a double.
	 */
	private void updateFmoney() {
		double amount = Double.parseDouble(userInfo.getFmoney());
		double payAmount = Double.parseDouble(order.getPayAmount());
		amount = amount + payAmount;
		DecimalFormat df = new DecimalFormat("0.00");
		userInfo.setFmoney(df.format(amount));
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only digit key-ups clear the preset highlight. selectedAmountIndex is kept, so the next
		// preset click deselects that same button. Returning false lets the EditText still handle
		// the key.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9
				&& event.getAction() == KeyEvent.ACTION_UP) {
			amountButtons[selectedAmountIndex].setSelected(false);
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resets the channel to Alipay (cell 0) and clears the previous selection.
		payType = 0;
		lastPayType = -1;
		// Redraws the grid, which marks the first pay type, so the mark matches payType.
		payTypeAdapter.notifyDataSetChanged();
	}
}
