package com.zenvono.pay.entity;

/**
 * Plain holder of one notice. closeApp 1 makes the notice close the game when it is dismissed.
 */
public final class Metric {
	public int id;
	public String announcement;
	public int alwaysShow, closeApp;
}
