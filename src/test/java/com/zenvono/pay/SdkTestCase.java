/*
 * Base class for the Robolectric tests. Before each test it starts a new VendorServer, points the
 * SDK at it through a system property, resets static SDK state and installs the app's meta-data.
 * It then builds a plain game activity, runs ZenvoNoPaySDK.init and waits for the config load to
 * finish. SDK callbacks land in the Recorder, which appends short texts to events in the order
 * they arrive. The helpers wait by polling: they sleep so background requests can progress, then
 * idle the main looper so posted results run. They find views by resource name through ResUtil.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvono.pay.activity.BaseActivity;
import com.zenvono.pay.database.UserDao;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.inter.LoginCallback;
import com.zenvono.pay.inter.LogoutCallback;
import com.zenvono.pay.inter.PayCallback;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.stub.HelperAppProvider;
import com.zenvono.stub.VendorServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game: a fresh stand-in server, the app's meta-data, a game screen and an initialised
 * SDK for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected VendorServer server;
	protected Activity game;
	/** What the SDK's callbacks told the game, in order. */
	protected final List<String> events = new CopyOnWriteArrayList<String>();
	protected final Recorder recorder = new Recorder();
	/** The screen that opened() built last. */
	protected ActivityController<? extends Activity> lastOpened;

	/**
	 * One object implements all three callback interfaces, so the same recorder can be passed to
	 * login, pay and logout calls; entries look like "paid o1" or "logout".
	 */
	protected final class Recorder implements LoginCallback, PayCallback, LogoutCallback {
		public void onLoginSuccess(String uid, String uuid, String ucid) {
			events.add("login " + uid + " " + ucid);
		}

		public void onLoginFailure() {
			events.add("login failed");
		}

		public void onLoginCancel() {
			events.add("login cancelled");
		}

		public void onPaySuccess(String orderId) {
			events.add("paid " + orderId);
		}

		public void onPayFailure(String orderId) {
			events.add("pay failed " + orderId);
		}

		public void onPayCancel() {
			events.add("pay cancelled");
		}

		public void onLogout() {
			events.add("logout");
		}
	}

	@Before
	public void startGame() throws Exception {
		// Each test gets its own server, which stopGame stops.
		server = new VendorServer().start();
		// Set before init so that the config request goes to this test's server.
		System.setProperty("zenvono.server", server.url());
		// Static singletons outlive a test in the same JVM, so they are cleared by reflection,
		// along with the ball flag, the pending orders, the current user and the helper app's
		// username.
		setStatic(UserDao.class, "instance", null);
		setStatic(FloatBall.class, "instance", null);
		ZenvoNoPaySDK.isAdd = false;
		ZenvoNoPaySDK.pendingOrders.clear();
		ZenvoNoPaySDK.setUserInfo(null);
		HelperAppProvider.username = null;
		Bundle meta = new Bundle();
		meta.putInt("productid", 7);
		meta.putString("retailer", "store");
		// Changing the installed package info is how the meta-data reaches code that reads the
		// application info.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData = meta;
		game = Robolectric.buildActivity(Activity.class).setup().get();
		ZenvoNoPaySDK.getInstance().init(game, new CPInfo("appkey-7"));
		// init loads the service config in the background; waiting until shareGame matches the
		// server's value means every test starts with the config loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ServiceConfig.getShareGame().equals(server.shareGame);
			}
		});
	}

	@After
	public void stopGame() {
		// Finishing the SDK screens before stopping the server keeps screens left over from one
		// test out of the next.
		BaseActivity.finishAllActivities();
		server.stop();
	}

	/**
	 * Writes a static field by name, private or not; an unknown name throws NoSuchFieldException.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A logged-in user, as the login screen leaves it. */
	protected UserInfo loggedIn(String uid, String pwd) {
		// Registers the account on the server, copies its ucid and uuid into a local UserInfo with
		// a balance of "0", and makes that user current without going through the login screen.
		VendorServer.Account account = server.addAccount(uid, pwd);
		UserInfo user = new UserInfo(uid, pwd);
		user.setUcid(account.ucid);
		user.setUuid(account.uuid);
		user.setFmoney("0");
		ZenvoNoPaySDK.setUserInfo(user);
		return user;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets requests run and their answers arrive until the condition holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of a 20 ms sleep plus a looper idle make the 10 seconds; the condition
		// is checked once more after the loop, so a timeout fails with a message.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("timed out", condition.call());
	}

	protected void waitForEvent(final String event) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events.contains(event);
			}
		});
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so a matching toast that was followed by
				// another one does not count.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits for the screen that the activity starts for a result, skipping earlier starts. */
	protected static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> type) throws Exception {
		// Each call takes one started intent off the queue: a start of another type is dropped and
		// the loop goes on without sleeping, while an empty queue sleeps and idles; the loop gives
		// up after 500 rounds.
		for (int i = 0; i < 500; i++) {
			ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
			if (started != null && type.getName().equals(started.intent.getComponent().getClassName())) {
				return started;
			}
			if (started == null) {
				Thread.sleep(20);
				idle();
			}
		}
		throw new AssertionError(type.getName() + " not started");
	}

	protected static void waitUntilFinished(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** Builds the screen that the activity started last. */
	protected <T extends Activity> T opened(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// This takes the next started intent off the queue, so a second call sees the start after
		// it; it fails if nothing was started or if another screen was.
		assertTrue(type.getName() + " not started", intent != null
				&& type.getName().equals(intent.getComponent().getClassName()));
		// setup runs the new screen through create, start and resume.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		lastOpened = screen;
		return screen.get();
	}

	@SuppressWarnings("unchecked")
	protected static <V extends View> V view(Activity activity, String name) {
		// The resource name is turned into an id at run time with ResUtil, so tests use layout
		// names rather than R constants.
		return (V) activity.findViewById(ResUtil.getId(activity, name));
	}

	@SuppressWarnings("unchecked")
	protected static <V extends View> V view(View root, String name) {
		return (V) root.findViewById(ResUtil.getId(root.getContext(), name));
	}

	protected static void type(Activity activity, String name, String text) {
		((TextView) view(activity, name)).setText(text);
	}

	protected static void click(Activity activity, String name) {
		view(activity, name).performClick();
	}
}
