/*
 * Drives the SDK end to end against the VendorServer that SdkTestCase starts. The tests cover init
 * and config loading, the float ball and its menu, notices, logout dialogs, image loading, role
 * data and game updates. Each test logs a user in or relies on init and then calls a ZenvoNoPaySDK
 * entry point with the game activity. It then uses waitFor so that background network work can
 * finish while the main looper is idled. Results are read back from Robolectric shadows, the
 * server's recorded parameters and the recorder's events.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvono.pay.activity.AFBoundPhone;
import com.zenvono.pay.activity.AFUpdate;
import com.zenvono.pay.activity.AFWelfare;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.net.FileDownloader;
import com.zenvono.pay.util.ImageLoader;
import com.zenvono.stub.VendorServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class SdkTest extends SdkTestCase {

	/** The ball: the one image the SDK added to the game's window manager. */
	private View ball() {
		View ball = null;
		// ShadowWindowManagerImpl lists every view added to the window manager; a second ImageView
		// fails the assertion, and null means no ball is attached.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
			if (v instanceof ImageView) {
				assertEquals(null, ball);
				ball = v;
			}
		}
		return ball;
	}

	private static void touch(View v, int action, float x, float y) {
		// Both the down time and the event time are now, and the meta-state is 0; x and y are in
		// the view's own coordinates because the event is dispatched to the view directly.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private View dialogView() {
		// Only the most recent dialog is read, so after a second dialog opens, assertions see the
		// newer one.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void initReadsTheMetaDataAndLoadsTheServiceConfig() throws Exception {
		// Both values come from the meta-data Bundle that SdkTestCase installs: productid is
		// stored as the int 7 and read back as the string "7".
		assertEquals("7", FileDownloader.productId);
		assertEquals("store", FileDownloader.retailer);
		assertEquals("7", ZenvoNoPaySDK.getCPInfo().getAppId());
		assertEquals("appkey-7", ZenvoNoPaySDK.getCPInfo().getAppKey());
		assertEquals(server.url() + "page/about", ServiceConfig.getAboutUrl());
		// lastParams keeps the parameters of the latest request to each path, so this checks that
		// the config request carried the product id and the SDK's rnd.
		assertEquals("7", server.lastParams.get("info/kefu").get("vid"));
		assertEquals(ZenvoNoPaySDK.getRnd(), server.lastParams.get("info/kefu").get("rnd"));
	}

	@Test
	public void floatBallWelcomesPromptsForAPhoneAndOpensItsMenu() throws Exception {
		// No phone number is set, which is why a dialog asking to bind one follows the welcome
		// toast.
		loggedIn("player01", "secret123");
		ZenvoNoPaySDK.getInstance().addFloatBall(game);
		assertEquals("player01,欢迎回来", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		view(dialogView(), "btn_ok").performClick();
		assertEquals(AFBoundPhone.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		// Adding again must not leave two ball images, since ball() asserts there is only one.
		ZenvoNoPaySDK.getInstance().addFloatBall(game);
		View ball = ball();
		FloatBall floatBall = FloatBall.getInstance();
		// A down and an up at the same point form a tap, which opens the menu popup.
		touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
		touch(ball, MotionEvent.ACTION_UP, 10, 10);
		assertTrue(floatBall.popupWindow.isShowing());
		view(floatBall.popupWindow.getContentView(), "anfan_menu_center").performClick();
		assertEquals("客服", shadowOf(game).getNextStartedActivity().getStringExtra("title"));
		view(floatBall.popupWindow.getContentView(), "anfan_menu_gift").performClick();
		assertEquals(AFWelfare.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		// A second tap closes the menu; the looper is advanced 300 ms before the check so that any
		// posted dismissal has time to run.
		touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
		touch(ball, MotionEvent.ACTION_UP, 10, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(floatBall.popupWindow.isShowing());

		// Removing the ball detaches it from the window manager and clears the isAdd flag.
		ZenvoNoPaySDK.getInstance().removeFloatball(game);
		assertEquals(null, ball());
		assertFalse(ZenvoNoPaySDK.isAdd);
	}

	@Test
	public void floatBallIsDraggedSnappedAndTuckedIn() {
		loggedIn("player01", "secret123").setPhoneNum("13800138000");
		ZenvoNoPaySDK.getInstance().addFloatBall(game);
		View ball = ball();
		FloatBall floatBall = FloatBall.getInstance();
		float width = floatBall.screenWidth;
		touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
		// Moving from (0,0) to (width-10, 300) shifts the ball by that same delta, so layoutParams
		// ends at the finger's position.
		touch(ball, MotionEvent.ACTION_MOVE, width - 10, 300);
		assertEquals((int) width - 10, floatBall.layoutParams.x);
		assertEquals(300, floatBall.layoutParams.y);
		touch(ball, MotionEvent.ACTION_UP, width - 10, 300);
		// On release near the right edge the ball snaps flush to it at width minus its own width,
		// and a drag does not open the menu.
		assertEquals((int) width - ball.getWidth(), floatBall.layoutParams.x);
		assertFalse(floatBall.popupWindow.isShowing());
		// After three idle seconds the ball tucks in and leaves a third of itself on screen; for
		// example, a 90-pixel ball moves to width - 30.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals((int) width - ball.getWidth() / 3, floatBall.layoutParams.x);

		// A tap on the tucked ball opens a menu anchored to the right edge, whose y is the ball's
		// 300 less a seventh of the ball's measured height.
		touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
		touch(ball, MotionEvent.ACTION_UP, 0, 0);
		WindowManager.LayoutParams menu = (WindowManager.LayoutParams) floatBall.popupWindow.getContentView()
				.getRootView().getLayoutParams();
		assertEquals(Gravity.RIGHT | Gravity.TOP, menu.gravity);
		assertEquals(300 - ball.getMeasuredHeight() / 7, menu.y);
	}

	@Test
	public void userWithAPhoneGetsTheNotices() throws Exception {
		loggedIn("player01", "secret123").setPhoneNum("13800138000");
		// The first notice holds an HTML link, and the assertion below expects the markup to be
		// reduced to its text.
		server.notices.add(new VendorServer.Notice(1, "维护公告 <a href=\"http://x.example/n\">详情</a>", 1, 0));
		server.notices.add(new VendorServer.Notice(2, "second", 1, 0));
		ZenvoNoPaySDK.getInstance().addFloatBall(game);
		// Notices come over the network, so the test waits for the first dialog rather than
		// asserting at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		assertEquals("维护公告 详情", ((TextView) view(dialogView(), "tv_content")).getText().toString());
		// Dismissing the first notice brings up the next one in order once the looper idles.
		view(dialogView(), "btn_ok").performClick();
		idle();
		assertEquals("second", ((TextView) view(dialogView(), "tv_content")).getText().toString());
	}

	@Test
	public void gameLogoutRemovesTheBallClosesTheScreensAndTellsTheGame() {
		loggedIn("player01", "secret123").setPhoneNum("13800138000");
		ZenvoNoPaySDK.getInstance().addFloatBall(game);
		ZenvoNoPaySDK.getInstance().anfanViewUserInfo(game);
		AFWelfare welfare = opened(game, AFWelfare.class);
		// gameLogout must detach the ball, finish open SDK screens such as the welfare screen, and
		// call onLogout exactly once.
		ZenvoNoPaySDK.getInstance().gameLogout(game, recorder);
		assertEquals(null, ball());
		assertTrue(welfare.isFinishing());
		assertEquals("[logout]", events.toString());
	}

	@Test
	public void logoutDialogShowsTheServersOfferAndLogsOut() throws Exception {
		loggedIn("player01", "secret123");
		ZenvoNoPaySDK.getInstance().anfanLogout(game, recorder);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		TextView other = (TextView) view(dialogView(), "btn_other");
		// The dialog takes its offer from info/logout/url: the other button's text changes from
		// the default, and its tag holds the page address.
		assertEquals(server.lastParams.get("info/logout/url").get("vid"), "7");
		assertFalse("再玩玩".equals(other.getText().toString()));
		assertEquals(server.url() + "page/logout", other.getTag());
		// Waits until the server has seen the request for the dialog image before confirming.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.lastParams.containsKey("img/logout.png");
			}
		});
		view(dialogView(), "btn_ok").performClick();
		assertEquals("[logout]", events.toString());

		// With the server stopped, the request fails and the other button keeps its default text.
		server.stop();
		ZenvoNoPaySDK.getInstance().anfanLogout(game, recorder);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals("再玩玩", ((TextView) view(dialogView(), "btn_other")).getText().toString());
	}

	private static Bitmap shown(ImageView view) {
		// Returns null while the view holds no bitmap drawable, which is how waitFor tells that a
		// load has finished.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	@Test
	public void aLateImageDoesNotReplaceTheNewerOne() throws Exception {
		ImageLoader loader = new ImageLoader(game);
		final ImageView view = new ImageView(game), other = new ImageView(game);
		loader.display(ImageLoader.ImageSource.FILE_URL, server.url() + "img/late-b.png", view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(view) != null;
			}
		});
		Bitmap newer = shown(view);
		// The view is loaded with late-a and then late-b again; assertSame shows it keeps the very
		// Bitmap from the first late-b load, and that late-a, even if it finishes later, never
		// replaces it.
		loader.display(ImageLoader.ImageSource.FILE_URL, server.url() + "img/late-a.png", view);
		loader.display(ImageLoader.ImageSource.FILE_URL, server.url() + "img/late-b.png", view);
		// Tasks run one after another, so the earlier load has ended once this one shows.
		loader.display(ImageLoader.ImageSource.FILE_URL, server.url() + "img/late-c.png", other);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(other) != null;
			}
		});
		assertSame(newer, shown(view));
	}

	@Test
	public void roleDataReachesTheServer() throws Exception {
		final UserInfo user = loggedIn("player01", "secret123");
		// Role data is sent in the background, and server.roles is keyed by the user's ucid.
		ZenvoNoPaySDK.getInstance().setRoleData(game, "r1", "Knight", "12", "z3", "Zone 3");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.roles.containsKey(user.getUcid());
			}
		});
		assertEquals("Knight", server.roles.get(user.getUcid()).get("roleName"));
		assertEquals("7", server.roles.get(user.getUcid()).get("vid"));
	}

	@Test
	public void gameUpdateDownloadsAndRefusesAnUnsignedPackage() throws Exception {
		// Setting updateVersion makes the server offer version 2.0, which the update screen text
		// must name.
		server.updateVersion = "2.0";
		ZenvoNoPaySDK.getInstance().checkGameUpdate(game);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(game).peekNextStartedActivity() != null;
			}
		});
		final AFUpdate update = opened(game, AFUpdate.class);
		assertTrue(((TextView) view(update, "tv_update")).getText().toString().contains("2.0"));
		assertEquals(View.VISIBLE, view(update, "btn_cancel").getVisibility());
		click(update, "btn_update");
		// Back is ignored while the download runs, so the screen stays open until the download
		// ends.
		update.onBackPressed();
		assertFalse(update.isFinishing());
		// The downloaded bytes are not a signed package, so the screen shows a failure toast and
		// closes, yet the whole file has already been written to the downloads folder.
		waitForToast("下载失败");
		assertTrue(update.isFinishing());
		assertEquals(server.downloadBytes.length, new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "update.apk").length());
	}

	@Test
	public void noUpdateWhenTheVersionIsCurrent() throws Exception {
		// With no updateVersion set, the server offers no update.
		ZenvoNoPaySDK.getInstance().checkGameUpdate(game);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.lastParams.containsKey("info/update/game");
			}
		});
		// The sleep and the idle give any response handling time to post a screen start before the
		// test asserts that none happened.
		Thread.sleep(100);
		idle();
		assertEquals(null, shadowOf(game).getNextStartedActivity());
		assertEquals("store", server.lastParams.get("info/update/game").get("rid"));
	}
}
