/*
 * Shows an update prompt built from intent extras: force_update, the download URL under "down" and
 * the version under "ver", with the text formatted from a string resource and the app's label.
 * Tapping update downloads the file through FileDownloader and replaces the buttons with a
 * progress bar and percentage text. When the download finishes, the APK is installed only if its
 * signatures match the installed package's. forceUpdate also guards the back key: it is 1 for
 * forced updates and is set to 1 once a download starts, so back is ignored from then on.
 */
package com.zenvono.pay.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.net.FileDownloader;
import com.zenvono.pay.net.FileDownloader.DownloadListener;
import com.zenvono.pay.util.AppUtil;
import com.zenvono.pay.util.Constants;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;

import java.io.File;
import java.util.Arrays;

/**
 * 提示用户更新游戏
 *
 */
public class AFUpdate extends BaseActivity {
	int forceUpdate = 0; // 0 为非强制更新、 1 为 强制更新
	
	@Override
	public String getTitleText() {
		return null;
	}
	
	@Override
	public View createContentView() {
		adjustDialogSize();
		setTitleBarVisible(false);
		forceUpdate = getIntent().getIntExtra("force_update", 0);
		final String downloadUrl = getIntent().getStringExtra("down");
		String version = getIntent().getStringExtra("ver");

		View view = View.inflate(this,	ResUtil.getLayoutId(this, "anfan_dialog_update"),null);
		final LinearLayout content_layout = (LinearLayout) view.findViewById(ResUtil.getId(this, "ll_update_content"));
		TextView tv_update = (TextView) view.findViewById(ResUtil.getId(this, "tv_update"));
		String tips = getResources().getString(ResUtil.getStringId(this, "anfan_update_txt"));
		String game = getApplicationInfo().loadLabel(getPackageManager()).toString();
		// The tips resource is formatted with the game label first and the version second.
		tv_update.setText(String.format(tips, game, version));

		final Button btn_ok = (Button) view.findViewById(ResUtil.getId(this, "btn_update"));
		final Button btn_cancel = (Button) view.findViewById(ResUtil.getId(this,"btn_cancel"));

		// A horizontal bar with max 100, so the download percent goes straight into setProgress;
		// it and tip are built here but only added to the layout when the download starts.
		final ProgressBar pb = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		pb.setProgressDrawable(getResources().getDrawable(
				ResUtil.getDrawableId(this, "af_progressbar_horizontal")));
		pb.setMax(100);

		final TextView tip = new TextView(this);
		LinearLayout.LayoutParams lpTip = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpTip.setMargins(0, 0, 0,Constants.dip2px(this, 10));
		tip.setLayoutParams(lpTip);
		tip.setGravity(Gravity.CENTER);
		tip.setTextColor(Color.parseColor("#999999"));
		tip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		
		
		// A forced update hides cancel entirely; otherwise cancel just closes the screen.
		if (forceUpdate == 1) {
			btn_cancel.setVisibility(View.GONE);
		} else {
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A URL that is neither http nor https makes the tap do nothing, and the button
				// stays clickable.
				if (!URLUtil.isHttpUrl(downloadUrl) && !URLUtil.isHttpsUrl(downloadUrl)) {
					return;
				}
				// Locked before the download so a second tap cannot start another one.
				btn_ok.setClickable(false);
				forceUpdate = 1;
				FileDownloader.download(downloadUrl, new DownloadListener() {
					@Override
					public void onStart() {
						Logger.info(getActivityName(), "下载开始");
						btn_ok.setVisibility(View.GONE);
						btn_cancel.setVisibility(View.GONE);
						content_layout.addView(pb);
						content_layout.addView(tip);
						if (!content_layout.isShown())
							content_layout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onProgress(int percent) {
						pb.setProgress(percent);
						tip.setText("更新中,请稍后 。\n当前下载进度: " + percent + "%");
					}

					@Override
					public void onSuccess(File file) {
						// finish only schedules closing, so the signature check, toast and install
						// below still run.
						finish();// 正常退出
						// A file whose signatures differ from this app's is reported as a failed
						// download and not installed.
						if (!hasSameSignature(file)) {
							Toast.makeText(getActivity(), "下载失败",
									Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(getActivity(), "下载成功", Toast.LENGTH_SHORT)
								.show();
						AppUtil.installApk(AFUpdate.this, file);
					}

					@Override
					public void onFailure() {
						finish();
						Toast.makeText(getActivity(), "下载失败",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		return view;
	}
	
	/**
	 * 仅在非强制更新且未开始下载时允许返回
	 */
	@Override
	public void onBackPressed() {
		if (forceUpdate == 0)
			super.onBackPressed();
	}

	/**
	 * Compares the downloaded archive's signing certificates with the running package's; an
	 * unparsable archive, missing signatures or any exception yields false.
	 */
	private boolean hasSameSignature(File f) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo apk = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same signatures in the same order; an empty array from the
			// archive fails the length check first.
			return apk != null && apk.signatures != null && apk.signatures.length > 0
					&& self.signatures != null && Arrays.equals(apk.signatures, self.signatures);
		} catch (Exception e) {
			return false;
		}
	}
}
