/*
 * Password field whose eye icon on the right switches between the hidden and the visible password
 * input types on each released touch, with shown recording the current mode so that each tap flips
 * it.
 */
package com.zenvono.pay.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A password input; touching the eye on its right shows or hides the password.
 */
public class SeePWDEditText extends EditText {
	private boolean shown = false;

	public SeePWDEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
		showPassword(false);
	}

	private void showPassword(boolean show) {
		shown = show;
		setInputType(InputType.TYPE_CLASS_TEXT | (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				: InputType.TYPE_TEXT_VARIATION_PASSWORD));
		// Puts the cursor back at the end of the text after the input type changes, so typing goes
		// on after the existing text.
		setSelection(getText().length());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any release in the right padding strip, which getTotalPaddingRight widens to include the
		// icon, toggles the mode; the event is consumed, so no other handling runs.
		if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > getWidth() - getTotalPaddingRight()) {
			showPassword(!shown);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
