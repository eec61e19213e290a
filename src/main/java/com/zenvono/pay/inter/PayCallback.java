/*
 * Reports how a payment ended; success and failure carry the order id, cancel carries none.
 */
package com.zenvono.pay.inter;

/**
 * 支付结果回调
 */
public interface PayCallback {
	void onPaySuccess(String orderId);

	void onPayFailure(String orderId);

	void onPayCancel();
}
