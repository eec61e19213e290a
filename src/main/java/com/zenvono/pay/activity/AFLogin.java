/*
 * Runs the login screen, choosing one of three flows in onCreate from stored state: a delayed
 * automatic login for a remembered current user, a one-tap confirm screen for a current user who
 * is not remembered, or the manual form, which is reached directly, after offering credentials
 * from CredentialProvider, or behind a registration screen. Every flow posts the same "uc/login"
 * request through HttpClient and shares the username, password, cancelled and retryCount fields.
 * On success the user is stored in ZenvoNoPaySDK and UserDao, and then either LoginCallback is
 * told and the activity finishes, or a try-play dialog opens. Registration and password recovery
 * run as child activities whose results return through onActivityResult.
 */
package com.zenvono.pay.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.CredentialProvider;
import com.zenvono.pay.ServiceConfig;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.database.UserDao;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.inter.LoginCallback;
import com.zenvono.pay.net.FileDownloader;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.ConfigPrefs;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.pay.view.AccountListView;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnAccountSelectListener so the account drop-down built in onOtherClick can fill the
 * manual form.
 */
public class AFLogin extends BaseActivity implements
		AccountListView.OnAccountSelectListener {

	EditText etName;
	EditText etPwd;
	Button btnLogin;
	TextView tvMissPass;
	private TextView tvBack;
	TextView tvUsername;
	private LinearLayout llChangeUser;
	Button btnClickLogin;
	CheckBox cbLoginStatus;
	TextView tvChangeAccount;
	TextView tvRegAccount;
	/**
	 * Loaded from the "isMemory" preference in onCreate to choose between the auto-login and
	 * click-login screens; MemoryCheckListener writes the preference back.
	 */
	private boolean rememberMe = false;
	/**
	 * Created by the click-login branch or by showLoginDialog; doLogin and doClickLogin call it
	 * without a null check, so one of those must have run first, while doAutoLogin never uses it.
	 */
	private ProgressDialog progressDialog;
	Uri loginUri = Uri.parse("content://com.zenvono.logincon/login/1"); // 定义的内容访问路径uri

	/**
	 * Shared by all three login methods: each status-1 response re-sends the request and
	 * increments it, so starting from 0 the sequence is resend (1), resend (2), then toast and
	 * reset to 0, giving at most two extra requests.
	 */
	private int retryCount = 0;
	static String TAG = AFLogin.class.getSimpleName();
	/**
	 * Set once showLoginDialog has built the manual form, so error paths that need the form only
	 * build it if it is not already shown.
	 */
	private boolean dialogShown = false;
	LinearLayout llLogin;
	ImageView ivSelectUser;
	/**
	 * Raw list from UserDao.getAllUsers, loaded in showLoginDialog and handed to AccountListView
	 * when the popup is first built.
	 */
	List accountList;
	PopupWindow accountPopup;
	/**
	 * Set when the user leaves a pending login (back, change account); every response callback and
	 * the delayed auto-login check it and drop their result, and each new attempt resets it to
	 * false first.
	 */
	private boolean cancelled = false;
	/**
	 * Credentials of the attempt in flight; the success handlers persist these fields through
	 * AFLogin.this rather than the method parameters.
	 */
	String username;
	String password;

	/**
	 * Taken once from the SDK singleton when the activity is constructed; it may be null, so every
	 * use is guarded.
	 */
	LoginCallback loginCallback = ZenvoNoPaySDK.getInstance()
			.getLoginCallback();

	private final int REQUEST_MISS_PASS = 20;
	private final int REQUEST_REGISTER = 10;
	/**
	 * Read only in onBackPressed, where it suppresses onLoginCancel.
	 */
	private boolean loginFinished;

	/**
	 * Returns null; this activity sets its views directly with setContentView in onCreate and
	 * showLoginDialog.
	 */
	@Override
	public final View createContentView() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adjustDialogSize();
		rememberMe = ConfigPrefs.readBoolean(this, "isMemory");

		// getInstance is called before each static UserDao query in this class, and that order is
		// kept everywhere.
		UserDao.getInstance(this);
		final UserInfo currentUser = UserDao.getCurrentUser();
		if (null != currentUser) {
			// Both uid and password must be non-empty to reuse the current user; otherwise the
			// manual form is shown.
			if (!TextUtils.isEmpty(currentUser.uid)
					&& !TextUtils.isEmpty(currentUser.password)) {

				if (rememberMe) {
					View v = inflateLayoutByName("anfan_dialog_auto_login");
					tvUsername = (TextView) v.findViewById(ResUtil.getId(this,
							"tv_username"));
					llChangeUser = (LinearLayout) v.findViewById(ResUtil.getId(
							this, "ll_change_user"));
					llChangeUser.setOnClickListener(this);
					setContentView(v);
					Logger.error(TAG, "找到在线用户");
					// The prefix is four characters, so highlighting from index 4 to the end
					// colours only the uid; for uid "abc" the string has length 7 and the range is
					// 4 to 7.
					String welString = "欢迎您，" + currentUser.uid;
					tvUsername.setText(AppUtil.highlightText(welString,
							Color.parseColor("#23c9ae"), 4, welString.length()));
					username = currentUser.uid;
					password = currentUser.password;

					// Cleared before scheduling, because tapping llChangeUser during the delay
					// sets it and makes the posted run do nothing.
					cancelled = false;
					autoLogin();

				} else {
					// Not remembered: show the account with a login button instead of logging in
					// automatically.
					final View view = inflateLayoutByName("anfan_dialog_click_login");
					TextView tvUsername = (TextView) findViewByName(view,
							"tv_username");
					username = currentUser.getUid();
					password = currentUser.password;
					progressDialog = new ProgressDialog(AFLogin.this);
					progressDialog.setMessage("提交中...");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(true);

					tvUsername.setText("已登录账号:" + currentUser.getUid());
					btnClickLogin = (Button) findViewByName(view,
							"af_btn_login");
					cbLoginStatus = (CheckBox) findViewByName(view,
							"anfan_login_status");
					tvChangeAccount = (TextView) findViewByName(view,
							"tv_change_account");
					tvRegAccount = (TextView) findViewByName(view,
							"af_tv_reg_account");
					cbLoginStatus.setChecked(rememberMe);
					// onStart of doClickLogin makes the button unclickable, so cancelling the
					// progress dialog must re-enable it or the screen stays stuck.
					progressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									btnClickLogin.setClickable(true);
								}
							});
					btnClickLogin.setOnClickListener(this);
					cbLoginStatus
							.setOnCheckedChangeListener(new MemoryCheckListener());
					tvChangeAccount.setOnClickListener(AFLogin.this);
					tvRegAccount.setOnClickListener(AFLogin.this);

					setContentView(view);

					String msg = "客服电话："
							+ ServiceConfig.getServicePhone()
							+ "，客服QQ："
							+ ServiceConfig.getServiceQq()
							+ "               ";
					TextView tvMsg = (TextView) findViewByName(view, "tv_msg");
					tvMsg.setText(msg);

					
					LinearLayout llContent = (LinearLayout) findViewByName(view,
							"ll_main_login");
					
					final TextView downloadView = (TextView)
							inflateLayoutByName("anfan_login_download");
					downloadView.setText(ServiceConfig.getDownloadApk());
					llContent.addView(downloadView);
					downloadView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final String url = ServiceConfig.getDownloadApkUrl();
							Logger.info(getActivityName(), "下载地址:" + url);


							// Without a network the download is refused with a toast before any
							// URL check.
							if (!AppUtil.isNetworkAvailable(getActivity())) {
								showToast("网络错误");
								return;
							}

							// Only http and https URLs start a download; any other value is
							// ignored without feedback.
							if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
								FileDownloader.download(url, new FileDownloader.DownloadListener() {
									@Override
									public void onProgress(int percent) {
										// The view stays unclickable from start through progress
										// so a second tap cannot start a parallel download;
										// success and failure re-enable it.
										downloadView.setClickable(false);
									}

									@Override
									public void onSuccess(File file) {
										downloadView.setClickable(true);
										showToast("下载成功");
										AppUtil.installApk(AFLogin.this, file);
									}

									@Override
									public void onStart() {
										downloadView.setClickable(false);
										showToast("下载开始");

									}

									@Override
									public void onFailure() {
										downloadView.setClickable(true);
										showToast("下载失败");

									}
								});
							}
						}
					});

				}

			} else {
				// A current user exists but lacks a uid or password, so fall back to the manual
				// form.
				showLoginDialog();
			}
		} else {
			Logger.error(TAG, "没找到在线用户");
			// Index 0 holds the username and index 1 the password; both must be non-null to offer
			// them.
			String[] zenvoNoUser = CredentialProvider.getSavedCredentials(this);
			if (zenvoNoUser[0] != null && zenvoNoUser[1] != null) {
				Logger.error(TAG, "安峰账号已登录");
				username = zenvoNoUser[0];
				password = zenvoNoUser[1];
				// Not cancellable, so the user must pick one button and one of the two flows
				// always starts.
				new AlertDialog.Builder(this)
						.setMessage("检测到您已登录安锋抢号助手，是否使用安锋账号登录?")
						.setPositiveButton("登录",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Logger.error(TAG, "使用安锋账号登录");
										// llChangeUser was never bound on this path, so autoLogin
										// anchors its delay on the window's decor view.
										autoLogin();
									}
								})
						.setNegativeButton("放弃",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Logger.error(TAG, "不使用安锋账号登录");
										showLoginDialog();
									}
								}).setCancelable(false).show();
			} else {
				Logger.error(TAG, "安锋账号未登录");
				showLoginDialog();
				// Hides this window while AFRegister runs; onResume makes it visible again when
				// the user returns.
				setVisible(false);
				Intent intent = new Intent(this, AFRegister.class);
				startActivityForResult(intent, REQUEST_REGISTER);
			}

		}

	}

	/**
	 * Rebuilds the manual form from scratch on each call and replaces the current content, so it
	 * also serves as the fallback screen for change-account and error paths; it prefills the last
	 * logged-in user and hides the account picker when no accounts are stored.
	 */
	final void showLoginDialog() {
		View view = inflateLayoutByName("anfan_dialog_login");
		setContentView(view);
		dialogShown = true;
		// A fresh dialog replaces any earlier one, so later login callbacks dismiss the one
		// belonging to this form.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		tvBack = (TextView) findViewByName(view, "tv_back");
		etName = (EditText) findViewByName(view, "et_name");
		etPwd = (EditText) findViewByName(view, "et_pwd");
		btnLogin = (Button) findViewByName(view, "anfan_login_loginbtn");
		tvMissPass = (TextView) findViewByName(view, "anfan_login_misspass");
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						btnLogin.setClickable(true);
					}
				});
		btnLogin.setOnClickListener(this);
		tvMissPass.setOnClickListener(this);
		tvBack.setOnClickListener(this);

		String msg = "客服电话："
				+ ServiceConfig.getServicePhone()
				+ "，客服QQ："
				+ ServiceConfig.getServiceQq()
				+ "               ";
		TextView tvMsg = (TextView) findViewByName(view, "tv_msg");
		tvMsg.setText(msg);

		LinearLayout llContent = (LinearLayout) findViewByName(view,
				"ll_main_login");
		final TextView downloadView = (TextView) inflateLayoutByName("anfan_login_download");
		downloadView.setText(ServiceConfig.getDownloadApk());
		llContent.addView(downloadView);
		downloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url = ServiceConfig.getDownloadApkUrl();
				Logger.info(getActivityName(), "下载地址:" + url);

				if (!AppUtil.isNetworkAvailable(getActivity())) {
					showToast("网络错误");
					return;
				}

				if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
					FileDownloader.download(url,
							new FileDownloader.DownloadListener() {
								@Override
								public void onProgress(int percent) {
									downloadView.setClickable(false);
								}

								@Override
								public void onSuccess(File file) {
									downloadView.setClickable(true);
									showToast("下载成功");
									AppUtil.installApk(AFLogin.this, file);
								}

								@Override
								public void onStart() {
									downloadView.setClickable(false);
									showToast("下载开始");
								}

								@Override
								public void onFailure() {
									downloadView.setClickable(true);
									showToast("下载失败");
								}
							});
				}
			}
		});

		UserDao.getInstance(this);
		UserInfo lastUser = UserDao.getLastLoginUser();
		if (lastUser != null) {
			etName.setText(lastUser.uid);
			etPwd.setText(lastUser.password);
		}
		ivSelectUser = (ImageView) findViewByName(view, "iv_select_user");
		llLogin = (LinearLayout) findViewByName(view, "ll_login");
		ivSelectUser.setOnClickListener(this);
		UserDao.getInstance(this);
		accountList = UserDao.getAllUsers();
		// With no stored accounts there is nothing to pick, so the drop-down arrow is removed.
		if (accountList.isEmpty()) {
			ivSelectUser.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs doAutoLogin after ServiceConfig.getDelayLogin() milliseconds, giving the user that long
	 * to switch accounts; the cancelled check inside the Runnable is what makes switching abort
	 * it.
	 */
	private void autoLogin() {
		// 使用安锋账号登录时没有切换账号视图，改用窗口根视图延时
		View anchor = llChangeUser != null ? llChangeUser : getWindow()
				.getDecorView();
		anchor.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					doAutoLogin(username, password);
				}
			}
		}, ServiceConfig.getDelayLogin());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_REGISTER:
			// A completed registration logs in straight away with the new credentials, mirroring
			// them into the form when it exists.
			if (resultCode == AFRegister.resultRegistered && data != null) {
				Bundle extras = data.getExtras();
				username = extras.getString("username");
				password = extras.getString("pwd");
				if (etName != null && etPwd != null) {
					etName.setText(username);
					etPwd.setText(password);
				}
				cancelled = false;
				doLogin(username, password);

			}
			break;
		case REQUEST_MISS_PASS:
			// Result code 2 from AFMissPass only clears the password field; the username is kept.
			if (resultCode == 2) {
				if (etPwd != null) {
					etPwd.getText().clear();
				}
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Dispatches by comparing the clicked view with stored fields; views of the screen not
	 * currently built stay null and never match a non-null view.
	 */
	@Override
	public final void onOtherClick(View v) {
		if (v == btnLogin) {
			// Trimmed input is what gets validated, sent and later saved to UserDao.
			username = etName.getText().toString().trim();
			password = etPwd.getText().toString().trim();

			if (checkCredentials(username, password)) {
				cancelled = false;
				doLogin(username, password);
			}
		} else if (v == tvRegAccount) {
			setVisible(false);
			Intent intent = new Intent(this, AFRegister.class);
			startActivityForResult(intent, REQUEST_REGISTER);
		} else if (v == tvMissPass) {
			setVisible(false);
			Logger.info(this.getClass().getSimpleName(), "不可见");
			Intent intent = new Intent(this, AFMissPass.class);
			startActivityForResult(intent, REQUEST_MISS_PASS);
		} else if (v == ivSelectUser) {
			// The popup is built once, sized to llLogin's width at the first tap, and reused; the
			// background drawable together with setOutsideTouchable lets outside touches dismiss
			// it.
			if (accountPopup == null) {
				AccountListView view = new AccountListView(this,
						etName.getCompoundPaddingLeft());
				view.setAccountData(accountList);
				view.setOnItemClickListener(this);
				accountPopup = new PopupWindow(view, llLogin.getWidth(),
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				accountPopup.setOutsideTouchable(true);
				accountPopup.setBackgroundDrawable(new BitmapDrawable());
			}
			accountPopup.showAsDropDown(etName, 0, 0);
		} else if (v == llChangeUser) {
			// Setting cancelled aborts the pending delayed auto-login before switching to the
			// manual form.
			cancelled = true;
			showLoginDialog();

		} else if (v == btnClickLogin) {
			// Uses the current user's stored credentials loaded in onCreate, still passed through
			// the same length checks.
			if (checkCredentials(username, password)) {
				cancelled = false;
				doClickLogin(username, password);
			}

		} else if (v == tvBack) {
			setVisible(false);
			Intent intent = new Intent(this, AFRegister.class);
			startActivityForResult(intent, REQUEST_REGISTER);
		} else if (v == tvChangeAccount) {
			cancelled = true;
			showLoginDialog();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(this.getClass().getSimpleName(), "可见");
		setVisible(true);
	}

	@Override
	public final String getTitleText() {
		return null;
	}

	/**
	 * 点击返回按钮，认为是取消登录。
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cancelled = true;
		if (loginCallback != null && !loginFinished) {
			loginCallback.onLoginCancel();
		}
	}

	@Override
	public final void onAccountSelected(UserInfo info) {
		Logger.info(TAG, "触发了点击事件2");
		etName.setText(info.uid);
		etPwd.setText(info.password);
		accountPopup.dismiss();
	}

	/**
	 * Rejects empty fields and passwords outside 6 to 20 characters inclusive: "12345" (5) fails,
	 * a 20-character password passes, 21 fails.
	 */
	private boolean checkCredentials(String username, String password) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			showToast("请输入账号和密码");
			return false;
		}
		if (password.length() < 6) {
			showToast("密码不能少于6位");
			return false;
		}
		if (password.length() > 20) {
			showToast("密码不能大于20位");
			return false;
		}
		return true;
	}

	/**
	 * 点击登录，显示对话框
	 */
	private void doLogin(final String username, final String password) {
		HttpClient client = new HttpClient();
		client.request(this, UrlBuilder.build("uc/login"),
				new RequestCallback() {

					@Override
					public void onSuccess(String msg, String result) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (cancelled) {
							return;
						}
						if (btnClickLogin != null) {
							btnClickLogin.setClickable(true);
						}
						if (btnLogin != null) {
							btnLogin.setClickable(true);
						}
						Logger.info(getActivityName(), "登录成功");
						try {
							JSONObject jsonObj = new JSONObject(result);
							int statusCode = jsonObj
									.getInt(ResponseKeys.CODE);
							String data = jsonObj.getString(ResponseKeys.DATA);
							// Only status 23 is handled as a successful login; a null parsed user
							// is routed to onFailure with an empty result.
							if (statusCode == 23) {
								UserInfo userInfo = UserInfo
										.newUserInfoWithJson(data);

								if (userInfo != null) {
									// Stores the user in the SDK first, then persists the typed
									// credentials so the next launch can offer them.
									ZenvoNoPaySDK.setUserInfo(userInfo);
									// 保存登录成功的用户
									UserDao.getInstance(getActivity())
											.saveUser(
													new UserInfo(
															AFLogin.this.username,
															AFLogin.this.password));

									JSONObject json = new JSONObject(data);
									// A nonzero showBox defers the success callback to the
									// try-play dialog; if showBox is missing, getInt throws and
									// the catch below only prints it.
									int showBox = json.getInt("showBox");
									boolean isChecked = showBox == 0 ? false
											: true;
									if (isChecked) {

										// showBox非零表示打开试玩对话框
										showTryPlayDialog(userInfo);

									} else {
										if (loginCallback != null) {
											loginCallback.onLoginSuccess(
													userInfo.uid,
													userInfo.uuid,
													userInfo.ucid);
										}
										finish();
									}

								} else {
									onFailure(msg, "");
								}
							} else if (statusCode == 1) {
								Logger.info(getActivityName(), "网络有问题");
								if (retryCount == 2) {
									if (!dialogShown) {
										showLoginDialog();
									}
									showToast("网络连接错误,请检查您的网络");
									retryCount = 0;
								} else {
									doLogin(username, password);
									retryCount++;
								}
							} else {
								// Any other status shows the form if needed and the fail dialog
								// with the response's data text.
								if (!dialogShown) {
									showLoginDialog();
								}
								showLoginFailDialog("操作失败：" + data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String msg, String result) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (cancelled) {
							return;
						}
						if (btnClickLogin != null) {
							btnClickLogin.setClickable(true);
						}
						if (btnLogin != null) {
							btnLogin.setClickable(true);
						}
						Logger.info(getActivityName(), "登录失败");
						if (loginCallback != null) {
							loginCallback.onLoginFailure();
						}
					}

					// Buttons are checked for null because only one of the two login screens binds
					// its button.
					@Override
					public void onStart() {
						if (btnClickLogin != null) {
							btnClickLogin.setClickable(false);
						}
						if (btnLogin != null) {
							btnLogin.setClickable(false);
						}
						progressDialog.show();
						Logger.info(getActivityName(), "开始登录");
					}
				}, UrlBuilder.build(username, password));
	}

	/**
	 * 已登录账号点击登录，显示对话框
	 */
	private void doClickLogin(final String username, final String password) {
		HttpClient client = new HttpClient();
		client.request(AFLogin.this, UrlBuilder.build("uc/login"),
				new RequestCallback() {

					@Override
					public void onSuccess(String msg, String result) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (cancelled) {
							return;
						}
						btnClickLogin.setClickable(true);
						Logger.info(getActivityName(), "登录成功");
						try {
							JSONObject jsonObj = new JSONObject(result);
							int statusCode = jsonObj
									.getInt(ResponseKeys.CODE);
							String data = jsonObj.getString(ResponseKeys.DATA);
							if (statusCode == 23) {
								UserInfo userInfo = UserInfo
										.newUserInfoWithJson(data);

								if (userInfo != null) {
									ZenvoNoPaySDK.setUserInfo(userInfo);
									// 保存登录成功的用户
									UserDao.getInstance(getActivity())
											.saveUser(
													new UserInfo(
															AFLogin.this.username,
															AFLogin.this.password));

									JSONObject json = new JSONObject(data);
									int showBox = json.getInt("showBox");
									boolean isChecked = showBox == 0 ? false
											: true;
									Log.i("try", isChecked + "");
									if (isChecked) {

										// showBox非零表示打开试玩对话框
										showTryPlayDialog(userInfo);

									} else {
										if (loginCallback != null) {
											loginCallback.onLoginSuccess(
													userInfo.uid,
													userInfo.uuid,
													userInfo.ucid);
										}
										finish();
									}
								} else {
									onFailure(msg, "");
								}
							} else if (statusCode == 1) {
								Logger.info(getActivityName(), "网络有问题");
								if (retryCount == 2) {
									if (!dialogShown) {
										showLoginDialog();
									}
									showToast("网络连接错误,请检查您的网络");
									retryCount = 0;
								} else {
									// Retries re-enter doClickLogin, so the same button and
									// progress dialog handling applies to each attempt.
									doClickLogin(username, password);
									retryCount++;
								}
							} else {
								if (!dialogShown) {
									showLoginDialog();
								}
								showLoginFailDialog("操作失败：" + data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String msg, String result) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (cancelled) {
							return;
						}
						btnClickLogin.setClickable(true);
						Logger.info(getActivityName(), "登录失败");
						if (loginCallback != null) {
							loginCallback.onLoginFailure();
						}
					}

					@Override
					public void onStart() {
						btnClickLogin.setClickable(false);
						progressDialog.show();
						Logger.info(getActivityName(), "开始登录");
					}
				}, UrlBuilder.build(username, password));
	}

	/**
	 * Silent variant used by autoLogin: no progress dialog and no buttons, and success always
	 * reports and finishes without checking showBox.
	 */
	private void doAutoLogin(final String username, final String password) {
		HttpClient client = new HttpClient();
		client.request(AFLogin.this, UrlBuilder.build("uc/login"),
				new RequestCallback() {

					@Override
					public void onSuccess(String msg, String result) {
						Logger.info(getActivityName(), "登录成功");
						// Unlike the other two methods, the cancelled check comes after logging
						// and there is no dialog to dismiss.
						if (cancelled) {
							return;
						}
						try {
							JSONObject jsonObj = new JSONObject(result);
							int statusCode = jsonObj
									.getInt(ResponseKeys.CODE);
							String data = jsonObj.getString(ResponseKeys.DATA);
							if (statusCode == 23) {
								UserInfo userInfo = UserInfo
										.newUserInfoWithJson(data);

								if (userInfo != null) {
									ZenvoNoPaySDK.setUserInfo(userInfo);
									// 保存登录成功的用户
									UserDao.getInstance(getActivity())
											.saveUser(
													new UserInfo(
															AFLogin.this.username,
															AFLogin.this.password));
									if (loginCallback != null) {
										loginCallback.onLoginSuccess(
												userInfo.uid, userInfo.uuid,
												userInfo.ucid);
									}
									finish();
								} else {
									onFailure(msg, "");
								}

							} else if (statusCode == 1) {
								Logger.info(getActivityName(), "网络有问题");
								if (retryCount == 2) {
									if (!dialogShown) {
										showLoginDialog();
									}
									showToast("网络连接错误,请检查您的网络");
									retryCount = 0;
								} else {
									doAutoLogin(username, password);
									retryCount++;
								}
							} else {
								if (!dialogShown) {
									showLoginDialog();
								}
								showLoginFailDialog("操作失败：" + data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String msg, String result) {
						Logger.info(getActivityName(), "登录失败");
						if (cancelled) {
							return;
						}
						// Failure only notifies the callback; the auto-login screen remains
						// showing with its change-user link.
						if (loginCallback != null) {
							loginCallback.onLoginFailure();
						}
					}

					@Override
					public void onStart() {
						Logger.info(getActivityName(), "开始登录");
					}
				}, UrlBuilder.build(username, password));
	}

	/**
	 * Non-cancellable, so the user must choose: btnOk opens AFRegister with a title flag and the
	 * result later re-logs in through REQUEST_REGISTER, while btnPlay reports this login as
	 * successful and closes every activity.
	 */
	private void showTryPlayDialog(final UserInfo info) {
		final View v = inflateLayoutByName("anfan_dialog_try_play");
		final CheckBox cbHint = (CheckBox) findViewByName(v, "cb_hint");
		final Button btnOk = (Button) findViewByName(v, "btn_ok");
		final Button btnPlay = (Button) findViewByName(v, "btn_play");
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == btnOk) {
					setVisible(false);
					dialog.dismiss();
					Intent intent = new Intent(AFLogin.this, AFRegister.class);
					intent.putExtra("show_title", true);
					startActivityForResult(intent, REQUEST_REGISTER);
				} else if (view == btnPlay) {
					// The success callback is sent here rather than in the login handler, using
					// the user passed in from that response.
					dialog.dismiss();
					if (loginCallback != null) {
						loginCallback.onLoginSuccess(info.uid, info.uuid,
								info.ucid);
					}
					finish();
					finishAllActivities();
				}
			}

		};
		btnOk.setOnClickListener(l);
		btnPlay.setOnClickListener(l);
		// Toggling the hint checkbox sends the new showBox preference to the server immediately.
		cbHint.setOnCheckedChangeListener(new ShowBoxListener(AFLogin.this, info, cbHint));
		dialog.show();
		Window window = dialog.getWindow();
		// The layout is installed after show(), once the dialog has built its own window content.
		window.setContentView(v);

	}

	/**
	 * Cancellable dialog for non-success statuses: btnInput clears only the password field,
	 * btnFind opens AFMissPass without a request code, so onActivityResult is not involved.
	 */
	private AlertDialog showLoginFailDialog(final String failMsg) {
		final View v = inflateLayoutByName("anfan_loginfail");
		TextView tvIsFail = (TextView) findViewByName(v, "loginfail_status");
		tvIsFail.setText(failMsg);
		final Button btnFind = (Button) findViewByName(v, "loginfail_find");
		final Button btnInput = (Button) findViewByName(v, "loginfail_input");
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(v);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == btnInput) {
					dialog.dismiss();
					if (etPwd != null) {
						etPwd.setText("");
					}
				} else if (view == btnFind) {
					dialog.dismiss();
					Intent intent = new Intent(AFLogin.this, AFMissPass.class);
					startActivity(intent);
				}
			}
		};
		btnFind.setOnClickListener(onClickListener);
		btnInput.setOnClickListener(onClickListener);
		return dialog;
	}

	/**
	 * Persists the checkbox immediately under "isMemory", which onCreate reads on the next launch
	 * to choose auto-login.
	 */
	private final class MemoryCheckListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			ConfigPrefs.saveBoolean(getActivity(), "isMemory", isChecked);
		}
	}

}
