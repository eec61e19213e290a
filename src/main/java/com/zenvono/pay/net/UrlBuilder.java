/*
 * Forms request URLs by putting the server address before a path and builds the parameter maps the
 * screens send. Each map is a fresh HashMap. The bind and unbind maps extend the auth-code map
 * step by step, so all of them carry account and ucid. Values come straight from the UserInfo,
 * CPInfo and OrderInfo passed in, and only the login map checks for a missing CPInfo.
 */
package com.zenvono.pay.net;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器地址和请求参数
 */
public final class UrlBuilder {
	/**
	 * The server's address; the system property "zenvono.server" points the SDK elsewhere.
	 */
	public static final String DEFAULT_SERVER = "http://api.vendor.example/";

	public static String build(String path) {
		// Read on every call, so a changed property affects the next request at once; the prefix
		// must end in "/" because nothing is inserted before the path.
		return System.getProperty("zenvono.server", DEFAULT_SERVER) + path;
	}

	public static String buildUrl(String path) {
		return build(path);
	}

	public static String getUrl(String path) {
		return build(path);
	}

	/**
	 * 登录参数
	 */
	public static Map<String, String> build(String uid, String pwd) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("pwd", pwd);
		// Every login map carries the SDK's rnd value.
		params.put("rnd", ZenvoNoPaySDK.getRnd());
		// vid is left out when the SDK holds no CPInfo.
		if (ZenvoNoPaySDK.getCPInfo() != null) {
			params.put("vid", ZenvoNoPaySDK.getCPInfo().getAppId());
		}
		return params;
	}

	/**
	 * 获取验证码参数: a phone number or an e-mail address
	 */
	public static Map<String, String> buildParams(String account, UserInfo userInfo) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		// userInfo is dereferenced, so passing null throws.
		params.put("ucid", userInfo.getUcid());
		return params;
	}

	public static Map<String, String> getAuthCodeParams(String account, UserInfo userInfo) {
		return buildParams(account, userInfo);
	}

	/**
	 * 绑定参数
	 */
	public static Map<String, String> buildParams(String account, String code, UserInfo userInfo) {
		Map<String, String> params = buildParams(account, userInfo);
		params.put("code", code);
		return params;
	}

	/**
	 * 解绑参数; an empty newUid keeps the name
	 */
	public static Map<String, String> getUnbindParams(String account, String code, String newUid, UserInfo userInfo) {
		Map<String, String> params = buildParams(account, code, userInfo);
		// Stored as given, so an empty newUid is still sent.
		params.put("newUid", newUid);
		return params;
	}

	/**
	 * 记录分页参数
	 */
	public static Map<String, String> buildParams(String page, UserInfo userInfo, CPInfo cpInfo) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", page);
		params.put("ucid", userInfo.getUcid());
		// vid is CPInfo's app id, not the game id the gift list sends.
		params.put("vid", cpInfo.getAppId());
		return params;
	}

	/**
	 * 充值F币订单参数: uid is the account that gets the F-coins
	 */
	public static Map<String, String> buildOrderParams(OrderInfo order, String uid, CPInfo cpInfo) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("vid", cpInfo.getAppId());
		params.put("vorderid", order.getOrderId());
		// fee is the order's amount text, passed on unchanged.
		params.put("fee", order.getPayAmount());
		params.put("subject", order.getGoodsName());
		params.put("body", order.getGoodsDesc());
		return params;
	}
}
