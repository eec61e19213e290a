/*
 * Unbinds the current user's phone number or email, chosen by the "way" intent extra. The code
 * button asks the server for a verification code for the shown contact. The submit button sends
 * that code to the email unbind endpoint. Both click paths reread the read-only contact field and
 * check its phone or email format before any request. When the account's uid equals its email, a
 * new-username field is shown and required, and a successful unbind renames the local record and
 * userInfo's uid; otherwise the record is deleted. A 60-second countdown locks the code button
 * after each accepted code request.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.database.UserDao;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.Constants;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述:解绑邮箱-获取验证码-UI部分
 */
public class AFUnBoundEmail extends BaseActivity {
	EditText contactInput;
	EditText codeInput;
	Button getCodeButton;
	Button boundButton;
	
	/**
	 * Read once when the activity is constructed; the unbind success handler changes this object's
	 * uid and phone or email fields in place.
	 */
	private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();

	String way;
	/**
	 * Overwritten from the input on every click and read again inside the unbind success callback,
	 * so the deleted record uses the value from the latest click.
	 */
	String contact = "";

	static int emailResultCode = 8;
	String extraText = "";
	private EmailCodeTimer countDownTimer;

	private TextView hintView;
	private EditText userNameInput;
	private ProgressDialog progressDialog;

	// 获取验证码 类
	private class EmailCodeTimer extends CountDownTimer {

		/**
		 * Runs 60000 ms in 1000 ms ticks; onTick shows whole seconds left by integer division, so
		 * 59400 ms remaining displays 59s.
		 */
		public EmailCodeTimer() {
			super(60 * 1000, 1000);
		}

		@Override
		public void onFinish() {
			getCodeButton.setText("获取验证码");
			getCodeButton.setClickable(true);
			getCodeButton.setBackgroundColor(Color.parseColor("#39C5A9"));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Disabled on every tick because the code request's success handler re-enables the
			// button just before starting the timer.
			getCodeButton.setClickable(false);
			getCodeButton.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
			getCodeButton.setBackgroundColor(Color.parseColor("#BBC2CA"));
		}
	}

	@Override
	public String getTitleText() {
		return "解绑邮箱";
	}

	@Override
	public View createContentView() {
		// The extra must be present: way.equals below throws a NullPointerException when it is
		// missing.
		way = getIntent().getStringExtra("way");
		Logger.info("AFUnBoundEmail", "way:" + way);
		View v = View.inflate(this, ResUtil.getLayoutId(this, "anfan_unbound_email"),	null);
		contactInput = (EditText) v.findViewById(ResUtil.getId(this, "et_email"));
		codeInput = (EditText) v.findViewById(ResUtil.getId(this, "et_code"));

		getCodeButton = (Button) v.findViewById(ResUtil.getId(this,
				"anfan_btn_getcode"));
		boundButton = (Button) v.findViewById(ResUtil.getId(this,
				"anfan_bound_phone_boundbtn"));

		// 新增新用户名
		hintView = (TextView) findViewByName(v, "tv_hint");
		userNameInput = (EditText) findViewByName(v, "et_user");
		if (way.equals("phone")) {
			// The contact comes from userInfo and the field is disabled, so the format checks in
			// onOtherClick test the stored value, not user typing.
			contactInput.setText(userInfo.getPhoneNum());
			contactInput.setEnabled(false);
			contactInput.setHint("手机");
			codeInput.setHint("手机收到的验证码");
		} else {
			Logger.info("AFUnBoundEmail", "way:" + way);
			contactInput.setText(userInfo.getEmail());
			contactInput.setEnabled(false);
			contactInput.setHint("邮箱");
			codeInput.setHint("邮箱收到的验证码");
		}

		// The empty branch keeps the hint and username field visible when the uid is the email
		// itself; otherwise both hide and line_one gets a 20dp top margin to close the gap.
		if (userInfo.getUid().equals(userInfo.getEmail())) {
		} else {
			hintView.setVisibility(View.GONE);

			View lineOne = findViewByName(v, "line_one");
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lineOne.getLayoutParams();
			params.setMargins(0, Constants.dip2px(this, 20), 0, 0);
			lineOne.setLayoutParams(params);

			userNameInput.setVisibility(View.GONE);
			findViewByName(v, "line_two").setVisibility(View.GONE);
		}

		// Created once and reused: shown in the unbind request's onStart and dismissed on either
		// success or failure.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		progressDialog.setCanceledOnTouchOutside(true);

		getCodeButton.setOnClickListener(this);
		boundButton.setOnClickListener(this);

		countDownTimer = new EmailCodeTimer();
		return v;
	}

	@Override
	public void onOtherClick(View view) {
		if (view == boundButton) {
			contact = contactInput.getText().toString().trim();
			if (TextUtils.isEmpty(contact)) {
				return;
			} else {
				if (way.endsWith("phone")) {
					if (!AppUtil.isPhone(contact)) {
						showToast("请输入正确的手机号");
						return;
					}
				} else {
					if (!AppUtil.isEmail(contact)) {
						showToast("请输入正确的邮箱地址");
						return;
					}
				}
			}

			String code = codeInput.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				showToast("请输入验证码");
				return;
			}
			
			final String userName;
			// A new name is demanded only while the field is visible, and its trimmed length must
			// be 6 to 20 inclusive: 5 characters are rejected, 20 accepted.
			if (userNameInput.getVisibility() == View.VISIBLE) {
				userName = userNameInput.getText().toString().trim();
				if (TextUtils.isEmpty(userName)) {
					showToast("请输入新用户名");
					return;
				} else {
					if (userName.length() < 6 || userName.length() > 20) {
						showToast("用户名为长度6到20位数字或字母组合");
						return;
					}
				}
			} else {
				userName = "";
			}
			
			new HttpClient().request(AFUnBoundEmail.this, UrlBuilder.getUrl("uc/unbind/email"),
					new RequestCallback() {
						@Override
						public void onStart() {
							// Disabling the submit button here blocks repeat submissions until
							// onSuccess or onFailure turns it back on.
							progressDialog.show();
							boundButton.setClickable(false);
						}

						@Override
						public void onSuccess(String url, String result) {
							progressDialog.dismiss();
							boundButton.setClickable(true);

							try {
								JSONObject json = new JSONObject(result);
								// getInt and getString throw JSONException for a missing key; the
								// catch below only prints it, after the dialog is already
								// dismissed.
								int errorCode = json.getInt(ResponseKeys.CODE);
								String message = json.getString(ResponseKeys.MESSAGE);

								// Only code 18 completes the unbind; any other code shows the
								// server message and leaves the screen open for another try.
								if (errorCode == 18) {
									showToast(message);
									// 如果填写了用户名 则名字改变
									if (!TextUtils.isEmpty(userName)) {
										UserDao.closeDatabase(
												AFUnBoundEmail.this);
										// renameUser receives the old uid, so it must run before
										// setUid overwrites it.
										UserDao.renameUser(userName,
												userInfo.getUid());
										userInfo.setUid(userName);
									} else {
										UserDao.closeDatabase(
												AFUnBoundEmail.this);
										// Deletes the local record keyed by the unbound contact,
										// the phone number when way is "phone".
										UserDao.deleteUser(contact);
									}
									if (way.equals("phone")) {
										userInfo.setPhoneNum("");
									} else {
										userInfo.setEmail("");
									}
									// The result is set before finish so the caller receives it
									// when this screen closes.
									AFUnBoundEmail.this
											.setResult(emailResultCode);
									finish();
								} else {
									showToast(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(String url, String error) {
							progressDialog.dismiss();
							boundButton.setClickable(true);
						}
					}, UrlBuilder.getUnbindParams(contact, code, userName, userInfo));
		}
		if (view == getCodeButton) {
			contact = contactInput.getText().toString().trim();
			if (TextUtils.isEmpty(contact)) {
				return;
			} else {
				if (way.endsWith("phone")) {
					if (!AppUtil.isPhone(contact)) {
						showToast("请输入正确的手机号");
						return;
					}
				} else {
					if (!AppUtil.isEmail(contact)) {
						showToast("请输入正确的邮箱地址");
						return;
					}
				}
			}

			new HttpClient().request(AFUnBoundEmail.this,
					UrlBuilder.getUrl("uc/authCode3"), new RequestCallback() {

						@Override
						public void onStart() {
							// Locked while the request runs; success re-enables it and, for code
							// 17, the countdown locks it again on its first tick.
							getCodeButton.setClickable(false);
						}

						@Override
						public void onSuccess(String url, String result) {
							getCodeButton.setClickable(true);

							try {
								JSONObject json = new JSONObject(result);
								int errorCode = json.getInt(ResponseKeys.CODE);
								String message = json.getString(ResponseKeys.MESSAGE);

								if (errorCode == 17) {
									showToast(message);
									countDownTimer.start();
								} else {
									showToast(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(String url, String error) {
							// A failed request starts no countdown, so the button is simply
							// re-enabled for another try.
							showToast("验证码获取失败");
							getCodeButton.setClickable(true);
						}
					}, UrlBuilder.getAuthCodeParams(contact, userInfo));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling stops ticks that would otherwise keep updating the button after the activity
		// is gone.
		countDownTimer.cancel();
	}
}
