/*
 * Reads one voucher's id, name, balance and tag from a JSON object; fromJson returns null if any
 * key is missing or cannot be read as the needed type.
 */
package com.zenvono.pay.entity;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenvono.pay.util.Logger;

public final class Voucher {
	private String vcId, vcName, balance, tag;

	public final String getBalance() {
		return balance;
	}

	public final String getTag() {
		return tag;
	}

	public final String getVcName() {
		return vcName;
	}

	public static Voucher fromJson(JSONObject json) {
		try {
			Voucher v = new Voucher();
			v.vcId = String.valueOf(json.getInt("vcid"));
			v.vcName = json.getString("vcname");
			// The balance passes through a double, so a JSON number 5 is stored as the string
			// "5.0".
			v.balance = String.valueOf(json.getDouble("balance"));
			v.tag = json.getString("tag");
			return v;
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.info("AssignF", "----------");
			return null;
		}
	}
}
