/*
 * Names the two JSON keys of every server answer; the aliases hold the same two strings, so CODE
 * equals KEY_CODE and DATA equals MSG.
 */
package com.zenvono.pay;

/**
 * Keys of the server's answers: {"returnCode": int, "msg": ...}.
 */
public final class ResponseKeys {
	public static final String CODE = "returnCode";
	public static final String KEY_CODE = CODE;
	public static final String DATA = "msg";
	public static final String MSG = DATA;
	public static final String MESSAGE = DATA;
	public static final String KEY_DATA = DATA;
	public static final String KEY_MSG = DATA;
}
