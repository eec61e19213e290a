/*
 * Looks up resource ids by name in the caller's own package, so the SDK finds its layouts, views,
 * drawables, strings and arrays without R constants. Pairs such as getLayout and getViewId call
 * the same lookup.
 */
package com.zenvono.pay.util;

import android.content.Context;

/**
 * 通过名称获取资源id
 */
public final class ResUtil {

	private static int get(Context context, String name, String type) {
		// Searches the context's package, so the names must exist there; an unknown name, or one
		// asked for under the wrong type, gives 0.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return get(context, name, "layout");
	}

	public static int getLayout(Context context, String name) {
		return getLayoutId(context, name);
	}

	public static int getId(Context context, String name) {
		return get(context, name, "id");
	}

	public static int getViewId(Context context, String name) {
		return getId(context, name);
	}

	public static int getDrawableId(Context context, String name) {
		return get(context, name, "drawable");
	}

	public static int getStringId(Context context, String name) {
		return get(context, name, "string");
	}

	public static int getArrayId(Context context, String name) {
		return get(context, name, "array");
	}
}
