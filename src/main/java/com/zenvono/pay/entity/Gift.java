/*
 * Plain holder of one gift entry, filled field by field by GiftPage.fromJson; every value, counts
 * and times included, is kept as the string read from JSON.
 */
package com.zenvono.pay.entity;

public final class Gift {
	public String giftId;
	public String giftName;
	public String giftValue;
	public String content;
	public String publishTime;
	public String failTime;
	public String total;
	public String num;

	@Override
	public final String toString() {
		return "Gift [id=" + giftId
				+ ", name=" + giftName
				+ ", gift=" + giftValue
				+ ", content=" + content
				+ ", publish_time=" + publishTime
				+ ", fail_time=" + failTime
				+ ", total=" + total
				+ ", num=" + num
				+ "]";
	}
}
