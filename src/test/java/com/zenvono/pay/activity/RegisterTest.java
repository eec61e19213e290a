/*
 * Robolectric tests for account registration. With nothing saved, the login screen starts the
 * register screen for a result as soon as it opens. The tests build that screen by hand from the
 * started intent, submit it, and hand its result back to the login screen, which then logs the new
 * account in. openRegister stores the login screen and the register intent in fields that handBack
 * and tryPlayDialog read, so openRegister must run first in each test. Quick accounts, and
 * accounts whose server record has showBox set, lead to a try-play dialog whose buttons either log
 * in or reopen the register screen.
 */
package com.zenvono.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zenvono.pay.SdkTestCase;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.stub.VendorServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends SdkTestCase {
	private AFLogin login;
	private Intent registerIntent;

	/** With nothing saved, the login screen opens the register screen at once. */
	private AFRegister openRegister() {
		ZenvoNoPaySDK.getInstance().anfanLogin(game, recorder);
		login = opened(game, AFLogin.class);
		// The intent is kept so handBack can return the result against the same request.
		registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AFRegister.class, registerIntent).setup().get();
	}

	private void submit(AFRegister register, String name, String pwd) {
		type(register, "et_name", name);
		type(register, "et_pwd", pwd);
		click(register, "anfan_regist_email_regisbtn");
	}

	/** Hands the register screen's answer to the login screen. */
	private void handBack(AFRegister register) throws Exception {
		// Registration answers asynchronously, so this waits for the screen to finish before
		// reading the result, which must be resultRegistered.
		waitUntilFinished(register);
		assertEquals(AFRegister.resultRegistered, shadowOf(register).getResultCode());
		Intent result = shadowOf(register).getResultIntent();
		shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), result);
	}

	/** Hands the register screen's answer to the login screen and waits for the login. */
	private void finishRegistration(AFRegister register, String uid) throws Exception {
		handBack(register);
		waitForEvent("login " + uid + " " + server.accounts.get(uid).ucid);
	}

	private View tryPlayDialog() throws Exception {
		// Waits for a dialog that holds btn_play; the id is resolved through the login screen's
		// resources.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(
						com.zenvono.pay.util.ResUtil.getId(login, "btn_play")) != null;
			}
		});
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void nameRegistrationLogsTheNewAccountIn() throws Exception {
		AFRegister register = openRegister();
		submit(register, "newplayer1", "newpass11");
		finishRegistration(register, "newplayer1");
		assertEquals("newpass11", server.accounts.get("newplayer1").pwd);
	}

	@Test
	public void registrationChecksInputAndRefusesATakenName() throws Exception {
		server.addAccount("player01", "secret123");
		AFRegister register = openRegister();
		// The input checks run locally: an empty field, a 3-character name and a 3-character
		// password are each refused, since both must be 6 to 20 characters.
		submit(register, "", "newpass11");
		assertEquals("请输入用户名或密码", ShadowToast.getTextOfLatestToast());
		submit(register, "abc", "newpass11");
		assertEquals("用户名长度在6-20位之间", ShadowToast.getTextOfLatestToast());
		submit(register, "newplayer1", "abc");
		assertEquals("密码长度在6-20位之间", ShadowToast.getTextOfLatestToast());
		submit(register, "player01", "newpass11");
		// The taken name is refused by the server, and the register screen stays open.
		waitForToast("用户名已存在");
		assertTrue(!register.isFinishing());
	}

	@Test
	public void phoneNumberRegistersThroughThePhonePath() throws Exception {
		AFRegister register = openRegister();
		// An 11-digit phone number registers through the phone path, which stores it as the
		// account's phone.
		submit(register, "13800138000", "phonepw1");
		finishRegistration(register, "13800138000");
		assertEquals("13800138000", server.accounts.get("13800138000").phone);
	}

	@Test
	public void quickAccountIsGeneratedRegisteredAndOffersTryPlay() throws Exception {
		AFRegister register = openRegister();
		click(register, "af_tv_quick_reg");
		// The quick account's name is generated, so the test waits until the server holds exactly
		// one account and then reads it back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.accounts.size() == 1;
			}
		});
		handBack(register);
		VendorServer.Account account = server.accounts.values().iterator().next();
		view(tryPlayDialog(), "btn_play").performClick();
		assertEquals("[login " + account.uid + " " + account.ucid + "]", events.toString());
	}

	@Test
	public void tryPlayDialogOpensTheRegisterScreenOrPlays() throws Exception {
		VendorServer.Account account = server.addAccount("quick0001", "quickpw1");
		// showBox 1 makes this account's login show the try-play dialog.
		account.showBox = 1;
		openRegister();
		type(login, "et_name", "quick0001");
		type(login, "et_pwd", "quickpw1");
		click(login, "anfan_login_loginbtn");
		View dialog = tryPlayDialog();
		// Ticking cb_hint clears showBox on the server, so the dialog will not be shown again.
		view(dialog, "cb_hint").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.accounts.get("quick0001").showBox == 0;
			}
		});
		// btn_ok opens the register screen with show_title set, which hides ll_bottom, and reports
		// nothing to the game.
		view(dialog, "btn_ok").performClick();
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("show_title", false));
		AFRegister register = Robolectric.buildActivity(AFRegister.class, intent).setup().get();
		assertEquals(View.GONE, view(register, "ll_bottom").getVisibility());
		assertTrue(events.isEmpty());

		// The dialog's play button still logs the account in afterward.
		view(dialog, "btn_play").performClick();
		assertEquals("login quick0001 " + account.ucid, events.get(0));
	}
}
