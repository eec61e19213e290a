/*
 * Shows saved UserInfo accounts in a white list, one row per account with only its uid as text,
 * and turns a row click into a callback that carries that account. setAccountData must run before
 * any click, because the click handler reads the same list the adapter was built on.
 */
package com.zenvono.pay.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvono.pay.entity.UserInfo;

import java.util.List;

/**
 * 已保存账号列表, shown under the name field; picking one hands it to the listener.
 */
public class AccountListView extends ListView {

	public interface OnAccountSelectListener {
		void onAccountSelected(UserInfo info);
	}

	private final int textPaddingLeft;
	/**
	 * Kept so the click handler can look up the picked account by position; it is the list the
	 * adapter wraps.
	 */
	private List accounts;

	public AccountListView(Context context, int textPaddingLeft) {
		super(context);
		this.textPaddingLeft = textPaddingLeft;
		setBackgroundColor(Color.WHITE);
	}

	public void setAccountData(List accounts) {
		this.accounts = accounts;
		setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, accounts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				// Replaces the adapter's default text with the uid, so every item must be a
				// UserInfo or this cast throws.
				view.setText(((UserInfo) getItem(position)).uid);
				view.setPadding(textPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				return view;
			}
		});
	}

	public void setOnItemClickListener(final OnAccountSelectListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes straight into accounts, so the row that was clicked and the
				// account passed on match.
				listener.onAccountSelected((UserInfo) accounts.get(position));
			}
		});
	}
}
