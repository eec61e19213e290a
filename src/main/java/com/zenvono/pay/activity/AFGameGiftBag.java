/*
 * Lists the game's gifts in an XListView, one page per request to "info/gifts" with CPInfo's game
 * id and the current pageIndex. Each page that is read is appended to gifts and advances
 * pageIndex, so loading more just runs onInitData again for the next page. When the last page
 * arrives, loading more is switched off. Failures and unreadable answers leave pageIndex as it
 * was, so a retry asks for the same page.
 */
package com.zenvono.pay.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.entity.Gift;
import com.zenvono.pay.entity.GiftPage;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏礼包: the gifts of the game whose id the account centre stored, a page at a time.
 */
public class AFGameGiftBag extends BaseActivity implements XListView.IXListViewListener {
	XListView listView;
	private final List gifts = new ArrayList();
	private GiftAdapter adapter;
	/**
	 * The 1-based page the next request asks for; it advances only after a page was read.
	 */
	int pageIndex = 1;

	private final class GiftAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return gifts.size();
		}

		@Override
		public Object getItem(int position) {
			return gifts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list offers one and inflates a new row otherwise. All
			// three fields are rewritten either way, so a reused row keeps no text from its
			// previous gift.
			View view = convertView != null ? convertView : inflateLayoutByName("anfan_gift_item");
			Gift gift = (Gift) gifts.get(position);
			((TextView) findViewByName(view, "tv_name")).setText(gift.giftName);
			((TextView) findViewByName(view, "tv_content")).setText(gift.content);
			((TextView) findViewByName(view, "tv_num")).setText("剩余: " + gift.num + "/" + gift.total);
			return view;
		}
	}

	@Override
	public String getTitleText() {
		return "游戏礼包";
	}

	@Override
	public View createContentView() {
		listView = (XListView) inflateLayoutByName("anfan_pay_record");
		adapter = new GiftAdapter();
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		return listView;
	}

	@Override
	public void onLoadMore() {
		onInitData();
	}

	@Override
	protected void onInitData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("gameId", String.valueOf(ZenvoNoPaySDK.getCPInfo().getGameId()));
		params.put("page", String.valueOf(pageIndex));
		new HttpClient().request(this, UrlBuilder.build("info/gifts"), new RequestCallback() {
			@Override
			public void onSuccess(String url, String response) {
				// stopLoad runs first on every outcome, so the list leaves its loading state even
				// when the answer cannot be read.
				listView.stopLoad();
				GiftPage giftPage = GiftPage.fromJson(response);
				if (giftPage == null) {
					// An answer GiftPage cannot read gets footer state 3, the same state a network
					// failure sets.
					listView.getFooterView().setState(3);
					return;
				}
				gifts.addAll(giftPage.page.gifts);
				adapter.notifyDataSetChanged();
				// For example, with totalPages 2, the second page turns off loading more, and
				// pageIndex still becomes 3.
				if (pageIndex >= giftPage.page.totalPages) {
					listView.setPullLoadEnable(false);
					listView.getFooterView().setState(4);
				}
				pageIndex++;
			}

			@Override
			public void onFailure(String url, String error) {
				listView.stopLoad();
				listView.getFooterView().setState(3);
			}
		}, params);
	}
}
