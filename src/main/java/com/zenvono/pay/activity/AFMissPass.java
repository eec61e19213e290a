/*
 * Resets a forgotten password with two requests that share the account field. "uc/authCode2" sends
 * a code, and "uc/resetPwd" sends the account, code and new password. Both buttons go through
 * onOtherClick, which checks the account with AppUtil.isValidAccount first, so no request leaves
 * without a valid account. answer shows the server's message and judges success by the returnCode
 * each request expects: 17 for the code and 13 for the reset. After a code is sent, CodeCountDown
 * keeps the code button disabled for 60 seconds.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.util.AppUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码: a code sent to the bound phone or e-mail sets a new password; answers 2 when it was
 * reset.
 */
public class AFMissPass extends BaseActivity {

	EditText accountInput;
	EditText codeInput;
	EditText passwordInput;
	Button getCodeButton;
	Button resetButton;
	private ProgressDialog progressDialog;
	private CodeCountDown timer;

	@Override
	public String getTitleText() {
		return "找回密码";
	}

	@Override
	public View createContentView() {
		// Works here because BaseActivity finds the title-bar buttons before it calls
		// createContentView.
		hideBackGameButton();
		View view = inflateLayoutByName("anfan_misspass");
		accountInput = (EditText) findViewByName(view, "et_account");
		codeInput = (EditText) findViewByName(view, "et_code");
		passwordInput = (EditText) findViewByName(view, "et_pwd");
		getCodeButton = (Button) findViewByName(view, "anfan_btn_getcode");
		resetButton = (Button) findViewByName(view, "btn_reset");
		getCodeButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		// Created once. Only the reset request shows and dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		progressDialog.setCanceledOnTouchOutside(true);
		// Built here so onDestroy always has a timer to cancel; it starts only after a code was
		// sent.
		timer = new CodeCountDown();
		return view;
	}

	@Override
	protected void onOtherClick(View v) {
		final String account = accountInput.getText().toString().trim();
		if (!AppUtil.isValidAccount(account)) {
			showToast("请输入绑定的手机号或邮箱");
			return;
		}
		// The code request sends this map with the account alone; the reset adds code and pwd
		// below.
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		if (v == getCodeButton) {
			new HttpClient().request(this, UrlBuilder.build("uc/authCode2"), new RequestCallback() {
				@Override
				public void onStart() {
					// Disabled until the answer arrives, so a second tap cannot send another
					// request.
					getCodeButton.setClickable(false);
				}

				@Override
				public void onSuccess(String url, String response) {
					getCodeButton.setClickable(true);
					// Any JSON answer shows a toast, but the countdown starts only when returnCode
					// is 17.
					if (answer(response, 17) != null) {
						timer.start();
					}
				}

				@Override
				public void onFailure(String url, String error) {
					showToast("验证码获取失败");
					// A network failure re-enables the button at once, with no countdown.
					getCodeButton.setClickable(true);
				}
			}, params);
		} else if (v == resetButton) {
			String code = codeInput.getText().toString().trim();
			String pwd = passwordInput.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				showToast("请输入验证码");
				return;
			}
			// Lengths 6 to 20 are counted after trimming; for example, a 5-character password is
			// refused before any request.
			if (pwd.length() < 6 || pwd.length() > 20) {
				showToast("密码长度在6-20位之间");
				return;
			}
			params.put("code", code);
			params.put("pwd", pwd);
			new HttpClient().request(this, UrlBuilder.build("uc/resetPwd"), new RequestCallback() {
				@Override
				public void onStart() {
					progressDialog.show();
					resetButton.setClickable(false);
				}

				@Override
				public void onSuccess(String url, String response) {
					progressDialog.dismiss();
					resetButton.setClickable(true);
					if (answer(response, 13) != null) {
						// Any other returnCode leaves the screen open with the server's message
						// shown.
						setResult(2);
						finish();
					}
				}

				@Override
				public void onFailure(String url, String error) {
					progressDialog.dismiss();
					// A network failure only closes the dialog and shows no message.
					resetButton.setClickable(true);
				}
			}, params);
		}
	}

	/**
	 * Shows the server's message; returns it when the code is the expected one, else null.
	 */
	private String answer(String response, int okCode) {
		try {
			// An answer that is not JSON, or that lacks "msg" or "returnCode", gives null, so the
			// caller treats it as a failure.
			JSONObject json = new JSONObject(response);
			String message = json.getString(ResponseKeys.MESSAGE);
			showToast(message);
			return json.getInt(ResponseKeys.CODE) == okCode ? message : null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running countdown so its ticks no longer change the button of a destroyed
		// screen.
		timer.cancel();
	}

	private final class CodeCountDown extends CountDownTimer {

		public CodeCountDown() {
			// 60000 ms in total, with a tick every 1000 ms.
			super(60000, 1000);
		}

		@Override
		public void onFinish() {
			getCodeButton.setText("获取验证码");
			getCodeButton.setClickable(true);
			getCodeButton.setBackgroundColor(Color.parseColor("#39C5A9"));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCodeButton.setClickable(false);
			// Integer division truncates, so 42500 ms left shows "重新发送(42s)".
			getCodeButton.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
			getCodeButton.setBackgroundColor(Color.parseColor("#BBC2CA"));
		}
	}
}
