/*
 * Draws each payment type as a centred TextView with its icon above the title, reusing the views
 * the list passes back. The background is chosen from the position alone, so item 0 is drawn
 * selected on every redraw.
 */
package com.zenvono.pay.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvono.pay.entity.IconItem;
import com.zenvono.pay.util.Constants;
import com.zenvono.pay.util.ResUtil;

import java.util.List;

/**
 * 支付方式: item 0 is drawn selected, the others normal; the screens' click handlers move the
 * selection.
 */
public class PayTypeAdapter extends BaseAdapter {
	private final Context context;
	private final List items;

	public PayTypeAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	public IconItem getItemAt(int position) {
		return (IconItem) items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			// 6 dp in pixels, for example 6 × 2.0 + 0.5 = 12 at density 2. Only new views get this
			// padding; reused ones already have it.
			int padding = Constants.dip2px(context, 6);
			view.setPadding(padding, padding, padding, padding);
		}
		IconItem item = getItemAt(position);
		// The icon is drawn at its own size above the text.
		view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
		view.setText(item.title);
		// Set on every call, so a reused view that once showed item 0 goes back to the normal
		// background.
		view.setBackgroundResource(ResUtil.getDrawableId(context,
				position == 0 ? "af_paytype_sel" : "af_paytype_normal_bg"));
		return view;
	}
}
