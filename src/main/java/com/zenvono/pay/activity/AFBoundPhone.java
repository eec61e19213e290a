/*
 * Runs the phone-binding counterpart of the email screen, with the same two requests and flow. The
 * get-code button checks the number and requests a verification code. The bind button checks the
 * number and the code, then submits them. Both arrive through onOtherClick, and the phone field is
 * re-read on each click. Result 17 from the code request starts a 60-second lock on the get-code
 * button. Result 18 from the bind request writes the number into the shared user info, returns it
 * to the caller through setResult and closes the screen.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.ResUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AFBoundPhone extends BaseActivity {

	EditText etPhone;
	EditText etCode;
	Button btnGetCode;
	Button btnBound;
	private ProgressDialog progressDialog;
	String phone = "";
	/**
	 * Result code passed to setResult after a successful bind; the email screen uses 2.
	 */
	static int resultCode=1;
	String pendingText="";

	private CodeCountDown timer;
	/**
	 * The same object is updated on a successful bind, so every other holder of it sees the new
	 * number.
	 */
	private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();
	
	@Override
	public final String getTitleText() {
		return "绑定手机";
	}

	@Override
	public final View createContentView() {		
		View contentView = View.inflate(this,
				ResUtil.getLayoutId(this, "anfan_bound_phone"), null);
		etPhone = (EditText) contentView.findViewById(ResUtil.getViewId(this, "et_phone"));
		etCode  = (EditText) contentView.findViewById(ResUtil.getViewId(this, "et_code"));
		btnGetCode = (Button) contentView.findViewById(ResUtil.getViewId(this, "anfan_btn_getcode"));
		btnBound = (Button) contentView.findViewById(ResUtil.getViewId(this, "anfan_bound_phone_boundbtn"));

		// 请求框
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		// A touch outside dismisses only the dialog; the bind button remains unclickable until a
		// callback re-enables it.
		progressDialog.setCanceledOnTouchOutside(true);

		btnGetCode.setOnClickListener(this);
		btnBound.setOnClickListener(this);
		
		// Reused for every successful code request; calling start again restarts the full 60
		// seconds.
		timer = new CodeCountDown();
		
		return contentView;
	}

	
	@Override
	protected final void onOtherClick(View v) {
				// Both branches validate the number again, since either button can be pressed
				// first and the text may have changed.
				if (v == btnBound) {
					// 参数检测
					phone = etPhone.getText().toString()
							.trim();
					// An empty number (after trim) returns silently, while a non-empty number that
					// fails AppUtil.isPhone shows a toast.
					if (!TextUtils.isEmpty(phone)) {
						if (!AppUtil.isPhone(phone)) {
							showToast("请输入正确的手机号");
							return;
						}
					} else{
						return;
					}
					// Only checked for emptiness; the server decides whether the code matches.
					String code = etCode.getText().toString().trim();
					if (TextUtils.isEmpty(code)) {
						showToast("请输入验证码");
						return;
					}
					// 发送
					HttpClient client = new HttpClient();
					// The button is disabled in onStart and re-enabled in both outcomes, which
					// keeps to one bind request at a time.
					client.request(AFBoundPhone.this,
							UrlBuilder.buildUrl("uc/phone/bind"),
							new RequestCallback() {
								@Override
								public void onSuccess(String url, String responseBody) {
									progressDialog.dismiss();
									btnBound.setClickable(true);
									try {
										JSONObject json = new JSONObject(responseBody);
										// Shadows the verification code from above; this is the
										// server's result code.
										int code = json.getInt(ResponseKeys.CODE);
										String message = json.getString(ResponseKeys.MESSAGE);
										// 18 alone counts as success; any other result leaves the
										// screen open and shows the server message.
										if (code == 18) {
											showToast(message);
											// Updated before finishing, so the shared user info
											// already holds the number when the caller resumes.
											userInfo.setPhoneNum(phone);
											Intent data=new Intent(AFBoundPhone.this,AFManager.class);
											data.putExtra("phone", phone);
											AFBoundPhone.this.setResult(resultCode, data);
											AFBoundPhone.this.finish();
										} else {
											showToast(message);
										}
									} catch (JSONException e) {
										// A body that cannot be parsed is only logged; the dialog
										// and button were reset before parsing began.
										e.printStackTrace();
									}
								}

								@Override
								public void onStart() {
									// The message is set again on every start, so the dialog
									// always reads the same text while it is showing.
									progressDialog.setMessage("提交中...");
									progressDialog.show();
									btnBound.setClickable(false);
								}

								@Override
								public void onFailure(String url, String failStr) {
									progressDialog.dismiss();
									btnBound.setClickable(true);
								}
							}, UrlBuilder.buildParams(phone, code, userInfo));
				} else if (v == btnGetCode) {
					phone = etPhone.getText().toString()
							.trim();
					
					if (!TextUtils.isEmpty(phone)) {
						if (!AppUtil.isPhone(phone)) {
							showToast("请输入正确的手机号");
							return;
						}
					} else{
						return;
					}
					// 发送
					HttpClient client = new HttpClient();
					client.request(AFBoundPhone.this,
							UrlBuilder.buildUrl("uc/authCode"),
							new RequestCallback() {
								@Override
								public void onSuccess(String url, String responseBody) {
									// Made clickable before parsing; after result 17 the
									// countdown's first ticks disable it again.
									btnGetCode.setClickable(true);
									try {
										JSONObject json = new JSONObject(responseBody);
										int code = json.getInt(ResponseKeys.CODE);
										String message = json.getString(ResponseKeys.MESSAGE);
										// 17 means the code was sent; any other result shows the
										// server's message and the button stays usable.
										if (code == 17) {
											showToast(message);
											timer.start();
										} else {
											showToast(message);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onStart() {
									btnGetCode.setClickable(false);
								}

								@Override
								public void onFailure(String url, String failStr) {
									// A transport failure gives a fixed message instead of the
									// server's and lets the user retry at once.
									showToast("验证码获取失败");
									btnGetCode.setClickable(true);
								}
							}, UrlBuilder.buildParams(phone, userInfo));
				}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks from touching the button once the screen is gone.
		timer.cancel();
	}

	private final class CodeCountDown extends CountDownTimer {

		public CodeCountDown() {
			// 60000 ms overall with 1000 ms ticks; e.g. 7900 ms remaining is shown as 7s, because
			// of integer division.
			super(60000, 1000);
		}

		@Override
		public void onFinish() {
			// Puts back the idle label and colours so a new code can be requested.
			btnGetCode.setText("获取验证码");
			btnGetCode.setClickable(true);
			btnGetCode.setTextColor(Color.parseColor("#ffffff"));
			btnGetCode.setBackgroundColor(Color.parseColor("#39C5A9"));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Reapplied on each tick so the button stays locked even though the request callback
			// re-enabled it.
			btnGetCode.setClickable(false);
			btnGetCode.setText("重新发送" + "("
					+ (millisUntilFinished / 1000) + "s)");
			btnGetCode.setTextColor(Color.rgb(85, 85, 85));
			btnGetCode.setBackgroundColor(Color.parseColor("#BBC2CA"));
		}
	}
}
