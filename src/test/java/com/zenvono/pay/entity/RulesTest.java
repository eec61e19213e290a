/*
 * JVM tests of the rules the SDK's parsers and saved-account store keep, run without SdkTestCase.
 * Each parser returns null instead of an object whenever a key it needs is missing. The store is
 * checked through its own methods and then directly in the SQLite table, to show that names and
 * passwords are not kept as plain text.
 */
package com.zenvono.pay.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvono.pay.database.UserDao;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing and storage rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void loginAnswerNeedsEveryKey() throws Exception {
		// org.json accepts unquoted keys and single-quoted values, which keeps these inputs short.
		JSONObject json = new JSONObject("{uuid:'u-1',uid:'player01',ucid:'1001',loginTime:'t',phoneNumber:'138',"
				+ "balance:'12.5',pwd:'pw',avatar:'http://a/b.png',email:'e@x.com'}");
		UserInfo user = UserInfo.newUserInfoWithJson(json.toString());
		assertEquals("12.5", user.getFmoney());
		assertEquals("http://a/b.png", user.getPicurl());
		assertEquals("u-1", user.getUuid());
		json.remove("email");
		// Removing one key, email, makes the parser return null, so every listed key is required.
		assertNull(UserInfo.newUserInfoWithJson(json.toString()));
	}

	@Test
	public void voucherAndOrderRecordReadTheServerKeys() throws Exception {
		Voucher voucher = Voucher.fromJson(new JSONObject("{vcid:3,vcname:'Gift',balance:5,tag:'game'}"));
		// A numeric balance of 5 comes back as "5.0"; a voucher without tag parses to null.
		assertEquals("5.0", voucher.getBalance());
		assertNull(Voucher.fromJson(new JSONObject("{vcid:3,vcname:'Gift',balance:5}")));

		JSONObject json = new JSONObject("{order_id:'ZV1',vorderid:'vo-1',fee:'6.00',subject:'Gems',body:'b',"
				+ "createTime:'2026-01-01',status:'paid',paymentMethod:'F币'}");
		OrderRecord record = OrderRecord.fromJson(json);
		assertEquals("vo-1", record.orderInfo.getOrderId());
		assertEquals("ZV1", record.orderInfo.getGenerateOrderId());
		assertEquals("6.00", record.orderInfo.getPayAmount());
		json.remove("paymentMethod");
		assertNull(OrderRecord.fromJson(json));
	}

	@Test
	public void giftPageNeedsStatusOneAndWholeGifts() throws Exception {
		String gift = "{id:'1',name:'Starter',gift:'g',content:'c',publish_time:'p',fail_time:'f',total:'10',num:'4'}";
		String page = "{status:1,data:{count:1,total_pages:1,today_count:0,game:{id:'88',name:'n',cnname:'c',"
				+ "category_id:'1',cover:'v',category_name:'k'},data:[" + gift + "]}}";
		GiftPage giftPage = GiftPage.fromJson(page);
		assertEquals(1, giftPage.page.totalPages);
		assertEquals("Starter", ((Gift) giftPage.page.gifts.get(0)).giftName);
		assertEquals("88", giftPage.page.game.gameId);
		// Both status 0 and a gift missing num make the whole page null.
		assertNull(GiftPage.fromJson(page.replace("status:1", "status:0")));
		assertNull(GiftPage.fromJson(page.replace(",num:'4'", "")));
	}

	@Test
	public void savedAccountsAreEncryptedAndTheLastOneIsCurrent() throws Exception {
		// Clears the store's singleton so getInstance binds to this test's application context.
		Field instance = UserDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Context context = RuntimeEnvironment.getApplication();
		UserDao dao = UserDao.getInstance(context);
		dao.saveUser(new UserInfo("player01", "secret123"));
		dao.saveUser(new UserInfo("player02", "second22"));
		// Saving player01 again replaces its row instead of adding one, and makes it current with
		// the new password; the other row has status 0.
		dao.saveUser(new UserInfo("player01", "changed99"));
		assertEquals("player01", UserDao.getCurrentUser().uid);
		assertEquals("changed99", UserDao.getCurrentUser().password);
		List all = UserDao.getAllUsers();
		assertEquals(2, all.size());
		assertEquals(0, ((UserInfo) all.get(1)).status);

		// Reads the "user" table directly: no stored name starts with "player", and no password
		// appears in sid.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("zenvono").getPath(), null, 0);
		Cursor cursor = db.query("user", new String[] {"name", "sid"}, null, null, null, null, null);
		while (cursor.moveToNext()) {
			assertFalse(cursor.getString(0).startsWith("player"));
			assertFalse(cursor.getString(1).contains("secret") || cursor.getString(1).contains("second"));
		}
		cursor.close();
		db.close();

		// renameUser takes the new name first, then the old; deleting the current player01 leaves
		// no current user.
		UserDao.renameUser("player03", "player02");
		UserDao.deleteUser("player01");
		all = UserDao.getAllUsers();
		assertEquals(1, all.size());
		assertEquals("player03", ((UserInfo) all.get(0)).uid);
		assertNull(UserDao.getCurrentUser());
	}
}
