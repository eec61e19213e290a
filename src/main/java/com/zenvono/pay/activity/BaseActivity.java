/*
 * Builds every screen the same way. onCreate inflates a frame with a title bar, fills the title
 * from getTitleText, puts the view from createContentView into fl_content, then calls onInitViews
 * and onInitData in that order. Clicks on back and back-to-game are handled here, and every other
 * click sent to this listener goes to onOtherClick. Each created screen stays in a static list
 * until onDestroy, so finishAllActivities can close them all at once. Resources are found by name
 * through ResUtil.
 */
package com.zenvono.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.util.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类: a title bar (title, back, back to the game) above the content of
 * createContentView.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared by every screen in the process and holds those between onCreate and onDestroy.
	 */
	private static final List<Activity> openActivities = new ArrayList<Activity>();

	private View titleBar;
	private View backButton;
	private View backGameButton;

	public abstract String getTitleText();

	public abstract View createContentView();

	protected void onInitViews() {
	}

	protected void onInitData() {
	}

	protected void onOtherClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android only accepts window features before the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		openActivities.add(this);
		View frame = inflateLayoutByName("anfan_activity_base");
		titleBar = findViewByName(frame, "rl_title_bar");
		backButton = findViewByName(frame, "tv_back");
		backGameButton = findViewByName(frame, "bt_back_game");
		backButton.setOnClickListener(this);
		backGameButton.setOnClickListener(this);
		((TextView) findViewByName(frame, "tv_title")).setText(getTitleText());
		// The title-bar fields are already set when this runs, so subclasses may use them inside
		// createContentView.
		View content = createContentView();
		// With a null content view the frame is never set as the content, yet onInitViews and
		// onInitData still run.
		if (content != null) {
			((ViewGroup) findViewByName(frame, "fl_content")).addView(content);
			setContentView(frame);
		}
		onInitViews();
		onInitData();
	}

	@Override
	protected void onDestroy() {
		openActivities.remove(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		} else if (v == backGameButton) {
			finishAllActivities();
		} else {
			onOtherClick(v);
		}
	}

	/**
	 * 关闭所有打开的界面
	 */
	public static void finishAllActivities() {
		// Loops over a copy, because finishing a screen can lead to its onDestroy removing it from
		// the list.
		for (Activity activity : new ArrayList<Activity>(openActivities)) {
			activity.finish();
		}
		// Emptied right away, so the list is clear even before the finished screens' onDestroy
		// calls run.
		openActivities.clear();
	}

	/**
	 * Gives the window a dialog's width: nine tenths of the screen's shorter side.
	 */
	public void adjustDialogSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For example, a 1080 × 1920 screen gives a width of 972 pixels, and the height follows
		// the content.
		getWindow().setLayout((int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.9f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setTitleBarVisible(boolean visible) {
		titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void hideBackGameButton() {
		backGameButton.setVisibility(View.GONE);
	}

	public View inflateLayoutByName(String name) {
		// With a null parent, the inflated root gets no layout params from a container.
		return getLayoutInflater().inflate(ResUtil.getLayoutId(this, name), null);
	}

	public View findViewByName(View parent, String name) {
		// getIdentifier gives 0 for a name with no matching id.
		return parent.findViewById(ResUtil.getId(this, name));
	}

	public String getStringByName(String name) {
		return getString(ResUtil.getStringId(this, name));
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public Activity getActivity() {
		return this;
	}

	public String getActivityName() {
		return getClass().getSimpleName();
	}
}
