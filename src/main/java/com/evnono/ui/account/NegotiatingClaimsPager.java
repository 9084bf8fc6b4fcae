/*
 * Shows a pull-to-refresh, load-more list of claims on a view pager page. The list is filled first
 * from a JSON file cache and then from the DEBTING service with query type page_debt_move.
 * onCreate wires up the list and calls loadData, which paints cached rows at once and starts
 * DataAsyncTask for page 1. Pull-to-refresh reruns that task, and load-more runs LoadMoreAsyncTask
 * for the next page. Both tasks share dataList, page and pages: processData replaces the rows and
 * resets page to 1, processMoreData appends, and page moves on only after a successful append.
 */
package com.evnono.ui.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.Claims;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.ui.common.ViewPagerContent;
import com.evnono.ui.invest.InvestDetailActivity;
import com.evnono.util.JsonFileCacheUtil;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NegotiatingClaimsPager extends ViewPagerContent implements
		PullToRefreshListView.OnRefreshListener,
		PullRefreshAndLoadMoreListView.OnLoadMoreListener {

	private final static String TAG = Thread.currentThread().getStackTrace()[1]
			.getClassName();

	PullRefreshAndLoadMoreListView listView;

	/**
	 * Rows handed to the adapter; processData clears and refills this list, and processMoreData
	 * appends to it.
	 */
	List<Claims> dataList = new LinkedList<Claims>();

	NegotiatingClaimsAdapter adapter;
	/**
	 * Total page count last reported by the server as total_page, or 0 when a first-page response
	 * lacks it; onLoadMore compares page against it.
	 */
	int pages;

	/**
	 * Most recent first-page task, kept so that onRefresh can tell whether one is still pending or
	 * running.
	 */
	DataAsyncTask dataAsyncTask = null;

	/**
	 * Last page number merged into dataList; every first-page load resets it to 1.
	 */
	int page = 1;

	TopNavigator topNav;

	public NegotiatingClaimsPager(BaseActivity context) {
		super(context);
	}

	@Override
	public void onCreate() {
		view = getView();
		
		// The host must be a ClaimsAssignmentActivity or this cast throws; both tasks use that
		// activity's navigator to show loading.
		topNav = ((ClaimsAssignmentActivity)context).topNav;		
		listView = (PullRefreshAndLoadMoreListView) view
				.findViewById(R.id.list);
		
		adapter = new NegotiatingClaimsAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item comes from the adapter the list view reports. A null item opens
				// nothing; otherwise the claim's investId goes to InvestDetailActivity as
				// invest_id.
				Claims item = (Claims) parent.getAdapter().getItem(position);
				if (item != null) {
					Intent intent = new Intent(context,
							InvestDetailActivity.class);
					intent.putExtra("invest_id", item.investId);
					context.transfer(InvestDetailActivity.class, intent);
				}
			}
		});
		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		
		loadData();
	}

	public void loadData() {
		// Same key that DataAsyncTask writes after a successful response, so the last good first
		// page shows before the network answers.
		JSONObject data = JsonFileCacheUtil.get(context, DataService.DEBTING+"_page_debt_move");
		if (data != null){
			processData(data);
			adapter.notifyDataSetChanged();
		}
		// The network request runs even when cached rows were shown, and its result replaces them
		// through processData.
		dataAsyncTask = new DataAsyncTask();
		dataAsyncTask.execute();

		this.isCreated = true;
	}

	@Override
	public void onHidden() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onRefresh() {
		// A new first-page request starts only if none exists or the last one has finished. A pull
		// while one is pending or running starts nothing; that task's onPostExecute still ends the
		// refresh.
		if (dataAsyncTask == null
				|| dataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			dataAsyncTask = new DataAsyncTask();
			dataAsyncTask.execute();
		}
	}

	@Override
	public void onLoadMore() {
		// With pages 3, the first load-more fetches page 2 and the second fetches page 3, so the
		// third lands here. With pages 0 or 1 it lands here at once, and load-more is switched
		// off.
		if (page >= pages) {
			context.toast(context.getResources().getString(R.string.load_all));
			listView.onLoadMoreComplete();
			listView.setHasMore(false);
		} else {
			// No reference is kept for load-more tasks, so each call starts its own.
			new LoadMoreAsyncTask().execute();
		}
	}

	/**
	 * Fetches page 1 and, on success, caches the response and replaces the rows.
	 */
	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			NegotiatingClaimsPager.this.topNav.showLoading();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			Map<String, String> kv = new HashMap<String, String>();
			kv.put("token", MyApplication.getInstance().getToken());
			kv.put("page_number", "1");
			kv.put("query_type", "page_debt_move");
			return DataService.postData(DataService.DEBTING, kv);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			try {
				// A null result only toasts, and has_error passes error_code to the activity's
				// error handler. A missing has_error makes getBoolean throw, and that
				// JSONException is only logged.
				if (res == null) {
					NegotiatingClaimsPager.this.context.toast("服务返回错误");
				} else if (res.getBoolean("has_error")) {
					NegotiatingClaimsPager.this.context.error(
							res.getInt("error_code"), true);
				} else {
					// If caching fails the user gets a toast, but the fresh rows are still shown.
					if (!JsonFileCacheUtil.put(NegotiatingClaimsPager.this.context,
							DataService.DEBTING + "_page_debt_move", res)) {
						NegotiatingClaimsPager.this.context.toast("缓存失败");
					}
					processData(res);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// This runs after every outcome, including the logged exception, so the refresh header
			// and loading indicator are reset.
			listView.onRefreshComplete();
			topNav.hideLoading();
			super.onPostExecute(res);
		}

		@Override
		protected void onCancelled() {
			// AsyncTask skips onPostExecute for a cancelled task, so the same UI reset is repeated
			// here.
			NegotiatingClaimsPager.this.topNav.hideLoading();
			listView.onRefreshComplete();
			super.onCancelled();
		}

	}

	/**
	 * Lenient first-page parse. A missing total_page sets pages to 0, a missing data array leaves
	 * the current rows untouched, and an item that fails to parse is skipped while the rest are
	 * kept.
	 */
	private void processData(JSONObject data) {
		try {
			pages = data.getInt("total_page");
		} catch (JSONException e) {
			pages = 0;
		}

		JSONArray datas = null;
		try {
			datas = data.getJSONArray("data");
		} catch (JSONException e) {

		}
		if (datas != null) {
			dataList.clear();
			for (int i = 0; i < datas.length(); i++) {
				try {
					JSONObject item = datas.getJSONObject(i);
					dataList.add(Claims.generateModel(item));
				} catch (JSONException e) {
				}
			}
			adapter.setData(dataList);
		}
		// Has-more is only switched on here, for example when pages is 3. With pages 0 or 1 the
		// flag keeps its earlier value until onLoadMore turns it off.
		page = 1;
		if (pages > page) {
			listView.setHasMore(true);
		}
	}

	/**
	 * Fetches page + 1 and appends its rows to the ones already shown.
	 */
	private class LoadMoreAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			NegotiatingClaimsPager.this.topNav.showLoading();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			Map<String, String> kv = new HashMap<String, String>();
			kv.put("token", MyApplication.getInstance().getToken());
			// From page 1 this asks for page_number 2; page moves on only once it is appended.
			kv.put("page_number", String.valueOf(page + 1));
			kv.put("query_type", "page_debt_move");
			return DataService.postData(DataService.DEBTING, kv);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			try {
				if (res == null) {
					NegotiatingClaimsPager.this.context.toast("服务返回错误");
				} else if (res.getBoolean("has_error")) {
					NegotiatingClaimsPager.this.context.error(
							res.getInt("error_code"), true);
				} else {
					// If processMoreData throws, page++ is skipped, so the next load-more asks for
					// the same page again.
					processMoreData(res);
					page++;
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// Ends the load-more footer state after every outcome.
			listView.onLoadMoreComplete();
			NegotiatingClaimsPager.this.topNav.hideLoading();
			super.onPostExecute(res);
		}

		@Override
		protected void onCancelled() {
			NegotiatingClaimsPager.this.topNav.hideLoading();
			listView.onLoadMoreComplete();
			super.onCancelled();
		}
	}

	/**
	 * Strict parse for appended pages: a missing field or a bad item throws to the caller. It also
	 * refreshes pages, so a changed total moves the limit onLoadMore checks.
	 */
	private void processMoreData(JSONObject data) throws JSONException {
		pages = data.getInt("total_page");
		JSONArray datas = data.getJSONArray("data");
		for (int i = 0; i < datas.length(); i++) {
			JSONObject item = datas.getJSONObject(i);
			dataList.add(Claims.generateModel(item));
		}
	}


	/**
	 * Inflates the layout once and caches it in view; later calls, including the one in onCreate,
	 * return that same view.
	 */
	@Override
	public View getView() {
		if (view == null) {
			view = context.getLayoutInflater().inflate(
					R.layout.viewpager_negotiable_claims, null);
		}
		return view;
	}

}
