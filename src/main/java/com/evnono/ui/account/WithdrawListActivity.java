/*
 * Lists the user's withdrawal records in a list that pages through load-more, with pull-down
 * turned off. On start it shows any cached copy of the list response, then requests a page from
 * the server. That full load replaces dataList, while load-more appends the next page to the same
 * list. page and pages are shared by both tasks: onLoadMore compares them to decide whether
 * another request is needed, and each response's total_page updates pages. The no-records view and
 * mainView swap depending on whether the full load left any rows.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.WithdrawRecord;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.JsonFileCacheUtil;
import com.evnono.widget.TopNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawListActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
		PullRefreshAndLoadMoreListView.OnLoadMoreListener {
	private static final String TAG = "WithdrawListActivity";
	TopNavigator topNav;
	PullRefreshAndLoadMoreListView listView;
	WithdrawListAdapter adapter;
	
	List<WithdrawRecord> dataList = new ArrayList<WithdrawRecord>();
	/**
	 * Last page number loaded. The first load increments it before its request, so it asks for
	 * page 1; load-more moves it on once its page is appended.
	 */
	int page = 0;
	/**
	 * Total page count taken from the last response's total_page. processData sets it to 0 when
	 * that key is missing, which makes onLoadMore report that everything is loaded.
	 */
	int pages;
	View mainView;
	View noRecordsView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_list);
		
		noRecordsView = findViewById(R.id.textview_no_record);
		
		mainView = findViewById(R.id.main);
		
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		
		listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.list);
		// Pull-down refresh is turned off; further rows arrive through load-more.
		listView.setCanPullDown(false);
		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		
		adapter = new WithdrawListAdapter(this);
		listView.setAdapter(adapter);
	
		// A cached response for the same endpoint is shown at once. It sets pages and fills
		// dataList, and both are replaced when the live response is processed.
		JSONObject cachedData = JsonFileCacheUtil.get(this, DataService.WITHDRAW_LIST);
		if (cachedData != null) {
			processData(cachedData);
			adapter.notifyDataSetChanged();
		}
		
		new DataAsyncTask().execute();
	}
	
	/**
	 * Replaces the list: total_page sets pages, then, if the data array exists, dataList is
	 * cleared and refilled. A bad item is skipped instead of ending the loop. For example, two
	 * items where the second is malformed leave one row. A missing array keeps the previous rows.
	 */
	private void processData(JSONObject data) {
		try {
			pages = data.getInt("total_page");
		} catch (JSONException e) {
			pages = 0;
		};
		
		JSONArray datas = null;
		try {
			datas = data.getJSONArray("data");
		} catch (JSONException e) {
		}
		
		if (datas == null)
			return;
		
		dataList.clear();
		
		for (int i = 0; i < datas.length(); ++i) {
			JSONObject item;
			try {
				item = datas.getJSONObject(i);
				WithdrawRecord one = WithdrawRecord.generateModels(item);
				dataList.add(one);
			} catch (JSONException e) {
			}
		}
		
		adapter.setData(dataList);
	}
	
	/**
	 * Unlike processData, any missing key or malformed item throws here. The caller catches it, so
	 * page is not advanced.
	 */
	private void processMoreData(JSONObject data) throws JSONException {
		pages = data.getInt("total_page");
		
		JSONArray datas = data.getJSONArray("data");
		
		for (int i = 0; i < datas.length(); ++i) {
			JSONObject item = datas.getJSONObject(i);
			WithdrawRecord one = WithdrawRecord.generateModels(item);
			dataList.add(one);
		}
	}

	@Override
	public void onLoadMore() {
		// For example, after the first load page is 1; with total_page 3, load-more fetches page 2
		// and then page 3. At page 3 the next call shows load_all and turns off further loading.
		if (page >= pages) {
			toast(getResources().getString(R.string.load_all));
			listView.onLoadMoreComplete();
			listView.setHasMore(false);
		} else {
			new LoadMoreAsyncTask().execute();
		}
	}

	@Override
	public void onRefresh() {
		// Runs the same full load as onCreate, which replaces dataList with the page it fetches.
		new DataAsyncTask().execute();
	}
	
	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			params.put("page_number", String.valueOf(++page));
			
			return DataService.postData(DataService.WITHDRAW_LIST, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						error(res.getInt("error_code"));
					} else {
						processData(res);
						adapter.notifyDataSetChanged();
						
						// Visibility is decided from dataList after processData. A response
						// without a data array therefore keeps the earlier rows and shows them.
						noRecordsView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
						mainView.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
					}
					
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			} else {
				// A null response is reported as code 1 to BaseActivity's error, since this class
				// does not override it.
				error(1);
			}
			topNav.hideLoading();
			super.onPostExecute(res);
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
	
	private class LoadMoreAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			// Asks for page + 1 without changing page; the increment waits until the rows have
			// been appended in onPostExecute.
			params.put("page_number", String.valueOf(page + 1));
			
			return DataService.postData(DataService.WITHDRAW_LIST, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			// New rows are appended here on the UI thread. page moves on only once the page is
			// appended, so a failed page is asked for again.
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						error(res.getInt("error_code"));
					} else {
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
			
			// onLoadMoreComplete is called on every outcome here, and in onCancelled too, so the
			// list leaves its loading-more state even after an error.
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

}
