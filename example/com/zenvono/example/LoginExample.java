/*
 * Drives the SDK's login flow from start to finish under Robolectric. It starts a VendorServer,
 * points UrlBuilder at it through the "zenvono.server" property, registers one account and writes
 * the game's meta-data before init. It then asks the SDK to log in, builds the screen that call
 * started, fills the name and password fields and clicks the button. Whichever LoginCallback
 * method fires sets answered. The final loop waits for that flag while draining the main looper,
 * because HttpClient posts its answers there.
 */
package com.zenvono.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.activity.AFLogin;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.inter.LoginCallback;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.stub.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's part: start the SDK against the stand-in server, open its login screen, and log in
 * as a player would. Run it with: mvn -q test -Dtest=LoginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
	/**
	 * Static so the anonymous callback can set it. Any of the three outcomes sets it, and the
	 * polling loop below reads it.
	 */
	static boolean answered;

	@Test
	public void run() throws Exception {
		VendorServer server = new VendorServer().start();
		// Must be set before any request is made, since UrlBuilder.build reads this property on
		// every call.
		System.setProperty("zenvono.server", server.url());
		server.addAccount("player01", "secret123");

		// The game's manifest meta-data.
		Bundle meta = new Bundle();
		// Placed on the package's ApplicationInfo before init is called, so the values are present
		// from the SDK's first call onward.
		meta.putInt("productid", 7);
		meta.putString("retailer", "store");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData = meta;

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ZenvoNoPaySDK.getInstance().init(game, new CPInfo("appkey-7"));
		ZenvoNoPaySDK.getInstance().anfanLogin(game, new LoginCallback() {
			public void onLoginSuccess(String uid, String uuid, String ucid) {
				System.out.println("onLoginSuccess uid=" + uid + " uuid=" + uuid + " ucid=" + ucid);
				answered = true;
			}

			public void onLoginFailure() {
				System.out.println("onLoginFailure");
				answered = true;
			}

			public void onLoginCancel() {
				System.out.println("onLoginCancel");
				answered = true;
			}
		});
		// Robolectric records started activities instead of launching them, so the screen is built
		// here from the intent the login call started.
		Intent intent = shadowOf(game).getNextStartedActivity();
		AFLogin login = Robolectric.buildActivity(AFLogin.class, intent).setup().get();
		System.out.println("Screen opened: " + login.getClass().getSimpleName());
		// Views are found by resource name through ResUtil, the same way the SDK's own screens
		// find them.
		TextView name = (TextView) login.findViewById(ResUtil.getId(login, "et_name"));
		TextView pwd = (TextView) login.findViewById(ResUtil.getId(login, "et_pwd"));
		System.out.println("Fields: " + name.getHint() + " / " + pwd.getHint());

		// The player types an account and taps the login button.
		name.setText("player01");
		pwd.setText("secret123");
		login.findViewById(ResUtil.getId(login, "anfan_login_loginbtn")).performClick();
		// Up to 500 rounds of 20 ms, about 10 seconds. Each round idles the main looper so the
		// background request's posted callbacks can run and set answered.
		for (int i = 0; i < 500 && !answered; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Reached once the loop ends, with or without an answer.
		server.stop();
	}
}
