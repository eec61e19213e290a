/*
 * Sends the try-play dialog's checkbox state to the server as "uc/showbox/set" with the user's
 * ucid, mapping checked to showBox 0 and unchecked to 1, the value the login response later reads
 * to decide whether the dialog opens again.
 */
package com.zenvono.pay.activity;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;

import java.util.HashMap;

final class ShowBoxListener implements CompoundButton.OnCheckedChangeListener {

	private final CheckBox checkBox;
	private final UserInfo userInfo;
	final AFLogin activity;

	ShowBoxListener(AFLogin afLogin, UserInfo info, CheckBox cbHint) {
		activity = afLogin;
		userInfo = info;
		checkBox = cbHint;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// showBox为零表示不再打开试玩对话框
		String url = "uc/showbox/set";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ucid", userInfo.getUcid());
		int showBox = isChecked ? 0 : 1;
		params.put("showBox", showBox + "");
		HttpClient client = new HttpClient();
		client.request(activity.getActivity(), UrlBuilder.build(url),
				new RequestCallback() {

					@Override
					public void onSuccess(String msg, String result) {
						checkBox.setClickable(true);
					}

					@Override
					public void onFailure(String msg, String result) {
						checkBox.setClickable(true);
					}

					@Override
					public void onStart() {
						// The checkbox stays unclickable until a response or failure arrives, so
						// toggles cannot overlap requests.
						checkBox.setClickable(false);
					}
				}, params);
	}

}
