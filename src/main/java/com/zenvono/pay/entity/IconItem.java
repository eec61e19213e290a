/*
 * Pairs a drawable with an optional title; the one-argument constructor leaves title null.
 */
package com.zenvono.pay.entity;

import android.graphics.drawable.Drawable;

public final class IconItem {
	public String title;
	public Drawable icon;

	public IconItem(Drawable icon) {
		super();
		this.icon = icon;
	}

	public IconItem(String title, Drawable icon) {
		super();
		this.title = title;
		this.icon = icon;
	}

	public IconItem() {
		super();
	}
}
