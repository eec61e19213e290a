/*
 * Exercises the account centre screens against the VendorServer, with player01 logged in. It
 * covers the welfare screen, binding and unbinding a phone and an email through AFManager, paged
 * pay records and gift lists, the F-coin detail, password change, sharing and web pages. Screens
 * are built directly with open, or reached with openForResult, which clicks a row and builds the
 * screen that the activity started for a result. Screens built this way do not pass results back
 * on their own, so tests hand each finished screen's result code and intent to the parent's
 * onActivityResult.
 */
package com.zenvono.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvono.pay.SdkTestCase;
import com.zenvono.pay.ServiceConfig;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.database.UserDao;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.ConfigPrefs;
import com.zenvono.pay.view.XListView;
import com.zenvono.stub.VendorServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountCentreTest extends SdkTestCase {
	private UserInfo user;
	private VendorServer.Account account;

	@Before
	public void player() {
		user = loggedIn("player01", "secret123");
		// The same server-side record that loggedIn created, so tests can set its balance and read
		// its phone, email and password after server calls.
		account = server.accounts.get("player01");
	}

	@After
	public void noProxy() {
		// The share test sets proxy properties for the whole JVM; clearing them here sends later
		// tests' requests direct.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setClass fills in the component, so an otherwise empty Intent only needs to carry the
		// extras.
		return Robolectric.buildActivity(type, intent.setClass(game, type)).setup().get();
	}

	private static String text(Activity activity, String name) {
		return ((TextView) view(activity, name)).getText().toString();
	}

	private <T extends Activity> T openForResult(Activity from, String click, Class<T> type) throws Exception {
		click(from, click);
		// startedForResult skips over other starts, so the click may also have started other
		// screens first.
		ShadowActivity.IntentForResult started = startedForResult(from, type);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	@Test
	public void accountCentreShowsTheGameBalanceAndLinks() throws Exception {
		// A balance of 8 shows as "8.0", and an empty bbsUri leaves the forum row not clickable.
		account.balance = 8;
		server.bbsUri = "";
		ZenvoNoPaySDK.getInstance().anfanViewUserInfo(game);
		AFWelfare welfare = opened(game, AFWelfare.class);
		assertEquals("有风险", text(welfare, "tv_risk"));
		// Game info arrives in the background; the wait ends once the CPInfo game id has become
		// 88.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ZenvoNoPaySDK.getCPInfo().getGameId() == 88;
			}
		});
		assertEquals("8.0", text(welfare, "tv_number"));
		assertFalse(view(welfare, "ll_forum").isClickable());
		// Toggling auto-login stores isMemory as true in ConfigPrefs.
		click(welfare, "tb_auto_login");
		assertTrue(ConfigPrefs.readBoolean(game, "isMemory"));
		click(welfare, "rl_about_us");
		Intent page = shadowOf(welfare).getNextStartedActivity();
		assertEquals(ServiceConfig.getAboutUrl(), page.getStringExtra("url"));
		click(welfare, "ll_gift");
		assertEquals(AFGameGiftBag.class.getName(), shadowOf(welfare).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void phoneAndEmailAreBoundAndUnbound() throws Exception {
		ZenvoNoPaySDK.getInstance().anfanViewUserInfo(game);
		AFWelfare welfare = opened(game, AFWelfare.class);
		AFManager manager = openForResult(welfare, "rl_account_safe", AFManager.class);
		assertEquals("未绑定", text(manager, "tv_phone"));

		AFBoundPhone bindPhone = openForResult(manager, "rl_phone", AFBoundPhone.class);
		// A five-digit number is refused with a toast before any code is requested.
		type(bindPhone, "et_phone", "12345");
		click(bindPhone, "anfan_btn_getcode");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(bindPhone, "et_phone", "13800138000");
		click(bindPhone, "anfan_btn_getcode");
		waitForToast("验证码已发送");
		// codesSent holds the code sent to each target; putting x in front makes the code wrong,
		// so the error path is tried first.
		type(bindPhone, "et_code", "x" + server.codesSent.get("13800138000"));
		click(bindPhone, "anfan_bound_phone_boundbtn");
		waitForToast("验证码错误");
		type(bindPhone, "et_code", server.codesSent.get("13800138000"));
		click(bindPhone, "anfan_bound_phone_boundbtn");
		waitUntilFinished(bindPhone);
		// The bind screen was built outside the manager, so its result code and intent are handed
		// to the manager here, with request code 0.
		manager.onActivityResult(0, shadowOf(bindPhone).getResultCode(), shadowOf(bindPhone).getResultIntent());
		assertEquals("13800138000", text(manager, "tv_phone"));
		assertEquals("13800138000", account.phone);

		AFBoundEmail bindEmail = openForResult(manager, "rl_email", AFBoundEmail.class);
		type(bindEmail, "et_email", "p1@mail.example.com");
		click(bindEmail, "anfan_btn_getcode");
		waitForToast("验证码已发送");
		type(bindEmail, "et_code", server.codesSent.get("p1@mail.example.com"));
		click(bindEmail, "anfan_bound_phone_boundbtn");
		waitUntilFinished(bindEmail);
		manager.onActivityResult(0, shadowOf(bindEmail).getResultCode(), shadowOf(bindEmail).getResultIntent());
		assertEquals("p1@mail.example.com", user.getEmail());
		// After the email is bound, the manager's own result is 64; the welfare screen, given
		// request code 30 and that result, clears its risk text.
		assertEquals(64, shadowOf(manager).getResultCode());
		welfare.onActivityResult(30, 64, null);
		assertEquals("", text(welfare, "tv_risk"));

		// With an email now bound, the same row opens the unbind screen instead, with way "email"
		// and the new-name field hidden.
		AFUnBoundEmail unbindEmail = openForResult(manager, "rl_email", AFUnBoundEmail.class);
		assertEquals("email", unbindEmail.way);
		assertEquals(View.GONE, view(unbindEmail, "et_user").getVisibility());
		click(unbindEmail, "anfan_btn_getcode");
		// Requesting a code makes its button unclickable for the wait, while the submit button
		// stays clickable.
		assertFalse(view(unbindEmail, "anfan_btn_getcode").isClickable());
		assertTrue(view(unbindEmail, "anfan_bound_phone_boundbtn").isClickable());
		waitForToast("验证码已发送");
		type(unbindEmail, "et_code", server.codesSent.get("p1@mail.example.com"));
		click(unbindEmail, "anfan_bound_phone_boundbtn");
		waitUntilFinished(unbindEmail);
		manager.onActivityResult(0, shadowOf(unbindEmail).getResultCode(), null);
		// Unbinding the email gives 32 and clears the email on the server; unbinding the phone
		// below gives 16, after which the welfare screen shows the risk text again.
		assertEquals(32, shadowOf(manager).getResultCode());
		assertEquals("", account.email);

		AFUnBoundPhone unbindPhone = openForResult(manager, "rl_phone", AFUnBoundPhone.class);
		// The unbind screen fills in the bound number, so only the code has to be typed.
		assertEquals("13800138000", text(unbindPhone, "et_phone"));
		click(unbindPhone, "anfan_btn_getcode");
		waitForToast("验证码已发送");
		type(unbindPhone, "et_code", server.codesSent.get("13800138000"));
		click(unbindPhone, "anfan_bound_phone_boundbtn");
		waitUntilFinished(unbindPhone);
		manager.onActivityResult(0, shadowOf(unbindPhone).getResultCode(), null);
		assertEquals(16, shadowOf(manager).getResultCode());
		assertEquals("未绑定", text(manager, "tv_phone"));
		welfare.onActivityResult(30, 16, null);
		assertEquals("有风险", text(welfare, "tv_risk"));
	}

	@Test
	public void accountNamedByItsPhoneNeedsANewNameToUnbind() throws Exception {
		// The account's name is its own phone number, so unbinding the phone also needs a new
		// name.
		user = loggedIn("13900139000", "secret123");
		server.accounts.get("13900139000").phone = "13900139000";
		user.setPhoneNum("13900139000");
		// The user is saved in UserDao so that the rename can be checked against the current user
		// stored there.
		UserDao.getInstance(game).saveUser(new UserInfo("13900139000", "secret123"));
		AFUnBoundPhone unbind = open(AFUnBoundPhone.class, new Intent().putExtra("way", "phone"));
		click(unbind, "anfan_btn_getcode");
		waitForToast("验证码已发送");
		type(unbind, "et_code", server.codesSent.get("13900139000"));
		click(unbind, "anfan_bound_phone_boundbtn");
		// Without a new name, the submit is refused on the device before any request is made.
		assertEquals("请输入新用户名", ShadowToast.getTextOfLatestToast());
		type(unbind, "et_user", "newname01");
		click(unbind, "anfan_bound_phone_boundbtn");
		waitUntilFinished(unbind);
		assertEquals("newname01", user.getUid());
		assertTrue(server.accounts.containsKey("newname01"));
		assertEquals("newname01", UserDao.getCurrentUser().uid);
	}

	/**
	 * Puts count paid orders for player01 on the server, each with sn made of kind plus index
	 * (pay0 to pay14 for 15) and a fee of 6.
	 */
	private void addOrders(int count, String kind) {
		for (int i = 0; i < count; i++) {
			VendorServer.Order order = new VendorServer.Order();
			order.sn = kind + i;
			order.vorderid = "vo" + i;
			order.uid = account.uid;
			order.ucid = account.ucid;
			order.vid = "7";
			order.subject = "Gem " + i;
			order.body = "gems";
			order.kind = kind;
			order.status = "paid";
			order.fee = 6;
			server.orders.put(order.sn, order);
		}
	}

	@Test
	public void recordsArePagedByLoadMore() throws Exception {
		addOrders(15, "pay");
		final AFPayRecord records = open(AFPayRecord.class, new Intent().putExtra("title", "消费记录"));
		final XListView list = (XListView) records.listView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A page holds 10 orders and the footer counts as an item of the wrapping adapter,
				// so 15 orders give 11 items after the first page and 16 after the second.
				return list.getAdapter().getCount() == 11;
			}
		});
		list.getFooterView().performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 16;
			}
		});
		// The short second page leaves the footer on its no-more text.
		assertEquals("没有更多了", list.getFooterView().getText().toString());
		list.getFooterView().performClick();
		// Clicking the no-more footer sends no third-page request, so the last request on that
		// path still asked for page 2.
		assertEquals("2", server.lastParams.get("order/pay/v2.4").get("page"));

		// The title picks the path: this title loads from order/buy instead of order/pay.
		open(AFPayRecord.class, new Intent().putExtra("title", "充值记录"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.lastParams.containsKey("order/buy/v2.4");
			}
		});
	}

	@Test
	public void recordsRefusalIsShown() throws Exception {
		// An unknown ucid makes the server refuse, and its message is shown as a toast.
		user.setUcid("unknown");
		open(AFPayRecord.class, new Intent().putExtra("title", "消费记录"));
		waitForToast("账号不存在");
	}

	@Test
	public void fCoinDetailListsTheVouchers() throws Exception {
		account.balance = 12.5;
		server.addVoucher(account.ucid, "Gift coins", 5, "this game");
		final AFmoneyDetail detail = open(AFmoneyDetail.class, new Intent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A balance of 12.5 is shown followed by the coin unit text.
				return text(detail, "tv_balance").equals("12.5F币");
			}
		});
		// Voucher rows are children of fl_content; the third child of the first row holds the
		// voucher's name label.
		ViewGroup row = (ViewGroup) ((ViewGroup) view(detail, "tv_balance").getRootView().findViewById(
				com.zenvono.pay.util.ResUtil.getId(detail, "fl_content"))).getChildAt(0);
		assertEquals("Gift coins：", ((TextView) view(((ViewGroup) row).getChildAt(2), "tv_assign_balance")).getText().toString());
	}

	@Test
	public void passwordChangeChecksInputAndSavesTheNewPassword() throws Exception {
		AFUpdatePWD update = open(AFUpdatePWD.class, new Intent());
		// Each case gives old password, new password, repeat and expected toast; a mismatch, fewer
		// than 6 characters and a new password equal to the old are all refused on the device.
		String[][] cases = {{"secret123", "newpass1", "newpass2", "两次新密码不一致，请重新输入"},
				{"secret123", "new1", "new1", "密码不能少于6位"},
				{"secret123", "secret123", "secret123", "新密码不能与原密码一致，请重新输入"}};
		for (String[] c : cases) {
			type(update, "et_pwd", c[0]);
			type(update, "et_pwd2", c[1]);
			type(update, "et_pwd3", c[2]);
			click(update, "anfan_uppass_updatebtn");
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// A wrong old password gets through the local checks and is refused by the server; after
		// that only the old field is corrected.
		type(update, "et_pwd", "wrongold1");
		type(update, "et_pwd2", "newpass1");
		type(update, "et_pwd3", "newpass1");
		click(update, "anfan_uppass_updatebtn");
		waitForToast("原密码错误");
		type(update, "et_pwd", "secret123");
		click(update, "anfan_uppass_updatebtn");
		waitForToast("修改成功");
		assertEquals("newpass1", account.pwd);
		// The new password ends up both on the server and in the local UserDao record.
		assertEquals("newpass1", UserDao.getCurrentUser().password);
	}

	@Test
	public void shareUsesTheShortLinkAndFallsBackToTheLongOne() throws Exception {
		// HTTP goes through the VendorServer as a proxy, so it answers the link-shortening
		// request; the regex keeps the digits between the last colon and the trailing slash as the
		// port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.url().replaceAll(".*:(\\d+)/", "$1"));
		final AFShare share = open(AFShare.class, new Intent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return share.shareText.contains(server.url() + "s/");
			}
		});
		// The shortened target is the share-game page with the user's ucid.
		assertTrue(server.shortUrls.containsValue(server.shareGame + "?ucid=" + account.ucid));
		click(share, "rl_copy");
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(share.shareText, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		click(share, "rl_wx");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(((TextView) view(dialog, "tv_msg")).getText().toString().contains("微信"));
		// The target app is not installed, so sharing ends in a toast instead of a launch.
		view(dialog, "btn_share").performClick();
		assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

		// With the server down, shortening fails and the share text falls back to the long
		// address.
		server.stop();
		final AFShare offline = open(AFShare.class, new Intent());
		Thread.sleep(300);
		idle();
		assertTrue(offline.shareText.contains(server.shareGame + "?ucid=" + account.ucid));
	}

	@Test
	public void giftBagPagesTheGamesGifts() throws Exception {
		// Gifts are fetched by game id: 12 gifts for game 88 give 11 items, then 13 with the
		// footer, while game 5 has none and its footer ends on the load-failed text.
		ZenvoNoPaySDK.getCPInfo().setGameId(88);
		for (int i = 0; i < 12; i++) {
			server.addGift("88", "Gift " + i, "content " + i);
		}
		AFGameGiftBag bag = open(AFGameGiftBag.class, new Intent());
		final ListView list = bag.listView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 11;
			}
		});
		bag.listView.getFooterView().performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 13;
			}
		});
		assertEquals("没有更多了", bag.listView.getFooterView().getText().toString());

		ZenvoNoPaySDK.getCPInfo().setGameId(5);
		final AFGameGiftBag none = open(AFGameGiftBag.class, new Intent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return none.listView.getFooterView().getText().toString().equals("加载失败,点击重试");
			}
		});
	}

	@Test
	public void webPagesOpenTheirAddress() {
		WebActivity web = open(WebActivity.class, new Intent().putExtra("url", "http://m.vendor.example/x.html")
				.putExtra("title", "客服"));
		assertEquals("客服", text(web, "tv_title"));
		// WebActivity loads the url extra exactly as given and shows the title extra.
		assertEquals("http://m.vendor.example/x.html", shadowOf(web.webView).getLastLoadedUrl());
		AFProtocolActivity protocol = open(AFProtocolActivity.class, new Intent());
		// With no extras, AFProtocolActivity loads the notice page.
		assertTrue(shadowOf(protocol.webView).getLastLoadedUrl().endsWith("/about/notice.html"));
	}
}
