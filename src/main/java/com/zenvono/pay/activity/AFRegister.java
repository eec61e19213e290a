/*
 * Registration screen that validates a username and password, sends them to one of two
 * registration endpoints, and on success hands the credentials back to the caller through
 * setResult and closes. Phone-shaped names use the phone endpoint, and its reply supplies the uid
 * and password handed back; every other name goes through register. A quick-register link fetches
 * generated credentials, fills both fields and replays the register click, so generated accounts
 * pass the same checks. The show_title extra decides whether the title bar, or the inner title and
 * bottom links, are shown.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AFRegister extends BaseActivity {
	// 请求注册
	private static String registerPath = "uc/register";

	private static String phoneRegisterPath = "uc/phone/register";

	/**
	 * Result code set together with an intent carrying username and pwd extras when registration
	 * succeeds.
	 */
	public static int resultRegistered = 5;

	public static int resultCancelled = 6;

	int mode = 1;

	EditText usernameInput;

	EditText passwordInput;

	TextView loginView;
	TextView quickRegisterView;

	Button registerButton;
	
	String username = "";
	String password = "";

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final String getTitleText() {
		return "注册为正式账号";
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(getClass().getSimpleName(), "可见");
		setVisible(true);
	}

	@Override
	public final View createContentView() {
		adjustDialogSize();
		// When show_title is true, the activity's own title bar is used, so the layout's inner
		// title and the bottom row of login and quick-register links are hidden; otherwise the
		// title bar is hidden.
		boolean visible = getIntent().getBooleanExtra("show_title", false);
		if (visible) {
			setTitleBarVisible(true);
			hideBackGameButton();
		} else {
			setTitleBarVisible(false);
		}
		View view = inflateLayoutByName("anfan_dialog_regist");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		progressDialog.setCanceledOnTouchOutside(false);
		// Back can cancel the dialog but outside taps cannot; the cancel listener below re-enables
		// the register button, which the request callbacks disable while a request is pending.
		progressDialog.setCancelable(true);
		TextView tv_title = (TextView) findViewByName(view, "tv_title");
		if (visible) {
			tv_title.setVisibility(View.GONE);
		}
		usernameInput = (EditText) findViewByName(view, "et_name");// 用户名输入框
		passwordInput = (EditText) findViewByName(view, "et_pwd");// 密码输入框
		registerButton = (Button) findViewByName(view, "anfan_regist_email_regisbtn");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	registerButton.setClickable(true);
            }  
        });
		LinearLayout bottomLayout = (LinearLayout) findViewByName(view,"ll_bottom");
		loginView = (TextView) findViewByName(view, "af_login");
		quickRegisterView = (TextView) findViewByName(view, "af_tv_quick_reg");
		if (visible) {
			bottomLayout.setVisibility(View.GONE);
		}
		registerButton.setOnClickListener(this);
		loginView.setOnClickListener(this);
		quickRegisterView.setOnClickListener(this);
		return view;
	}

	/**
	 * Assigned in createContentView, which must run before any click handler or request callback
	 * uses it.
	 */
	private ProgressDialog progressDialog;

	@Override
	public final void onOtherClick(View v) {
		if (registerButton == v) {
			final String name = usernameInput.getText().toString().trim();// 用户名
			final String pwd = passwordInput.getText().toString().trim();// 密码

			// Inputs are trimmed first, so whitespace-only entries count as empty.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
				showToast("请输入用户名或密码");
				return;
			}

			// Bounds are inclusive: names of 6 and 20 characters pass, and 5 or 21 are rejected;
			// the password gets the same check.
			if (name.length() < 6 || name.length() > 20) {
				showToast("用户名长度在6-20位之间");
				return;
			}

			if (pwd.length() < 6 || pwd.length() > 20) {
				showToast("密码长度在6-20位之间");
				return;
			}

			// Email is tested first, so a name that matches both checks takes the plain register
			// path.
			if (AppUtil.isEmail(name)) {
				register(name, pwd);
			} else if (AppUtil.isPhone(name)) {
				HttpClient httpClient = new HttpClient();
				String url = UrlBuilder.buildUrl(phoneRegisterPath); 

				RequestCallback callback = new RequestCallback() {

					@Override
					public void onStart() {
						progressDialog.show();
						registerButton.setClickable(false);
					}

					@Override
					public void onSuccess(String url,String response) {
						progressDialog.dismiss();
						registerButton.setClickable(true);
						try {
							JSONObject json = new JSONObject(response);
							int code = json.getInt(ResponseKeys.KEY_CODE);
							String msg = json.getString(ResponseKeys.KEY_DATA);
							// Only code 7 counts as success. The uid and pwd put in the result
							// come from the server reply, not from the typed input, and these
							// locals shadow the activity fields.
							if (code == 7) {// 注册成功
								JSONObject item = new JSONObject(msg);
								String username = item.getString("uid");// 用户ID
								String pwd = item.getString("pwd");
								Intent intent = new Intent(AFRegister.this,AFLogin.class);
								Bundle bundle = new Bundle();
								bundle.putString("username",username);
								bundle.putString("pwd",pwd);
								intent.putExtras(bundle);
								setResult(resultRegistered, intent);
								showToast("注册成功");
								finish();
							}else{
								showToast(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(String url, String error) {
						progressDialog.dismiss();
						registerButton.setClickable(true);
						showToast("注册失败");
					}

				};
				Map<String, String>params = new HashMap<String, String>();
				params.put("uid",name);//用户名
				params.put("pwd",pwd);// 密码
				// Same three parameters as register, with rnd taken from the SDK.
				params.put("rnd",ZenvoNoPaySDK.getRnd());// 变量
				httpClient.request(AFRegister.this, url, callback, params );

			} else {
				register(name, pwd);
			}
		}else if (loginView == v) {
			Logger.info(getClass().getSimpleName(), "不可见");
			// The login link just finishes, returning to the caller with no result set here.
			finish();
		}else if (quickRegisterView == v) {
			String path = "uc/quick/show";
			String url = UrlBuilder.buildUrl(path);
			Map<String,String> params = new HashMap<String, String>();
			// The only parameter is the current time in milliseconds.
			params.put("time", String.valueOf(System.currentTimeMillis()));
			HttpClient httpClient = new HttpClient();
			httpClient.request(AFRegister.this, url, new RequestCallback() {
				
				@Override
				public void onStart() {
					// Disabled while the request runs; onSuccess and onFailure both turn it back
					// on.
					quickRegisterView.setClickable(false);
				}
				
				@Override
				public void onSuccess(String url, String response) {
					quickRegisterView.setClickable(true);
					try {
						JSONObject json = new JSONObject(response);
						int code = json.getInt(ResponseKeys.KEY_CODE);
						String data = json.getString(ResponseKeys.KEY_DATA);
						switch (code) {
						case 0:// 成功
							json = new JSONObject(data);
				    		usernameInput.setText(json.getString("uid"));
				    		passwordInput.setText(json.getString("pwd"));
							// Replays the register click with the filled fields, so generated
							// credentials go through the same validation and endpoint choice as
							// typed ones.
							onOtherClick(registerButton);
							break;
						// Codes other than 0 are ignored silently, with no toast.
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure reuses onFailure to show the retry toast and re-enable
						// the link.
						onFailure(url, "");
					}
				}
				
				@Override
				public void onFailure(String url, String error) {
					showToast("生成账号失败,请重试");
					quickRegisterView.setClickable(true);
				}
			}, params);
		}
	}

	/**
	 * Sends the typed name and password to the general endpoint. On code 7 the same values passed
	 * in are returned to the caller, unlike the phone path, which returns the server's values.
	 */
	private void register(final String username, final String password) {
		HttpClient httpClient = new HttpClient();
		String url = UrlBuilder.buildUrl(registerPath);

		RequestCallback callback = new RequestCallback() {

			@Override
			public void onStart() {
				progressDialog.show();
				registerButton.setClickable(false);
			}

			@Override
			public void onSuccess(String url, String response) {
				progressDialog.dismiss();
				registerButton.setClickable(true);
				try {
					JSONObject json = new JSONObject(response);
					int code = json.getInt(ResponseKeys.KEY_CODE);
					String msg = json.getString(ResponseKeys.KEY_DATA);
					if (code == 7) {// 注册成功
						Intent intent = new Intent(AFRegister.this,AFLogin.class);
						Bundle bundle = new Bundle();
						bundle.putString("username",username);
						bundle.putString("pwd",password);
						intent.putExtras(bundle);
						setResult(resultRegistered, intent);
						showToast("注册成功");
						finish();
					}else{
						// Any other code shows the data string as the message.
						showToast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String url, String error) {
				progressDialog.dismiss();
				registerButton.setClickable(true);
				Logger.info("AFRegister", "s" + error);
				showToast("注册失败");
			}
		};
		Map<String, String>params = new HashMap<String, String>();
		params.put("uid",username);//用户名
		params.put("pwd",password);// 密码
		params.put("rnd",ZenvoNoPaySDK.getRnd());// 变量
		httpClient.request(this, url, callback, params);
	}

}
