/*
 * Shows a paged list of the user's order records, fetched from one of two server endpoints chosen
 * by the title passed in the launching intent. createContentView builds the list, the adapter and
 * the loading dialog, then registers the activity as the list's listener. onInitData requests the
 * page numbered by pageIndex and appends the parsed OrderRecord items to the shared records list,
 * which RecordAdapter reads. Each load-more from the list triggers another request for the next
 * page. The loading dialog is shown only for the first page.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ResponseKeys;
import com.zenvono.pay.net.HttpClient;
import com.zenvono.pay.net.RequestCallback;
import com.zenvono.pay.net.UrlBuilder;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.OrderRecord;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.Logger;
import com.zenvono.pay.util.ResUtil;
import com.zenvono.pay.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AFPayRecord extends BaseActivity implements XListView.IXListViewListener {
	XListView listView;
	private RecordAdapter adapter;
	/**
	 * Raw list of OrderRecord objects, shared between the network callback that appends to it and
	 * the adapter that casts entries back when drawing rows.
	 */
	private List records;
	/**
	 * 1-based number of the page to request next. It advances only after a page with at least one
	 * item, and it also tells the first load (dialog, toast on error) from later ones.
	 */
	int pageIndex = 1;
	private ProgressDialog progressDialog;
	/**
	 * Endpoint paths: onInitData picks payRecordUrl when the title is exactly 消费记录 and
	 * buyRecordUrl for any other title.
	 */
	public final String payRecordUrl = "order/pay/v2.4";
	public final String buyRecordUrl = "order/buy/v2.4";

	private final class RecordAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return records.size();
		}

		@Override
		public final Object getItem(int position) {
			// Returns the position itself rather than the record; getView reads records directly.
			return position;
		}

		@Override
		public final long getItemId(int id) {
			return id;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// The cast holds because onInitData only adds non-null OrderRecord instances to
			// records.
			OrderRecord item = (OrderRecord) records.get(position);
			View view = convertView;
			// Only new rows are inflated, since a recycled row already has the item layout; the
			// four labels are still looked up and overwritten on every call.
			if (view == null) {
				view = LayoutInflater.from(AFPayRecord.this).inflate(
						ResUtil.getLayout(AFPayRecord.this, "anfan_pay_record_item"), null);
			}
			TextView txtAnfannum = (TextView) findViewByName(view, "anfan_record_anfannum");// 订单编号
			TextView txtName = (TextView) findViewByName(view, "anfan_record_name");// 名称
			TextView txtTime = (TextView) findViewByName(view, "anfan_record_time");// 时间
			TextView txtFee = (TextView) findViewByName(view, "anfan_record_fee");// 付款
			txtAnfannum.setText("订单编号: " + item.orderInfo.getOrderId());
			txtName.setText("商品名称: " + item.orderInfo.getGoodsName());
			txtTime.setText("时       间: " + item.createTime);
			txtFee.setText("金       额: " + item.orderInfo.getPayAmount() + "元");
			return view;
		}
	}

	String title;
	private UserInfo userInfo = ZenvoNoPaySDK.getUserInfo();
	private CPInfo cpInfo = ZenvoNoPaySDK.getCPInfo();

	@Override
	public final String getTitleText() {
		// Kept in a field because onInitData compares it to choose the endpoint, so this must have
		// run before any data load.
		title = getIntent().getStringExtra("title");
		return title;
	}

	@Override
	public final View createContentView() {
		View view = View.inflate(this, ResUtil.getLayout(this, "anfan_pay_record"), null);
		listView = (XListView) view;
		// Only load-more paging is used; with pull-to-refresh off, the list only grows.
		listView.setPullRefreshEnable(false);
		records = new ArrayList();
		adapter = new RecordAdapter();
		listView.setAdapter(adapter);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");
		progressDialog.setCanceledOnTouchOutside(true);
		// Registers the activity as the list listener once the list exists, so onLoadMore can
		// reach onInitData.
		onInitViews();
		return view;
	}

	@Override
	public final void onLoadMore() {
		Logger.info(getClass().getSimpleName(), "加载更多");
		onInitData();
	}

	@Override
	protected final void onInitData() {
		String alias = title.equals("消费记录")?payRecordUrl:buyRecordUrl ;
		String url = UrlBuilder.buildUrl(alias);
		// The page number goes out as a decimal string through buildParams, together with the user
		// and CP info read from the SDK when the activity was constructed.
		new HttpClient().request(this, url, new RequestCallback() {

			@Override
			public void onStart() {
				// A blocking dialog appears only for the first page; later pages rely on the list
				// footer.
				if (pageIndex == 1) {
					progressDialog.show();
				}
			}

			@Override
			public void onSuccess(String url, String response) {
                if (pageIndex == 1) {
                    progressDialog.dismiss();
                }
				// Runs before parsing, so the list's load state is ended whatever the body holds.
				listView.stopLoad();
				try {
					JSONObject json = new JSONObject(response);
					int code = json.getInt(ResponseKeys.KEY_CODE);
					String data = json.getString(ResponseKeys.KEY_DATA);
					// Only code 19 is read as a page of records; any other code goes to the
					// failure branch with the data string.
					if (code == 19) {
						try {
                            Logger.error("AFPayRecord","地址："+url);
                            JSONArray array = new JSONArray(data);
							if (array.length()>0) {
								int len = array.length();
								for (int i = 0; i < len; i++) {
									OrderRecord record = OrderRecord
											.fromJson(array.getJSONObject(i));
									// Entries that fromJson turns into null are skipped, so a page
									// can add fewer rows than it had.
									if (record != null) {
										records.add(record);
									}
								}
								adapter.notifyDataSetChanged();
								// Example: a full page of 10 on page 1 appends ten rows and moves
								// pageIndex to 2; an empty page leaves pageIndex unchanged.
								pageIndex++;
							}
							// A page shorter than 10, including an empty one, is taken as the
							// last: load-more is switched off and the footer is set to state 4, so
							// a 7-item page ends paging.
							if (array.length()<10) {
								listView.setPullLoadEnable(false);
								listView.getFooterView().setState(4);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// 加载失败
						if (pageIndex == 1) {// 如果还没有记录，则显示失败原因
							showToast(data);
						} else {
							// Later pages report failure through footer state 3 instead of a
							// toast, leaving the rows already loaded in place.
							listView.getFooterView().setState(3);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String url,String error) {
                if (pageIndex == 1) {
                    progressDialog.dismiss();
                }
				// A network failure only clears the dialog and the load state; pageIndex is
				// unchanged, so the next load-more asks for the same page again.
				listView.stopLoad();
			}

		}, UrlBuilder.buildParams(pageIndex + "", userInfo, cpInfo));
	}

	@Override
	protected final void onInitViews() {
		listView.setXListViewListener(this);
	}

}
