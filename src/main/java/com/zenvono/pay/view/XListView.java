/*
 * A ListView with a text footer that is not selectable as a list item and that asks the listener
 * for the next page when clicked. The footer's state is the shared flag. onClick moves it to
 * loading and calls onLoadMore. When the page arrives, the caller must call stopLoad, or set
 * another state through getFooterView, because clicks are ignored while the footer shows loading.
 */
package com.zenvono.pay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that loads its next page when the footer is clicked.
 */
public class XListView extends ListView implements View.OnClickListener {

	public interface IXListViewListener {
		void onLoadMore();
	}

	/**
	 * The footer's text follows its state: 0 normal, 2 loading, 3 load failed, 4 no more.
	 */
	public static class Footer extends TextView {
		public static final String[] TEXTS = {"点击加载更多", "松开加载更多", "加载中...", "加载失败,点击重试", "没有更多了"};
		/**
		 * An index into TEXTS; any value outside 0 to 4 makes setState throw.
		 */
		int state;

		public Footer(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			setPadding(0, 24, 0, 24);
			setState(0);
		}

		public void setState(int state) {
			this.state = state;
			setText(TEXTS[state]);
		}
	}

	private final Footer footer;
	private IXListViewListener listener;
	private boolean loadEnabled = true;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new Footer(context);
		footer.setOnClickListener(this);
		// With false the footer cannot be selected as a list item, so clicks reach it only through
		// its own listener.
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * The list has no pull-down refresh; only the load-more footer.
	 */
	public void setPullRefreshEnable(boolean enable) {
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
	}

	public Footer getFooterView() {
		return footer;
	}

	public void stopLoad() {
		// Only a loading footer is reset, so a failed or no-more state that the caller set stays
		// in place.
		if (footer.state == 2) {
			footer.setState(0);
		}
	}

	@Override
	public void onClick(View v) {
		if (loadEnabled && footer.state != 2 && listener != null) {
			footer.setState(2);
			listener.onLoadMore();
		}
	}
}
