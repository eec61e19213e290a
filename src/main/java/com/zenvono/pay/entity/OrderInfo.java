/*
 * Carries one order's ids, amount, goods name and goods description, and passes them between
 * Android components as a Parcelable. The fields are package-private, so OrderRecord in the same
 * package assigns them directly from JSON. writeToParcel and createFromParcel handle the same five
 * strings in the same order, so adding a field means changing both.
 */
package com.zenvono.pay.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderInfo implements Parcelable{
	String orderId = "";
	/**
	 * Kept as text rather than a number, and "0.00" when never set.
	 */
	String payAmount = "0.00"; // 支付金额
	String goodsName = ""; // 商品名称
	String goodsDesc = ""; // 商品描述
	/**
	 * Not taken by the four-argument constructor; it stays empty unless set through its setter,
	 * directly, or from a parcel.
	 */
	String generateOrderId="";
	
	@Override
	public int describeContents() {
		return 0;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsDesc() {
		return goodsDesc;
	}

	public void setGoodsDesc(String goodsDesc) {
		this.goodsDesc = goodsDesc;
	}

	public String getGenerateOrderId() {
		return generateOrderId;
	}

	public void setGenerateOrderId(String generateOrderId) {
		this.generateOrderId = generateOrderId;
	}

	public OrderInfo() {
	}

	public OrderInfo(String orderId, String payAmount, String goodsName,
			String goodsDesc) {
		super();
		this.orderId = orderId;
		this.payAmount = payAmount;
		this.goodsName = goodsName;
		this.goodsDesc = goodsDesc;
	}
	
	/// Parcelable below
	public static final Creator CREATOR = new Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			// Reads in the exact write order: orderId, payAmount, goodsName, goodsDesc,
			// generateOrderId.
			OrderInfo oi = new OrderInfo();
			oi.orderId = source.readString();
			oi.payAmount = source.readString();
			oi.goodsName = source.readString();
			oi.goodsDesc = source.readString();
			oi.generateOrderId = source.readString();
			return oi;
		}

		@Override
		public Object[] newArray(int size) {
			return new OrderInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(orderId);
		dest.writeString(payAmount);
		dest.writeString(goodsName);
		dest.writeString(goodsDesc);
		dest.writeString(generateOrderId);
	}
}
