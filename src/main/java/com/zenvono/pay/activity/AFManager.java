/*
 * Shows whether the account's phone and e-mail are bound and opens the bind or unbind screen for
 * each row, chosen by whether the value is empty. One UserInfo is taken from the SDK when the
 * screen is constructed and is the state every redraw reads. On return, onActivityResult stores a
 * returned e-mail, chooses the result this screen reports and redraws both rows.
 */
package com.zenvono.pay.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.entity.UserInfo;

/**
 * 账号安全: binds or unbinds the phone and the e-mail, and tells the account centre what changed.
 */
public class AFManager extends BaseActivity {

	private View phoneLayout, emailLayout;
	private TextView phoneText, emailText;
	/**
	 * Read when the screen is constructed, and showBindings dereferences it, so the SDK must
	 * already hold the user's info.
	 */
	private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();

	@Override
	public String getTitleText() {
		return "账号安全";
	}

	@Override
	public View createContentView() {
		View view = inflateLayoutByName("anfan_manager");
		phoneLayout = findViewByName(view, "rl_phone");
		emailLayout = findViewByName(view, "rl_email");
		phoneText = (TextView) findViewByName(view, "tv_phone");
		emailText = (TextView) findViewByName(view, "tv_email");
		phoneLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		showBindings();
		return view;
	}

	private void showBindings() {
		// Shows "未绑定" in place of a null or empty number.
		phoneText.setText(TextUtils.isEmpty(userInfo.getPhoneNum()) ? "未绑定" : userInfo.getPhoneNum());
		emailText.setText(TextUtils.isEmpty(userInfo.getEmail()) ? "未绑定" : userInfo.getEmail());
	}

	@Override
	protected void onOtherClick(View v) {
		Intent intent = new Intent();
		if (v == phoneLayout) {
			if (TextUtils.isEmpty(userInfo.getPhoneNum())) {
				intent.setClass(this, AFBoundPhone.class);
			} else {
				intent.setClass(this, AFUnBoundPhone.class);
				// Only the unbind screens get a "way" extra, "phone" here and "email" below; the
				// bind screens get none.
				intent.putExtra("way", "phone");
			}
		} else if (v == emailLayout) {
			if (TextUtils.isEmpty(userInfo.getEmail())) {
				intent.setClass(this, AFBoundEmail.class);
			} else {
				intent.setClass(this, AFUnBoundEmail.class);
				intent.putExtra("way", "email");
			}
		} else {
			// A click from any other view starts nothing.
			return;
		}
		// Every child uses request code 0, so only the result code tells onActivityResult what
		// happened.
		startActivityForResult(intent, 0);
	}

	/**
	 * Results: 1 phone bound, 2 e-mail bound (in the extra "email"), 4 phone unbound, 8 e-mail
	 * unbound. The account centre gets 64 once both are bound, 16 after a phone unbind and 32
	 * after an e-mail unbind.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an e-mail bind brings its address back. A phone bind (1) changes nothing in
		// userInfo here, so 64 for code 1 relies on the phone number already stored there.
		if (resultCode == 2 && data != null) {
			userInfo.setEmail(data.getStringExtra("email"));
		}
		// For example, a stored phone plus result 2 with an address gives 64, while result 2 with
		// no phone sets no result.
		if ((resultCode == 1 || resultCode == 2) && !TextUtils.isEmpty(userInfo.getPhoneNum())
				&& !TextUtils.isEmpty(userInfo.getEmail())) {
			setResult(64);
		} else if (resultCode == 4) {
			setResult(16);
		} else if (resultCode == 8) {
			setResult(32);
		}
		// Redraws after every result, including a cancelled child.
		showBindings();
	}
}
