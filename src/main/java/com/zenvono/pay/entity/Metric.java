package com.zenvono.pay.entity;

/**
 * Plain holder. minValue and maxValue are not checked against each other here.
 */
public final class Metric {
	public int type;
	public String title;
	public int minValue, maxValue;
}
