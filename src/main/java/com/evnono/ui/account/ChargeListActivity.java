/*
 * Shows the user's recharge records as a paged list. DataAsyncTask loads a page on start and on
 * refresh, and processData replaces dataList with it. LoadMoreAsyncTask requests the page after
 * `page` and appends it through processMoreData. `page` (last page loaded) and `pages` (server
 * total) decide when onLoadMore stops asking. Network calls run in doInBackground, and parsing and
 * list changes happen on the UI thread before notifyDataSetChanged.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.Charge;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.TopNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值记录
 */
public class ChargeListActivity extends BaseActivity implements
		PullToRefreshListView.OnRefreshListener, PullRefreshAndLoadMoreListView.OnLoadMoreListener {

	private static final String TAG = "ChargeListActivity";

	TopNavigator topNav;
	ChargeListAdapter adapter;
	PullRefreshAndLoadMoreListView listView;
	/**
	 * Holds every shown record: processData clears and refills it, and processMoreData appends to
	 * it.
	 */
	List<Charge> dataList = new ArrayList<Charge>();
	View mainView;
	View noRecordsView;
	/**
	 * Last page number loaded. The first load increments it before its request, so it sends page
	 * 1; load-more moves it on once its page is appended.
	 */
	int page = 0;
	/**
	 * Total page count from the last response; 0 if total_page was missing, which makes onLoadMore
	 * treat everything as loaded.
	 */
	int pages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_list);
		noRecordsView = findViewById(R.id.textview_no_record);
		mainView = findViewById(R.id.main);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.list);
		// Pulling down is turned off, though a refresh listener is still registered.
		listView.setCanPullDown(false);
		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		
		adapter = new ChargeListAdapter(this);
		listView.setAdapter(adapter);
		new DataAsyncTask().execute();
	}
	
	private void processData(JSONObject data){
		try {
			pages = data.getInt("total_page");
		} catch (JSONException e1) {
			pages = 0;
		}
		
		JSONArray charges = null;
		try {
			charges = data.getJSONArray("data");
		} catch (JSONException e) {
			// 数据为空
		}
		// If "data" is missing, the current list and adapter are left untouched.
		if (charges != null) {
			dataList.clear();
			for (int i = 0; i < charges.length(); i++) {
				JSONObject item;
				try {
					// A malformed record is skipped alone: with 5 items where the 2nd lacks
					// recharge_amount, 4 are added.
					item = charges.getJSONObject(i);
					Charge one = generateModels(item);
					dataList.add(one);
				} catch (JSONException e) {
					// 当前循环不输出任何结果。
					continue;
				}

			}
			adapter.setData(dataList);
		}
	}
	
	/**
	 * Every field is required, and any missing one throws JSONException to the caller.
	 */
	private Charge generateModels(JSONObject jo) throws JSONException{
		Charge item = new Charge();
		item.id = jo.getString("id");
		item.type = jo.getString("type");
		item.rechargeMethod = jo.getString("recharge_method");
		item.rechargeAmount = jo.getDouble("recharge_amount");
		item.rechargeDate = jo.getString("recharge_date");
		return item;
	}
	
	/**
	 * Unlike processData, a malformed record throws out of the whole method, leaving earlier
	 * records of the page appended and page not advanced.
	 */
	private void processMoreData(JSONObject data) throws JSONException {
		pages = data.getInt("total_page");
		JSONArray list = data.getJSONArray("data");
		// 解析并追加充值记录
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			Charge one = generateModels(item);
			dataList.add(one);
		}
	}

	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			// Incremented before the request, so the first load sends page 1.
			params.put("page_number", String.valueOf(++page));
			return DataService.postData(DataService.CHARGE_LIST, params);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					if (result.getBoolean("has_error")) {
						// 异常业务逻辑处理
						error(result.getInt("error_code"));
					} else {
						processData(result);
						adapter.notifyDataSetChanged();
						// Switches between the empty-state text and the list depending on whether
						// any record was parsed.
						noRecordsView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
						mainView.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			} else {
				error(1);
			}

			topNav.hideLoading();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			topNav.hideLoading();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			topNav.showLoading();
			super.onPreExecute();
		}
	}

	@Override
	public void onLoadMore() {
		// With page 3 of pages 3 this stops here, finishes the load-more state and turns further
		// loading off.
		if (page >= pages) {
			toast(getResources().getString(R.string.load_all));
			listView.onLoadMoreComplete();
			listView.setHasMore(false);
			return;
		}
		// 异步获取下一页数据
		new LoadMoreAsyncTask().execute();
	}

	/**
	 * 获取分页数据异步处理类。
	 */
	private class LoadMoreAsyncTask extends
			AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("token", MyApplication.getInstance().getToken());
			// Reads page without changing it; only a successful append moves it on.
			postData.put("page_number", String.valueOf(page + 1));
			return DataService.postData(DataService.CHARGE_LIST, postData);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			// Parsing and appending happen here on the UI thread, and page moves on only once the
			// page is appended, so a failed page is asked for again.
			if (res != null) {
				try {
					if(res.getBoolean("has_error")){
						error(res.getInt("error_code"));
					}else{
						processMoreData(res);
						page++;
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				error(1);
			}
			// Always finishes the load-more state, whatever the result.
			listView.onLoadMoreComplete();
			topNav.hideLoading();
			super.onPostExecute(res);
		}

		@Override
		protected void onCancelled() {
			topNav.hideLoading();
			listView.onLoadMoreComplete();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			topNav.showLoading();
			super.onPreExecute();
		}

	}

	@Override
	public void onRefresh() {
		// 异步获取数据
		new DataAsyncTask().execute();
	}
}
