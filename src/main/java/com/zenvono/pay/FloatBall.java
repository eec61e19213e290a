/*
 * Shows a draggable ball in its own window over the host activity, with a popup menu holding a
 * service button and a gift button. show builds the window, the icon and the menu. onTouch moves
 * the ball, turns short presses into onClick calls and snaps released drags to the nearer side.
 * onClick opens or closes the menu, or starts the screen behind a menu button. handleMessage runs
 * 3 s after a drag or a menu close and slides the ball partly past the edge; show must run before
 * any other method, since they all share its handler, layout params and screen size.
 */
package com.zenvono.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zenvono.pay.activity.AFWelfare;
import com.zenvono.pay.activity.WebActivity;
import com.zenvono.pay.util.Constants;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;

/**
 * 应用内悬浮球.
 * 
 * 
 */
public final class FloatBall implements Handler.Callback, View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Window position computed on each drag move: the raw finger position minus the finger's
	 * offset inside the icon.
	 */
	float curX, curY;
	/**
	 * remove sets this to null; the next show creates a fresh view.
	 */
	private ImageView floatIcon;

	/**
	 * 弹出菜单的布局.
	 */
	private LinearLayout menuLayout;

	/**
	 * 窗口管理.
	 */
	WindowManager windowManager;

	/**
	 * 弹出窗口.
	 */
	PopupWindow popupWindow;

	/**
	 * 浮球的LayoutParams.
	 */
	WindowManager.LayoutParams layoutParams;

	/**
	 * 客户中心.
	 */
	View centerButton;

	/**
	 * 礼包按钮.
	 */
	View giftButton;

	/**
	 * 屏幕宽度.
	 */
	float screenWidth;

	/**
	 * 屏幕高度.
	 */
	float screenHeight;

	/**
	 * 浮球的触发点.
	 */
	private float touchX, touchY, downRawX, downRawY;

	/**
	 * 浮球边缘背景.
	 */
	private int leftBackground, rightBackground;

	/**
	 * Activity.
	 */
	Activity activity;

	/**
	 * 最近一次触摸的位置
	 */
	private float lastRawX;

	/**
	 * 最近一次触摸的位置
	 */
	private float lastRawY;

	/**
	 * Created on first call and kept afterwards. show rebinds it to a new activity each time.
	 */
	static FloatBall instance;

	/**
	 * One shared instance, used by both the SDK's add and remove calls.
	 */
	public static FloatBall getInstance() {
		if (instance == null) {
			instance = new FloatBall();
		}
		return instance;
	}

	private FloatBall() {
	}

	/**
	 * 浮球显示的位置.
	 * 
	 * 
	 */
	public enum Side {

		/**
		 * 在左边.
		 */
		left,

		/**
		 * 在右边.
		 */
		right
	}


	/**
	 * 浮球初始化.
	 */
	public void show(Activity activity) {
		// Each call replaces the icon, handler and popup without removing an earlier icon, so
		// callers guard with ZenvoNoPaySDK.isAdd.
		this.activity = activity;
		// Read once per show; every later side test compares the ball's left x with half of this
		// stored width.
		final DisplayMetrics metrics = this.activity.getResources()
				.getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Handler(Callback) binds to the looper of the thread calling show and delivers the
		// delayed tuck message to handleMessage.
		handler = new Handler(this);
		floatIcon = new ImageView(this.activity);
		floatIcon.setImageResource(ResUtil
				.getDrawableId(this.activity, "anfan_ico_float_normal"));
		floatIcon.setOnClickListener(this);
		floatIcon.setOnTouchListener(this);

		this.windowManager = this.activity.getWindowManager();
		layoutParams = new WindowManager.LayoutParams();
		// An application window type rather than a system overlay, added through the activity's
		// own window manager.
		layoutParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
		layoutParams.format = PixelFormat.RGBA_8888;
		// FLAG_LAYOUT_NO_LIMITS lets the window sit at a negative x or past the screen width,
		// which the partly hidden resting positions need; FLAG_NOT_FOCUSABLE leaves key input with
		// the activity.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				|  WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;//控制悬浮窗的获取与释放

		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.width = Constants.dip2px(activity, 50);
		layoutParams.height = layoutParams.width;
		// Starts two thirds hidden past the left edge, with the division done first: a width of
		// 150 px gives 150/3*2 = 100, so x = -100 and 50 px stay visible.
		layoutParams.x = -layoutParams.width / 3 * 2;
		// Vertically centred: a screen height of 1920 and a ball height of 150 give y = (1920 -
		// 150) / 2 = 885.
		layoutParams.y = (int) (screenHeight - layoutParams.height) / 2;
		try {
			// A failing addView is only logged, and show still goes on to build the menu.
			windowManager.addView(floatIcon, layoutParams);
		} catch (Exception e) {
			Logger.logException(TAG, e);
		}

		menuLayout = (LinearLayout) View.inflate(this.activity,
				ResUtil.getLayoutId(this.activity, "anfan_float_menu"),
				null);

		// 客户设置
		centerButton = menuLayout.findViewById(ResUtil.getId(this.activity, "anfan_menu_center"));
		// 礼包
		giftButton = menuLayout.findViewById(ResUtil.getId(this.activity, "anfan_menu_gift"));
		// 左右加载背景
		leftBackground = ResUtil.getDrawableId(this.activity, "af_float_bg_left");
		rightBackground = ResUtil.getDrawableId(this.activity, "af_float_bg_right");
		// 根据浮球显示的位置设定弹出菜单的背景
		if (layoutParams.x < screenWidth / 2) {
			menuLayout.setBackgroundResource(leftBackground);
		} else {
			menuLayout.setBackgroundResource(rightBackground);
		}

		popupWindow = new PopupWindow(menuLayout, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Neither focusable nor outside-touchable, so taps elsewhere reach the activity and do not
		// dismiss the menu; it closes through a tap on the ball or through remove.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);
		centerButton.setOnClickListener(this);
		giftButton.setOnClickListener(this);
	}

	/**
	 * 根据左右调整弹出菜单的布局.
	 * 
	 * @param side
	 *            左右
	 */
	private void arrangeMenu(Side side) {
		// The same two buttons are removed and re-added on every opening, because adding a view
		// that still has a parent throws. The order is mirrored so the service button always sits
		// next to the ball.
		switch (side) {
		case left:
			menuLayout.removeAllViews();
			menuLayout.setBackgroundResource(leftBackground);
			menuLayout.addView(centerButton);
			menuLayout.addView(giftButton);
			break;
		case right:
			menuLayout.removeAllViews();
			menuLayout.setBackgroundResource(rightBackground);
			menuLayout.addView(giftButton);
			menuLayout.addView(centerButton);
			break;
		default:
			break;
		}
	}

	/**
	 * Only message 0 is used, and handleMessage ignores msg.what.
	 */
	private Handler handler;

	/**
	 * 移除浮球.
	 * 
	 */
	public void remove() {
		// Returns at once unless the SDK flag records an added ball, so a second call does
		// nothing.
		if (ZenvoNoPaySDK.isAdd) {
			Logger.info(TAG, "悬浮被移除");
			// Cancels a pending tuck first, since handleMessage reads floatIcon, which this method
			// clears.
			if (handler.hasMessages(0)) {
				handler.removeMessages(0);
			}
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}

			if (floatIcon != null) {
				try {
					// The flag is cleared before removeView, so it is false even when removeView
					// throws and floatIcon stays set.
					ZenvoNoPaySDK.isAdd = false;
					windowManager.removeView(floatIcon);
					floatIcon = null;
				} catch (Exception e) {
					Logger.logException(TAG, e);
				}
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		floatIcon.setImageResource(ResUtil
				.getDrawableId(activity, "anfan_ico_float_press"));
		// Every touch event cancels a pending tuck, so the ball cannot slide away while a finger
		// is on it.
		if (handler.hasMessages(0)) {
			handler.removeMessages(0);
		}
		switch (event.getAction()) {
		// 按下
		case MotionEvent.ACTION_DOWN:

			Logger.info(TAG, "----down---");
			floatIcon.setImageResource(ResUtil.getDrawableId(activity, "anfan_ico_float_press"));// 按下图片
			// 记录位置从浮球边缘算
			touchX = event.getX();
			touchY = event.getY();
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			lastRawX = event.getRawX();
			lastRawY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			floatIcon.setImageResource(ResUtil.getDrawableId(activity, "anfan_ico_float_press"));// 按下图片
			Logger.info(TAG, "---move--");
			// While the menu is open the ball cannot be dragged and lastRawX/Y keep their down
			// values, so the next ACTION_UP always counts as a tap and closes the menu.
			if (popupWindow.isShowing()) {
				return true;
			}
			lastRawX = event.getRawX();
			lastRawY = event.getRawY();
			// Example: a finger pressed at 40,30 inside the icon and moved to raw 300,800 gives a
			// window position of 260,770.
			curX = lastRawX - touchX;
			curY = lastRawY - touchY;
			// A move that would put the ball above the top or past the bottom is dropped whole, x
			// included, though lastRawX/Y are already updated.
			if (curY < 0)
				return true;
			if (curY >= screenHeight - layoutParams.height)
				return true;
			Logger.info(TAG, "curX--->" + curX);
			Logger.info(TAG, "curY--->" + curY);
			layoutParams.x = (int) curX;
			layoutParams.y = (int) curY;

			windowManager.updateViewLayout(floatIcon, layoutParams);
			break;
		case MotionEvent.ACTION_UP:
			floatIcon
					.setImageResource(ResUtil.getDrawableId(activity, "anfan_ico_float_normal"));// 松开图片
			Logger.info(TAG, "触发事件---up");

			// 按下与松开的位置相差不超过5dp时视为点击
			float fuzzy = Constants.dip2px(activity, 5);
			// The tap test compares the down point with the last move point. If 5dp is 10 px, a
			// press at 100,500 with a last move at 106,497 stays within 10 px on both axes, so it
			// counts as a tap.
			float leftXCompared = lastRawX - fuzzy;
			float rightXCompared = lastRawX + fuzzy;
			float upYCompared = lastRawY - fuzzy;
			float downYCompared = lastRawY + fuzzy;

			if (downRawX >= leftXCompared && downRawX <= rightXCompared &&
					downRawY >= upYCompared && downRawY <= downYCompared)
			{
				// onTouch returns true for every event, so the view's own click handling never
				// runs; taps on the ball reach onClick only from here.
				onClick(floatIcon);			
			}

			else {
				// Snaps by the ball's left x: on a 1080 px screen, x = 500 snaps to 0 and x = 600
				// snaps to 1080 minus the ball width.
				if (layoutParams.x < screenWidth / 2) {
					layoutParams.x = 0;
				} else {
					layoutParams.x = (int) screenWidth - floatIcon.getWidth();
				}

				windowManager.updateViewLayout(floatIcon, layoutParams);

				if (handler.hasMessages(0)) {
					handler.removeMessages(0);
				}
				// A tuck is scheduled only after a drag; a tap that opens the menu schedules none,
				// so the ball stays fully shown while the menu is open.
				handler.sendEmptyMessageDelayed(0, 3000);
			}

			break;
		default:
			break;
		}
		return true;
	}

	private static final String TAG = "FloatBallMgr";

	public void onClick(View view) {
		if (view == floatIcon) {
			if (handler.hasMessages(0)) {
				handler.removeMessages(0);
			}
			// 收回菜单到浮球,twindow隐藏.
			if (popupWindow.isShowing()) {
				// 相应的产生缩放的隐藏动画。
				Animation animation = null;
				// On the left the scale pivots at the default top-left corner; on the right it
				// pivots at the parent's right edge, so the menu collapses toward the ball.
				if (layoutParams.x < screenWidth / 2) {
					animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f);
				} else {
					animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
							Animation.RELATIVE_TO_PARENT, 1.0f,
							Animation.RELATIVE_TO_PARENT, 1.0f);
				}

				animation.setDuration(200);
				menuLayout.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					// Dismissing only when the animation ends keeps the menu on screen while it
					// shrinks.
					public void onAnimationEnd(Animation animation) {
						popupWindow.dismiss();
					}
				});
				handler.sendEmptyMessageDelayed(0, 3000);
			} else {
				Logger.info(TAG, "弹菜单");

				// The ball is first brought fully onto the screen so the menu opens beside a
				// visible ball.
				if (layoutParams.x < screenWidth / 2) {
					layoutParams.x = 0;
				} else {
					layoutParams.x = (int) screenWidth - floatIcon.getWidth();
				}
				windowManager.updateViewLayout(floatIcon, layoutParams);
				int menuGravity;
				ScaleAnimation animation = null;
				// After the snap, x is either 0 or the screen width minus the ball width, so this
				// test picks the snapped side.
				if (layoutParams.x < screenWidth / 2) {
					menuGravity = Gravity.LEFT | Gravity.TOP;
					arrangeMenu(Side.left);
					animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f);
				} else {
					menuGravity = Gravity.RIGHT | Gravity.TOP;
					arrangeMenu(Side.right);
					animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
							Animation.RELATIVE_TO_PARENT, 1.0f,
							Animation.RELATIVE_TO_PARENT, 1.0f);
				}
				animation.setDuration(200);
				// The popup's y also subtracts a seventh of the ball's height: a ball 150 px tall
				// gives 150/7 = 21, so the menu top sits 21 px above the ball top.
				menuLayout.startAnimation(animation);
				// The x offset counts from the chosen screen edge: ball width plus a 5dp gap. The y
				// offset counts from the top, level with the ball.
				popupWindow.showAtLocation(floatIcon, menuGravity,
						floatIcon.getMeasuredWidth()
								+ Constants.dip2px(activity, 5),
						layoutParams.y - floatIcon.getMeasuredHeight() / 7);
			}
		} else {
			Intent intent = new Intent();
			if (view == centerButton) {
				// The service button opens the web screen with the URL from the service config as
				// an extra.
				intent.putExtra("url", ServiceConfig.getServiceUrl());
				intent.putExtra("title", "客服");
				intent.setClass(activity, WebActivity.class);
				activity.startActivity(intent);

			} else if (view == giftButton) {
				// The gift screen needs a logged-in user; without one, the player only sees a
				// short "please log in first" toast.
				if (ZenvoNoPaySDK.getUserInfo() != null) {
					intent.setClass(activity, AFWelfare.class);
					activity.startActivity(intent);
				} else {
					Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Tucks the ball: on the left x = -(w/3*2); on the right x = screenWidth - w/3, so on a
		// 1080 px screen with w = 150, x = 1030 and 50 px show.
		if (layoutParams.x < screenWidth / 2) {
			layoutParams.x = -floatIcon.getWidth() / 3 * 2;
		} else {
			layoutParams.x = (int) screenWidth - floatIcon.getWidth() / 3;
		}
		windowManager.updateViewLayout(floatIcon, layoutParams);
		floatIcon.setImageResource(ResUtil.getDrawableId(activity, "anfan_ico_float_press"));
		return true;
	}

}
