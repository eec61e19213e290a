/*
 * An EditText that shows a clear icon in its right compound-drawable slot while it holds text, and
 * empties itself when a touch is released over that icon. afterTextChanged keeps the icon in step
 * with the text, and the constructor calls it once so text that is set from attributes gets the
 * icon too.
 */
package com.zenvono.pay.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An input with a clear button on its right while it holds text.
 */
public class ClearEditText extends EditText implements TextWatcher {
	private final Drawable clearIcon;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// setCompoundDrawables uses the drawable's own bounds, so they are set here; without them
		// the icon would draw at zero size.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		addTextChangedListener(this);
		afterTextChanged(getText());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Slot 2 is the right drawable, which is non-null only while there is text;
		// getTotalPaddingRight includes the icon's width, so this tests for a release inside that
		// strip.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void afterTextChanged(Editable s) {
		Drawable[] d = getCompoundDrawables();
		// The left, top and bottom drawables are passed back unchanged; only the right slot
		// toggles.
		setCompoundDrawables(d[0], d[1], s.length() > 0 ? clearIcon : null, d[3]);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
