/*
 * Share screen that offers several targets for a text naming the host app and a download link.
 * createContentView wires the five option rows and builds shareUrl and shareText. onInitData then
 * asks a URL-shortening service for a short form; on success it rebuilds shareText with that form,
 * and otherwise the long link stays. Three rows open a confirm dialog that copies the text and
 * launches an app by package name; the other two copy the text, and one of them also opens the SMS
 * composer with it.
 */
package com.zenvono.pay.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ServiceConfig;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享到微信、QQ、微博
 */
public class AFShare extends BaseActivity {

	private RelativeLayout wxLayout;
	private RelativeLayout qqLayout;
	private RelativeLayout weiboLayout;
	private RelativeLayout smsLayout;
	private RelativeLayout copyLayout;

	private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();
	/**
	 * Sent as the source parameter of the shortening request.
	 */
	private String weiboSourceId = "YOUR_WEIBO_APP_KEY";
	String shareText;
	String shareUrl;

	@Override
	protected final void onOtherClick(View v) {
		if (v == wxLayout) {
			showShareDialog("微信", "com.tencent.mm");
		} else if (v == qqLayout) {
			showShareDialog("QQ", "com.tencent.mobileqq");
		} else if (v == weiboLayout) {
			showShareDialog("微博", "com.sina.weibo");
		} else if (v == smsLayout) {
			// The text is put on the clipboard as well as in sms_body.
			AppUtil.copyToClipboard(shareText, this);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("sms_body", shareText);
			intent.setType("vnd.android-dir/mms-sms");
			startActivity(intent);
		}else if (v == copyLayout) {
			AppUtil.copyToClipboard(shareText, this);
			showToast("已复制");
		}
	}

	public final void launchApp(String packageName, String name) {
		try {
			PackageManager manager = getPackageManager();
			// Any exception from starting it, such as when the package has no launch intent and
			// null is returned, is reported as the app not being installed.
			Intent intent = manager.getLaunchIntentForPackage(packageName);
			startActivity(intent);
		} catch (Exception e) {
			showToast("没有安装" + name);
		}
	}

	public final String getAppName() {
		// Label of the host application, inserted into the share text.
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	private void showShareDialog(final String name, final String packageName) {
		final AlertDialog dialog;
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(
				ResUtil.getLayout(AFShare.this, "anfan_dialog_share"), null);
		TextView txtMessage = (TextView) view.findViewById(ResUtil.getId(this,
				"tv_msg"));
		final Button shareButton = (Button) view.findViewById(ResUtil.getId(
				this, "btn_share"));
		final Button cancelButton = (Button) view.findViewById(ResUtil.getId(
				this, "btn_cancel"));
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == cancelButton) {
					dialog.cancel();
				} else if (v == shareButton) {
					dialog.cancel();
					// The text is copied before launching, so the user can paste it in the opened
					// app.
					AppUtil.copyToClipboard(shareText, AFShare.this);
					launchApp(packageName, name);
				}
			}
		};

		String content = String.format(getStringByName("anfan_share_txt"),
				name);
		// The last 好礼 in the formatted string is highlighted, covering its two characters from
		// startIndex.
		int startIndex = content.lastIndexOf("好礼");
		CharSequence txt = AppUtil.highlightText(content,
				Color.parseColor("#23c9ae"), startIndex, startIndex + 2);
		txtMessage.setText(txt);
		shareButton.setText(String.format(
				getStringByName("anfan_open_app"), name));
		cancelButton.setOnClickListener(listener);
		shareButton.setOnClickListener(listener);
		// The custom view is set after show(), once the dialog's window content exists, so it
		// replaces the default layout.
		dialog.show();
		dialog.getWindow().setContentView(view);
	}

	@Override
	public final String getTitleText() {
		return "分享到微信、QQ、微博";
	}

	@Override
	public final View createContentView() {
		View view = inflateLayoutByName("anfan_share");
		wxLayout = (RelativeLayout) findViewByName(view, "rl_wx");
		qqLayout = (RelativeLayout) findViewByName(view, "rl_qq");
		weiboLayout = (RelativeLayout) findViewByName(view, "rl_wb");
		smsLayout = (RelativeLayout) findViewByName(view, "rl_dx");
		copyLayout = (RelativeLayout) findViewByName(view, "rl_copy");
		wxLayout.setOnClickListener(this);
		qqLayout.setOnClickListener(this);
		weiboLayout.setOnClickListener(this);
		smsLayout.setOnClickListener(this);
		copyLayout.setOnClickListener(this);
		// Only a non-default share address gets the user's ucid appended as a query parameter; the
		// default one is used unchanged.
		if (ServiceConfig.getShareGame().equals(ServiceConfig.defaultShareUrl)) {
			shareUrl = ServiceConfig.defaultShareUrl;
		} else {
			shareUrl = ServiceConfig.getShareGame() + "?ucid="
					+ userInfo.getUcid();
		}
		shareText = String
				.format("我在[示例应用]发现一款好玩的游戏[%s]，赶紧下载体验一下吧: %s",
						getAppName(), shareUrl);
		Logger.info(getClass().getSimpleName(), "分享的文本:" + shareText);
		return view;
	}

	@Override
	protected final void onInitData() {
		// Built from the shareUrl set in createContentView, so that must have run first.
		String url = "http://api.t.sina.com.cn/short_url/shorten.json?source="+weiboSourceId+"&url_long="+ shareUrl;
		new HttpClient().request(this, url, new RequestCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(String url, String response) {
				try {
					JSONArray array = new JSONArray(response);
					// Only the first element's url_short is used; it replaces shareUrl, and the
					// text is rebuilt from the same template.
					JSONObject json = array.getJSONObject(0);
					shareUrl = json.getString("url_short");
					shareText = String
							.format("我在[示例应用]发现一款好玩的游戏[%s]，赶紧下载体验一下吧: %s",
									getAppName(), shareUrl);
					Logger.info(getActivityName(), "分享的文本:" + shareText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// On failure nothing changes, so shares keep the long link.
			@Override
			public void onFailure(String url, String error) {

			}
		});
	}

}
