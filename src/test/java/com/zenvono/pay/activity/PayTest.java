/*
 * Robolectric tests that place an order through the SDK and drive the payment screens against the
 * test's VendorServer and the PayTask, IpaynowPlugin and UPPayAssistEx classes, whose static
 * fields set the answer each one gives. Before every test player01 is logged in and its server
 * account fetched; after every test those answers are put back to unpaid, so a paid answer never
 * carries into the next test. openPay waits until the pay-type grid is filled or the screen
 * closes. A test then picks a grid position and presses pay. A child screen started for a result
 * is built from its intent and its answer handed back with receiveResult; otherwise the test waits
 * for the game's event or a toast. Grid positions as the tests use them: 0 is the default Alipay,
 * 1 IpaynowPlugin, 2 UnionPay, 3 phone card, 4 game card, 5 Mo9.
 */
package com.zenvono.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.GridView;

import com.alipay.sdk.app.PayTask;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.unionpay.UPPayAssistEx;
import com.zenvono.pay.SdkTestCase;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.crypto.SignUtil;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.stub.VendorServer;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class PayTest extends SdkTestCase {
	/**
	 * The SDK's logged-in user and its server record, kept so a test can set the F-coin balance on
	 * both sides and check both after paying.
	 */
	private UserInfo user;
	private VendorServer.Account account;

	@Before
	public void player() {
		user = loggedIn("player01", "secret123");
		account = server.accounts.get("player01");
	}

	@After
	public void unpaid() {
		// Sets each payment class back to the answer these tests treat as not paid.
		PayTask.resultStatus = "6001";
		IpaynowPlugin.respCode = "02";
		UPPayAssistEx.payResult = "cancel";
	}

	private AFPayType openPay(String fee) throws Exception {
		ZenvoNoPaySDK.getInstance().anFanPay(game, new OrderInfo("vo-1", fee, "Gem pack", "100 gems"),
				"http://game.example/notify", recorder);
		final AFPayType pay = opened(game, AFPayType.class);
		// The grid is filled only after the server answers the order; a refused order closes the
		// screen instead, so either outcome ends the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pay.adapter.getCount() > 0 || pay.isFinishing();
			}
		});
		return pay;
	}

	private void choose(AFPayType pay, int position) {
		GridView grid = view(pay, "gv_pay_type");
		// Passes the child view, its position and an id equal to the position, as a tap on the
		// grid would.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	/** Runs the payment screen that the pay screen opened for a result, and hands its answer back. */
	private void answerFromStartedScreen(Activity pay, Class<? extends Activity> type) throws Exception {
		ShadowActivity.IntentForResult started = startedForResult(pay, type);
		// The started screen sets its result while being set up, so its result code and intent can
		// be handed straight back to the pay screen, as the system would deliver them.
		Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
		shadowOf(pay).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void fCoinsAndVouchersPayTheWholeOrder() throws Exception {
		// 20 F-coins on both sides plus a 5 voucher give 25, which covers the 12.00 order.
		account.balance = 20;
		user.setFmoney("20");
		server.addVoucher(account.ucid, "Gift coins", 5, "this game");
		AFPayType pay = openPay("12.00");
		// Rebuilds the signed text: the TreeMap sorts the keys, "sign" and "ucid" are taken out
		// because they are not part of it, and the remaining pairs are joined as key=value with
		// "&".
		Map<String, String> sent = new TreeMap<String, String>(server.lastParams.get("order/create"));
		String sign = sent.remove("sign");
		sent.remove("ucid");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : sent.entrySet()) {
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		assertEquals("body=100 gems&fee=12.00&notify_url=http://game.example/notify&subject=Gem pack&uid=player01&vid=7&vorderid=vo-1",
				text.toString());
		// The sent sign must equal SignUtil.sign over exactly that text with "appkey-7".
		assertEquals(SignUtil.sign(text.toString(), "appkey-7"), sign);
		assertEquals(View.VISIBLE, view(pay, "gv_pay_type").getVisibility());

		// Checking cb_amount puts the F-coins and the voucher toward the order; with nothing left
		// to pay, the grid hides and the amount reads 0.00.
		click(pay, "cb_amount");
		assertEquals(View.GONE, view(pay, "gv_pay_type").getVisibility());
		assertEquals("需要支付:0.00元", ((android.widget.TextView) view(pay, "tv_pay_amount")).getText().toString());
		click(pay, "bt_pay");
		// Paying this way asks for confirmation first; the positive button goes ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String sn = pay.orderInfo.getGenerateOrderId();
		waitForEvent("paid " + sn);
		// 13 is left only if the voucher is spent first: 5 from the voucher, 7 from the F-coins,
		// and 20 − 7 = 13. The local balance is updated to match.
		assertEquals(13.0, account.balance, 0.001);
		assertEquals("13.00", user.getFmoney());
		assertTrue(pay.isFinishing());
	}

	/** Turns the phone: true when the screen handles it itself instead of being made anew. */
	private boolean keptWhenTurned() {
		// configurationChange gives back the same activity only when the screen handles the change
		// itself; otherwise the controller holds a new one, and the comparison fails.
		Activity screen = lastOpened.get();
		Configuration turned = new Configuration(screen.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		lastOpened.configurationChange(turned);
		return lastOpened.get() == screen;
	}

	/** True when the grid's item is drawn as the chosen pay type. */
	private static boolean marked(GridView grid, int position) {
		// Idles so the grid draws its items, then compares the resource each item's background was
		// created from with af_paytype_sel.
		idle();
		return shadowOf(grid.getChildAt(position).getBackground()).getCreatedFromResId()
				== ResUtil.getDrawableId(grid.getContext(), "af_paytype_sel");
	}

	@Test
	public void repeatedOrderIsRefusedAndATurnedScreenKeepsItsOrder() throws Exception {
		AFPayType pay = openPay("6.00");
		choose(pay, 1);
		// The turned screen is the same instance, and afterward the mark and the Alipay button tag
		// are on position 0.
		assertTrue(keptWhenTurned());
		assertTrue(marked((GridView) view(pay, "gv_pay_type"), 0));
		assertFalse(marked((GridView) view(pay, "gv_pay_type"), 1));
		assertEquals("支付宝", pay.payButton.getTag());
		// A second order with the same vorderid is refused: the new screen closes and the game's
		// first event is the failure for vo-1.
		AFPayType again = openPay("6.00");
		assertTrue(again.isFinishing());
		assertEquals("pay failed vo-1", events.get(0));
	}

	@Test
	public void alipayAnswersUnpaidUnlessPaid() throws Exception {
		final AFPayType pay = openPay("6.00");
		// The order subject carries text shaped like a status, while PayTask still gives its
		// unpaid answer; the failure shows the result is read from PayTask, not from the order
		// text.
		server.orders.get(pay.orderInfo.getGenerateOrderId()).subject = "礼包;resultStatus={9000};x";
		assertEquals("支付宝", pay.payButton.getTag());
		click(pay, "bt_pay");
		waitForToast("支付失败");
		assertEquals("[pay failed vo-1]", events.toString());

		// With this answer the same screen's next pay succeeds, and the server records the method
		// as Alipay.
		PayTask.resultStatus = "9000";
		click(pay, "bt_pay");
		waitForEvent("paid " + pay.orderInfo.getGenerateOrderId());
		assertEquals("支付宝", server.orders.get(pay.orderInfo.getGenerateOrderId()).paymentMethod);
	}

	@Test
	public void weChatAndUnionPayAnswerThroughTheirScreens() throws Exception {
		AFPayType pay = openPay("6.00");
		choose(pay, 1);
		click(pay, "bt_pay");
		answerFromStartedScreen(pay, IpaynowPlugin.PayActivity.class);
		// With both payment classes giving their unpaid answers, nothing is reported to the game.
		assertTrue(events.isEmpty());

		choose(pay, 2);
		click(pay, "bt_pay");
		answerFromStartedScreen(pay, com.unionpay.uppay.PayActivity.class);
		assertTrue(events.isEmpty());

		// With "success" from UPPayAssistEx, the game gets exactly one paid event for this order.
		UPPayAssistEx.payResult = "success";
		click(pay, "bt_pay");
		answerFromStartedScreen(pay, com.unionpay.uppay.PayActivity.class);
		assertEquals("[paid " + pay.orderInfo.getGenerateOrderId() + "]", events.toString());
	}

	@Test
	public void mo9PageClosesWithItsResult() throws Exception {
		AFPayType pay = openPay("6.00");
		choose(pay, 5);
		assertEquals("Mo9", pay.payButton.getTag());
		click(pay, "bt_pay");
		ShadowActivity.IntentForResult started = startedForResult(pay, AFPayByM9.class);
		AFPayByM9 page = Robolectric.buildActivity(AFPayByM9.class, started.intent).setup().get();
		ShadowWebView web = shadowOf(page.webView);
		// The Mo9 page loads the server's mo9/page address with the order number as sn.
		assertEquals(server.url() + "mo9/page?sn=" + pay.orderInfo.getGenerateOrderId(), web.getLastLoadedUrl());
		// After a load whose URL ends in "&m=showPayResult", back closes the page with code 200,
		// and handing 200 back closes the pay screen.
		page.onPageLoaded(web.getLastLoadedUrl() + "&m=showPayResult");
		page.onBackPressed();
		assertEquals(200, shadowOf(page).getResultCode());
		shadowOf(pay).receiveResult(started.intent, 200, null);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void phoneCardOrderIsPolledUntilPaid() throws Exception {
		final AFPayType pay = openPay("10.00");
		choose(pay, 3);
		click(pay, "bt_pay");
		ShadowActivity.IntentForResult started = startedForResult(pay, AFPayByPhoneCard.class);
		AFPayByPhoneCard card = Robolectric.buildActivity(AFPayByPhoneCard.class, started.intent).setup().get();
		click(card, "anfan_recharge_shouji_paybtn");
		// An empty card number or password is refused locally, before anything is sent.
		assertEquals("卡号和密码不能为空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		GridView amounts = view(card, "anfan_recharge_shouji__gv");
		// Amount position 2 and spinner position 1 become parValue "10" and cardType "14"; the
		// idle lets the spinner's selection settle before typing.
		amounts.performItemClick(amounts.getChildAt(2), 2, 2);
		((android.widget.Spinner) view(card, "anfan_recharge_shouji_spinner")).setSelection(1);
		idle();
		type(card, "anfan_recharge_shouji_num", "1234567890");
		type(card, "anfan_recharge_shouji_pass", "9876543210");
		click(card, "anfan_recharge_shouji_paybtn");
		waitForToast("订单已提交，请稍等");
		assertEquals("14", server.lastParams.get("heepay/card").get("cardType"));
		assertEquals("10", server.lastParams.get("heepay/card").get("parValue"));
		// Handing back the card screen's result closes the pay screen, while the order keeps being
		// checked in the background.
		shadowOf(pay).receiveResult(started.intent, shadowOf(card).getResultCode(), null);
		assertTrue(pay.isFinishing());
		final String sn = pay.orderInfo.getGenerateOrderId();
		// After the first info query nothing has been reported yet; the real sleep lets the next
		// check see the order paid, which ends with the paid event, the success toast and an empty
		// pendingOrders.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.orders.get(sn).infoQueries == 1;
			}
		});
		assertTrue(events.isEmpty());
		Thread.sleep(9000);
		waitForEvent("paid " + sn);
		assertEquals("充值成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(ZenvoNoPaySDK.pendingOrders.isEmpty());
	}

	@Test
	public void gameCardSubmissionSendsTheChosenCardType() throws Exception {
		AFPayType pay = openPay("10.00");
		choose(pay, 4);
		click(pay, "bt_pay");
		ShadowActivity.IntentForResult started = startedForResult(pay, AFPayByGameCard.class);
		AFPayByGameCard card = Robolectric.buildActivity(AFPayByGameCard.class, started.intent).setup().get();
		// Card type 1 is sent as cardType "41" with parValue "1", and the card screen ends with
		// result code 100.
		card.selectCardType(1);
		type(card, "anfan_recharge_dianka_num", "55556666");
		type(card, "anfan_recharge_dianka_pass", "pw-letters");
		click(card, "anfan_recharge_dianka_btn");
		waitForToast("订单已提交，请稍等");
		assertEquals("41", server.lastParams.get("heepay/card").get("cardType"));
		assertEquals("1", server.lastParams.get("heepay/card").get("parValue"));
		assertEquals(100, shadowOf(card).getResultCode());
	}

	@Test
	public void backCancelsThePayment() throws Exception {
		// Back on a freshly opened pay screen reports exactly one cancellation.
		openPay("6.00").onBackPressed();
		assertEquals("[pay cancelled]", events.toString());
	}

	@Test
	public void rechargeFCoinsByAlipayOrTheManualPage() throws Exception {
		// Starting at 2.5 F-coins, a 50 recharge must leave 52.50.
		user.setFmoney("2.5");
		game.startActivity(new Intent(game, AFPayFmoney.class));
		final AFPayFmoney fmoney = opened(game, AFPayFmoney.class);
		GridView grid = view(fmoney, "gv_pay_type");
		// The grid is the same kind as on the pay screen: after turning, the mark returns to
		// position 0.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(keptWhenTurned());
		assertTrue(marked(grid, 0));
		assertFalse(marked(grid, 1));
		// An empty account is refused locally; an unknown one is refused by the server.
		type(fmoney, "et_uid", "");
		click(fmoney, "bt_pay");
		assertEquals("请填写需要充值F币的账户", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		type(fmoney, "et_uid", "nobody01");
		click(fmoney, "bt_pay");
		waitForToast("账号不存在");

		PayTask.resultStatus = "9000";
		type(fmoney, "et_uid", "player01");
		// "." is below 1 F-coin and is refused with a toast; bt_amount_2 then picks the 50 amount,
		// which is sent as the fee.
		type(fmoney, "et_amount", ".");
		click(fmoney, "bt_pay");
		assertEquals("请至少充值1个F币", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		click(fmoney, "bt_amount_2");
		click(fmoney, "bt_pay");
		waitForToast("充值成功");
		assertEquals("50", server.lastParams.get("anfan/order/create").get("fee").replace(".00", ""));
		assertEquals("52.50", user.getFmoney());
		assertEquals(20, shadowOf(fmoney).getResultCode());

		// Position 3 opens WebActivity titled for manual recharge instead of paying in the app.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		click(fmoney, "bt_pay");
		Intent page = shadowOf(fmoney).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("人工充值", page.getStringExtra("title"));
	}
}
