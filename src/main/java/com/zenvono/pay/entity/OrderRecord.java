/*
 * Builds an order history entry from one JSON object. It maps order_id to generateOrderId,
 * vorderid to orderId, and fee, subject and body to the amount, goods name and description, and
 * keeps the time, method and status as strings.
 */
package com.zenvono.pay.entity;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderRecord {
	public OrderInfo orderInfo = new OrderInfo();
	public String createTime;
	public String paymentMethod;
	public String status;

	public static OrderRecord fromJson(JSONObject json) {
		try {
			OrderRecord or = new OrderRecord();
			or.orderInfo.generateOrderId = json.getString("order_id");
			or.orderInfo.orderId = json.getString("vorderid");
			or.orderInfo.payAmount = json.getString("fee");
			or.orderInfo.goodsName = json.getString("subject");
			or.orderInfo.goodsDesc = json.getString("body");
			or.createTime = json.getString("createTime");
			or.status = json.getString("status");
			or.paymentMethod = json.getString("paymentMethod");
			return or;
		} catch (JSONException e) {
			e.printStackTrace();
			// Any missing key yields null rather than a partly filled record.
			return null;
		}
	}
}
