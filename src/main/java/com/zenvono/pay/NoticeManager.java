/*
 * Fetches announcements for the current user and shows them one after another in dialogs.
 * fetchNotices turns the response into Metric objects in the shared notices list and starts the
 * shared iterator over them. showNotice displays one notice, and its cancel listener pulls the
 * next item from that iterator, so the queue is walked only through dialog cancellation. The
 * bind-phone dialog calls fetchNotices when it is cancelled, so announcements always follow it. A
 * notice with closeApp equal to 1 kills the process when either of its buttons closes it.
 */
package com.zenvono.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Process;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvono.pay.activity.AFBoundPhone;
import com.zenvono.pay.activity.WebActivity;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.entity.Metric;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.pay.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeManager {
	/**
	 * Single shared instance, created eagerly. The field is public and not final, so it can be
	 * reassigned.
	 */
	public static NoticeManager INSTANCE = new NoticeManager();
	private ArrayList notices;
	/**
	 * Position in the current batch, shared by every open notice dialog. showNotice's cancel
	 * listener reads it, so fetchNotices has to set it before the first dialog is cancelled.
	 */
	Iterator noticeIterator;

	private NoticeManager() {
	}

	public static NoticeManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Sends the current user's uid to the announcement endpoint. Nothing is shown when the
	 * response is empty, the code is non-zero, or the data array is empty. Otherwise the first
	 * notice is shown and the rest follow one by one as each dialog is cancelled.
	 */
	public final void fetchNotices(Activity aty) {
		HttpClient httpClient = new HttpClient();
		String url = UrlBuilder.build("uc/announcement");
		RequestCallback cb = new RequestCallback() {
			@Override
			public final void onSuccess(String api, String response) {
				if (TextUtils.isEmpty(response)) {
					return;
				}
				try {
					JSONObject jb = new JSONObject(response);
					// Both CODE and DATA are read before errno is checked, so a response missing
					// either key throws and is only printed.
					int errno = jb.getInt(ResponseKeys.CODE);
					String body = jb.getString(ResponseKeys.DATA);
					if (errno == 0) {
						JSONArray array = new JSONArray(body);
						if (array.length() > 0) {
                            // Each successful response replaces the list and recreates the
                            // iterator. A dialog from an earlier batch that is still open will
                            // continue with the new batch when cancelled.
                            notices = new ArrayList();
                            for (int i = 0; i < array.length(); i++) {
                                jb = array.getJSONObject(i);
                                Metric metric = new Metric();
                                metric.id = jb.getInt("id");
                                metric.announcement = jb.getString("announcement");
                                metric.alwaysShow = jb.getInt("alwaysShow");
                                metric.closeApp = jb.getInt("closeApp");
                                notices.add(metric);
                            }
                            if (!notices.isEmpty()) {
                                noticeIterator = notices.iterator();
                                showNotice((Metric)noticeIterator.next(), aty);
                            }
                        }
					}
				} catch (JSONException e) {
					e.printStackTrace();
                }
			}

			@Override
			public void onFailure(String api, String errorStr) {
				Logger.info("NoticeMgr", api);
			}

			@Override
			public void onFinish() {
			}
		};

		// getUserInfo's result is dereferenced directly, so this needs a logged-in user.
		UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();
		HashMap param = new HashMap();
		param.put("uid", userInfo.getUid());
		httpClient.request(aty, url, cb, param);
	}

	/**
	 * Shows one notice in an AlertDialog with a custom layout. It returns without showing anything
	 * if the activity is null or finishing, and that also ends the chain, because no cancel will
	 * follow.
	 */
	public final void showNotice(final Metric metric, final Activity aty) {
		if (aty == null || aty.isFinishing()) {
			return;
		}
		View mView = aty.getLayoutInflater().inflate(
				ResUtil.getLayoutId(aty, "anfan_notice"), null);
		TextView tvContent = (TextView) mView.findViewById(ResUtil.getId(aty,
				"tv_content"));
		Button btnConfirm = (Button) mView.findViewById(ResUtil.getId(aty,
				"btn_ok"));
		ImageView ivClose = (ImageView) mView.findViewById(ResUtil.getId(aty,
				"iv_close"));
		// The links are collected from sp before ssb.clearSpans() runs, and their bounds are read
		// from sp, which still holds them. For example, the HTML "<a href=x>here</a>" gives the
		// text "here" with one URLSpan over 0–4, which is replaced by a ClickableSpan over 0–4
		// that opens x in WebActivity.
		Spanned sp = Html.fromHtml(metric.announcement);
		URLSpan[] urlSpans = sp.getSpans(0, sp.length(), URLSpan.class);
		SpannableStringBuilder ssb = new SpannableStringBuilder(sp);
		// clearSpans removes every span, so other HTML formatting such as bold is dropped as well;
		// only the links are added back.
		ssb.clearSpans();
		// Replace the links so they open in the in-app web page
		for (final URLSpan span : urlSpans) {
			ssb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(aty, WebActivity.class);
					intent.putExtra("url", span.getURL());
					intent.putExtra("title", "公告详情");
					aty.startActivity(intent);
				}
			}, sp.getSpanStart(span), sp.getSpanEnd(span),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tvContent.setText(ssb);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		final AlertDialog dialog = new AlertDialog.Builder(aty).create();
		dialog.setCanceledOnTouchOutside(false);
		// Touching outside never closes the dialog, and for closeApp notices the back key cannot
		// cancel it either. Such a notice can then only be closed by its two buttons, which end
		// the process.
		if (metric.closeApp == 1) {
			dialog.setCancelable(false);
		}
		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel(), rather than dismiss(), triggers the cancel listener, which advances to
				// the next notice.
				dialog.cancel();
				if (metric.closeApp == 1) {
					Process.killProcess(Process.myPid());
				}
			}
		});
		ivClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				if (metric.closeApp == 1) {
					Process.killProcess(Process.myPid());
				}
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
                // Each cancel shows the next notice of the shared iterator, so notices appear
                // strictly one at a time.
                if (noticeIterator.hasNext()) {
                    showNotice((Metric)noticeIterator.next(), aty);
                }
			}
		});
		dialog.show();
		// The custom view is set after show(), once the dialog has built its default content, so
		// the layout replaces that content.
		dialog.getWindow().setContentView(mView);
	}

	/**
	 * Offers phone binding. Every way out, including the bind button, goes through cancel(), and
	 * the cancel listener then calls fetchNotices. So announcements are loaded after this prompt
	 * whatever the user chooses.
	 */
	public final void showBindPhoneDialog(final Activity aty) {
		View mView = aty.getLayoutInflater().inflate(
				ResUtil.getLayoutId(aty, "anfan_dialog_bindphone"), null);
		Button btnBind = (Button) mView.findViewById(ResUtil.getId(aty,
				"btn_ok"));
		Button btnCancel = (Button) mView.findViewById(ResUtil.getId(aty,
				"btn_cancel"));
		ImageView ivClose = (ImageView) mView.findViewById(ResUtil.getId(aty,
				"iv_close"));

		final AlertDialog dialog = new AlertDialog.Builder(aty).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		btnBind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				Intent intent = new Intent(aty, AFBoundPhone.class);

				aty.startActivity(intent);
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		ivClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				fetchNotices(aty);
			}
		});
		dialog.show();
		dialog.getWindow().setContentView(mView);
	}

}
