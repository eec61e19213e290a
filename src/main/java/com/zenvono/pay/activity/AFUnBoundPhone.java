/*
 * Unbinds the current user's phone number or email, picked by the "way" intent extra, through two
 * requests. The code button fetches a verification code for the shown contact. The submit button
 * posts that code to the phone unbind endpoint. Each click rereads the disabled contact field and
 * checks its format first. When the uid equals the phone number, a new username is required, and a
 * successful unbind renames the local record and userInfo's uid; otherwise the record is deleted.
 * After each accepted code request, a 60-second countdown locks the code button until it ends or
 * the activity is destroyed.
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
 * @描述:解绑手机-获取手机验证码-UI部分
 *
 */
public class AFUnBoundPhone extends BaseActivity {
	/**
	 * Shows the contact being unbound: the phone number when way is "phone", otherwise the email.
	 */
	EditText contactInput;
	EditText codeInput;
	Button getCodeButton;
	Button boundButton;

	/**
	 * Taken once at construction; a successful unbind edits its uid and phone or email fields
	 * directly.
	 */
	private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();

	String way;
	/**
	 * Refreshed from the input on each click; the unbind success callback reads it later to choose
	 * the record to delete.
	 */
	String contact = "";

	/**
	 * Passed to setResult just before finish after a successful unbind.
	 */
	static int phoneResultCode = 4;
	String extraText = "";
	private PhoneCodeTimer countDownTimer;

	private TextView hintView;
	private EditText userNameInput;
	private ProgressDialog progressDialog;

	// 获取验证码 类
	private class PhoneCodeTimer extends CountDownTimer {
		/**
		 * Sixty one-second ticks; onTick's integer division turns 12800 ms remaining into 12s.
		 */
		public PhoneCodeTimer() {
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
			// Set unclickable on each tick, since the code request's onSuccess makes it clickable
			// right before start is called.
			getCodeButton.setClickable(false);
			getCodeButton.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
			getCodeButton.setBackgroundColor(Color.parseColor("#BBC2CA"));
		}
	}

	@Override
	public String getTitleText() {
		return "解绑手机";
	}

	@Override
	public View createContentView() {
		View v = View.inflate(this, ResUtil.getLayoutId(this, "anfan_unbound_phone"), null);
		// Read after inflating but before way.equals below, which throws if the extra was not
		// supplied.
		way = getIntent().getStringExtra("way");
		Logger.info("AFUnBoundPhone", "way:" + way);
		contactInput = (EditText) v.findViewById(ResUtil.getId(this, "et_phone"));
		codeInput = (EditText) v.findViewById(ResUtil.getId(this, "et_code"));

		getCodeButton = (Button) v.findViewById(ResUtil.getId(this, "anfan_btn_getcode"));
		boundButton = (Button) v.findViewById(ResUtil.getId(this, "anfan_bound_phone_boundbtn"));

		// 新添新用户名
		hintView = (TextView) findViewByName(v, "tv_hint");
		userNameInput = (EditText) findViewByName(v, "et_user");
		if (way.equals("phone")) {
			contactInput.setText(userInfo.getPhoneNum());
			contactInput.setEnabled(false);
			contactInput.setHint("手机");
			codeInput.setHint("手机收到的验证码");
		} else {
			contactInput.setText(userInfo.getEmail());
			contactInput.setEnabled(false);
			contactInput.setHint("邮箱");
			codeInput.setHint("邮箱收到的验证码");
		}

		// Only an account whose uid is its phone number keeps the hint and new-username field; for
		// others they are hidden and line_one is pushed down 20dp to fill the gap.
		if (userInfo.getUid().equals(userInfo.getPhoneNum())) {
		} else {
			hintView.setVisibility(View.GONE);

			View lineOne = findViewByName(v, "line_one");
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lineOne.getLayoutParams();
			params.setMargins(0, Constants.dip2px(this, 20), 0, 0);
			lineOne.setLayoutParams(params);

			userNameInput.setVisibility(View.GONE);
			findViewByName(v, "line_two").setVisibility(View.GONE);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		progressDialog.setCanceledOnTouchOutside(true);

		getCodeButton.setOnClickListener(this);
		boundButton.setOnClickListener(this);

		countDownTimer = new PhoneCodeTimer();

		return v;

	}

	@Override
	protected void onOtherClick(View view) {
		// Submitting validates the contact, the code and, when visible, the new username,
		// returning early with a toast on the first failure; an empty contact returns silently.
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

			final String code = codeInput.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				showToast("请输入验证码");
				return;
			}

			final String userName;
			// Length is checked on the trimmed name and must fall in 6..20: 6 passes, 21 fails.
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
				// Empty means no rename, so the success path deletes the local record instead.
				userName = "";
			}

			new HttpClient().request(AFUnBoundPhone.this, UrlBuilder.getUrl("uc/unbind/phone"), new RequestCallback() {
				@Override
				public void onStart() {
					// The message is reset on every submit before the dialog is shown.
					progressDialog.setMessage("提交中...");
					progressDialog.show();
					// Stays unclickable until onSuccess or onFailure, which stops double submits.
					boundButton.setClickable(false);
				}

				@Override
				public void onSuccess(String url, String result) {
					progressDialog.dismiss();
					boundButton.setClickable(true);

					try {
						JSONObject json = new JSONObject(result);
						// A missing key raises JSONException, caught below with only a stack
						// trace; the dialog and button were already restored.
						int errorCode = json.getInt(ResponseKeys.CODE);
						String message = json.getString(ResponseKeys.MESSAGE);

						// Code 18 is success. With a new name the local record is renamed and the
						// in-memory uid updated. Without one, the record keyed by the unbound
						// contact is deleted.
						if (errorCode == 18) {
							showToast(message);
							if (!TextUtils.isEmpty(userName)) {
								UserDao.closeDatabase(AFUnBoundPhone.this);
								// The rename is keyed by the current uid, so it has to happen
								// before setUid replaces it.
								UserDao.renameUser(userName, userInfo.getUid());
								userInfo.setUid(userName);

							} else {
								UserDao.closeDatabase(AFUnBoundPhone.this);
								UserDao.deleteUser(contact);
							}

							if (way.equals("phone")) {
								userInfo.setPhoneNum("");
							} else {
								userInfo.setEmail("");
							}
							// Set before finish so the result reaches the caller when the screen
							// closes.
							setResult(phoneResultCode);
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

		// The code request runs the same empty and format checks as submit.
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

			new HttpClient().request(AFUnBoundPhone.this, UrlBuilder.getUrl("uc/authCode3"),
					new RequestCallback() {
						@Override
						public void onStart() {
							getCodeButton.setClickable(false);
						}

						@Override
						public void onSuccess(String url, String result) {
							getCodeButton.setClickable(true);

							try {
								JSONObject json = new JSONObject(result);
								int errorCode = json.getInt(ResponseKeys.CODE);
								String message = json.getString(ResponseKeys.MESSAGE);

								// Code 17 alone starts the countdown; every other code only shows
								// the server message.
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
							// On failure the button is re-enabled at once, with no countdown.
							showToast("验证码获取失败");
							getCodeButton.setClickable(true);
						}
					}, UrlBuilder.getAuthCodeParams(contact, userInfo));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops pending ticks from touching the button after destruction.
		countDownTimer.cancel();
	}
}
