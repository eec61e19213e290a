/*
 * Robolectric tests that open the login screen through the SDK's login entry point against the
 * test's VendorServer, then check three things: what the game hears through the recorder's event
 * list, which requests the server received, and what the account store kept. Each test seeds the
 * server, and sometimes the saved accounts or the "isMemory" preference, before opening the
 * screen, because the screen picks its starting view from that state when it opens. The
 * remembered-account and helper-app paths log in only after a delay, so those tests advance the
 * main looper by exactly ServiceConfig.getDelayLogin().
 */
package com.zenvono.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenvono.pay.SdkTestCase;
import com.zenvono.pay.ServiceConfig;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.database.UserDao;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.ConfigPrefs;
import com.zenvono.pay.view.AccountListView;
import com.zenvono.stub.HelperAppProvider;
import com.zenvono.stub.VendorServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTestCase {

	/**
	 * Starts a login through the SDK singleton with the shared game activity and recorder, then
	 * returns the AFLogin the game started, so each call yields a fresh screen.
	 */
	private AFLogin openLogin() {
		ZenvoNoPaySDK.getInstance().anfanLogin(game, recorder);
		return opened(game, AFLogin.class);
	}

	/**
	 * Fills the name before the password and clicks only after both are typed, so the click reads
	 * both fields; each call overwrites them, which lets one screen take several submits.
	 */
	private void submit(AFLogin login, String name, String pwd) {
		type(login, "et_name", name);
		type(login, "et_pwd", pwd);
		click(login, "anfan_login_loginbtn");
	}

	@Test
	public void typedLoginReachesTheGameAndSavesTheAccount() throws Exception {
		server.addAccount("player01", "secret123");
		AFLogin login = openLogin();
		submit(login, "player01", "secret123");
		// The event carries the ucid the server gave the account, so it matches only when the SDK
		// took the id from the server's answer.
		waitForEvent("login player01 " + server.accounts.get("player01").ucid);
		assertEquals("player01", ZenvoNoPaySDK.getUserInfo().getUid());
		UserInfo saved = UserDao.getCurrentUser();
		assertEquals("player01", saved.uid);
		assertEquals("secret123", saved.password);
		assertTrue(login.isFinishing());
	}

	@Test
	public void typedLoginChecksInputAndShowsRefusals() throws Exception {
		server.addAccount("player01", "secret123");
		AFLogin login = openLogin();
		// The input checks run before any request: an empty name gives the first toast, a
		// 5-character password is under the 6 minimum, and a 21-character one is over the 20
		// maximum.
		submit(login, "", "secret123");
		assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
		submit(login, "player01", "12345");
		assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
		submit(login, "player01", "123456789012345678901");
		assertEquals("密码不能大于20位", ShadowToast.getTextOfLatestToast());
		// No recorded "uc/login" parameters proves that none of the three refused submits reached
		// the server.
		assertEquals(null, server.lastParams.get("uc/login"));

		submit(login, "player01", "wrongpass");
		// A progress dialog covers the request, so once the latest dialog is no longer one, the
		// server's refusal has come back as the failure dialog.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			}
		});
		AlertDialog failDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("操作失败：密码错误", ((TextView) view(failDialog.getWindow().getDecorView(), "loginfail_status")).getText().toString());
		// Choosing to retype on the failure dialog clears the password field and reports nothing
		// to the game.
		view(failDialog.getWindow().getDecorView(), "loginfail_input").performClick();
		assertEquals("", login.etPwd.getText().toString());
		assertTrue(events.isEmpty());
	}

	@Test
	public void busyServerIsRetriedTwiceThenReported() throws Exception {
		server.addAccount("player01", "secret123");
		// With busyLogins at 2 the server answers busy twice, and the following attempt still
		// reaches the game.
		server.busyLogins = 2;
		AFLogin login = openLogin();
		submit(login, "player01", "secret123");
		waitForEvent("login player01 " + server.accounts.get("player01").ucid);

		// With 3 busy answers the login fails; the counter ending at 0 shows that all three were
		// consumed before the network toast appeared.
		server.busyLogins = 3;
		login = openLogin();
		// The reopened screen holds the account saved by the first login, so its one-button login
		// is used instead of the form.
		click(login, "af_btn_login");
		waitForToast("网络连接错误,请检查您的网络");
		assertEquals(0, server.busyLogins);
	}

	@Test
	public void backCancelsTheLogin() throws Exception {
		// With nothing saved, pressing back on a fresh screen reports exactly one cancellation.
		openLogin().onBackPressed();
		assertEquals("[login cancelled]", events.toString());

		server.addAccount("player01", "secret123");
		AFLogin login = openLogin();
		submit(login, "player01", "secret123");
		// Right after submit, the latest dialog is the progress dialog of the pending request; it
		// is kept so the test can wait for it to close.
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		login.onBackPressed();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		// Back during the request reports a second cancellation and no login.
		assertEquals("[login cancelled, login cancelled]", events.toString());
	}

	@Test
	public void rememberedAccountLogsInAfterTheDelay() throws Exception {
		server.addAccount("player01", "secret123");
		// Saving the user and setting "isMemory" makes the screen open in remembered mode with the
		// welcome text.
		UserDao.getInstance(game).saveUser(new UserInfo("player01", "secret123"));
		ConfigPrefs.saveBoolean(game, "isMemory", true);
		AFLogin login = openLogin();
		assertEquals("欢迎您，player01", ((TextView) view(login, "tv_username")).getText().toString());
		// After idling there is still no login request, because the automatic login waits for the
		// delay; advancing the looper by getDelayLogin() is what fires it.
		idle();
		assertEquals(null, server.lastParams.get("uc/login"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceConfig.getDelayLogin()));
		waitForEvent("login player01 " + server.accounts.get("player01").ucid);
	}

	@Test
	public void oneTapLoginThenRememberedScreenChangesAccountFromTheSavedList() throws Exception {
		VendorServer.Account account = server.addAccount("player01", "secret123");
		// player02 is saved before player01, so player01, saved last, is the current account the
		// screen names.
		UserDao.getInstance(game).saveUser(new UserInfo("player02", "second22"));
		UserDao.getInstance(game).saveUser(new UserInfo("player01", "secret123"));
		AFLogin login = openLogin();
		assertEquals("已登录账号:player01", ((TextView) view(login, "tv_username")).getText().toString());
		// Clicking the status view switches "isMemory" on, and the one-button login then uses the
		// current account.
		click(login, "anfan_login_status");
		assertTrue(ConfigPrefs.readBoolean(game, "isMemory"));
		click(login, "af_btn_login");
		waitForEvent("login player01 " + account.ucid);

		login = openLogin();
		// Changing user from the remembered screen goes to the form, prefilled with the current
		// account; idling past the delay must not log in, which the single event at the end
		// confirms.
		click(login, "ll_change_user");
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceConfig.getDelayLogin()));
		assertEquals("player01", login.etName.getText().toString());
		click(login, "iv_select_user");
		AccountListView list = (AccountListView) login.accountPopup.getContentView();
		// Position 1 of the saved-account list is player02, and choosing it fills both the name
		// and the password.
		list.performItemClick(null, 1, 1);
		assertEquals("player02", login.etName.getText().toString());
		assertEquals("second22", login.etPwd.getText().toString());
		assertEquals(1, events.size());
	}

	@Test
	public void helperAppAccountIsOfferedWhenNothingIsSaved() throws Exception {
		// Registers HelperAppProvider so the SDK can read the helper app's account; with nothing
		// saved, the SDK offers that account in a dialog.
		Robolectric.setupContentProvider(HelperAppProvider.class, HelperAppProvider.AUTHORITY);
		HelperAppProvider.username = "helper01";
		HelperAppProvider.password = "helperpw1";
		VendorServer.Account account = server.addAccount("helper01", "helperpw1");
		openLogin();
		// Accepting the offer, then advancing the delay, logs in with the helper account and saves
		// it as current.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceConfig.getDelayLogin()));
		waitForEvent("login helper01 " + account.ucid);
		assertEquals("helper01", UserDao.getCurrentUser().uid);
	}

	@Test
	public void missedPasswordIsResetWithTheMailedCode() throws Exception {
		VendorServer.Account account = server.addAccount("player01", "secret123");
		// The reset form accepts this e-mail as the account to send a code to.
		account.email = "p1@mail.example.com";
		AFLogin login = openLogin();
		// Consumes the screen started when the login screen opened, so the next screen taken is
		// the one the miss-pass click starts.
		shadowOf(login).getNextStartedActivity();
		click(login, "anfan_login_misspass");
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		AFMissPass missPass = Robolectric.buildActivity(AFMissPass.class, intent).setup().get();

		// An unknown account is refused locally with a toast, before any code is sent.
		type(missPass, "et_account", "nobody");
		click(missPass, "anfan_btn_getcode");
		assertEquals("请输入绑定的手机号或邮箱", ShadowToast.getTextOfLatestToast());
		type(missPass, "et_account", "p1@mail.example.com");
		click(missPass, "anfan_btn_getcode");
		waitForToast("验证码已发送");
		// Picks a code that cannot match the mailed one: "111111" when the server sent "000000",
		// otherwise "000000", so this reset must fail and leave the password unchanged.
		type(missPass, "et_code", "000000".equals(server.codesSent.get("p1@mail.example.com")) ? "111111" : "000000");
		type(missPass, "et_pwd", "newpass1");
		click(missPass, "btn_reset");
		waitForToast("验证码错误");
		assertEquals("secret123", account.pwd);

		type(missPass, "et_code", server.codesSent.get("p1@mail.example.com"));
		click(missPass, "btn_reset");
		waitForToast("密码已重置");
		assertEquals("newpass1", account.pwd);
		// The reset screen ends with result code 2; handing it back to the login screen clears the
		// typed password.
		assertEquals(2, shadowOf(missPass).getResultCode());
		login.etPwd.setText("secret123");
		shadowOf(login).receiveResult(intent, 2, null);
		assertEquals("", login.etPwd.getText().toString());
		assertNotEquals(null, missPass);
	}
}
