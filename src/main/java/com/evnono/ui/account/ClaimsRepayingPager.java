/*
 * Shows claims from the DataService.DEBTING endpoint with query type page_wait in a list that
 * supports pull-to-refresh and load-more, and opens InvestDetailActivity for a tapped claim.
 * onCreate sets up the list and calls loadData, which fills the list from a JSON file cache and
 * then starts a refresh of page 1. A refresh replaces dataList, caches the response and resets
 * page to 1, while load-more appends the next page and advances page. Both tasks share page and
 * pages, which tell onLoadMore when to stop.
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

public class ClaimsRepayingPager extends ViewPagerContent implements PullToRefreshListView.OnRefreshListener,
		PullRefreshAndLoadMoreListView.OnLoadMoreListener {

	private static final String TAG = Thread.currentThread().getStackTrace()[1].getClassName();
	PullRefreshAndLoadMoreListView listView;
	ClaimsRepayingAdapter adapter;
	TopNavigator topNav;

	List<Claims> dataList = new LinkedList<Claims>();

	/**
	 * page is the last page shown; pages is total_page from the last response, and stays 0 until
	 * one arrives or when that field is missing.
	 */
	int page=1;
	int pages;
	
	public ClaimsRepayingPager(BaseActivity context) {
		super(context);
	}

	@Override
	public void onCreate() {
		view = getView();
		
		// The pager must be hosted by a ClaimsBuyActivity, or this cast throws ClassCastException.
		topNav = ((ClaimsBuyActivity)context).topNav;

		listView = (PullRefreshAndLoadMoreListView) view.findViewById(R.id.list);
		adapter = new ClaimsRepayingAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Claims item = (Claims) parent.getAdapter().getItem(position);
				// Positions for which the list's adapter returns no claim are ignored.
				if (item != null) {
					Intent intent = new Intent(context, InvestDetailActivity.class);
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
		
		// This key is the one DataAsyncTask writes to, so the last page 1 appears at once while
		// the fresh request runs.
		JSONObject cachedData = JsonFileCacheUtil.get(context, DataService.DEBTING + "_page_wait");
		
		if (cachedData != null) {
			processData(cachedData);
			adapter.notifyDataSetChanged();
		}		
		
		new DataAsyncTask().execute();
		
		// isCreated is set as soon as the request starts, not when it finishes.
		isCreated = true;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHidden() {
		
	}

	@Override
	public void onRefresh() {
		new DataAsyncTask().execute();		
	}

	@Override
	public void onLoadMore() {
		// With pages 3 and page 3, this toasts and turns load-more off. With pages 0, page 1
		// already counts as the end.
		if (page >= pages) {

			context.toast(context.getResources().getString(R.string.load_all));
			listView.onLoadMoreComplete();
			listView.setHasMore(false);
		} else {
			new LoadMoreAsyncTask().execute();
		}
	}	
	
	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String,String> params = new HashMap<String,String>();
			params.put("token", MyApplication.getInstance().getToken());
			// A refresh always asks for page 1, because processData replaces the whole list.
			params.put("page_number", "1");
			params.put("query_type", "page_wait");
			
			return DataService.postData(DataService.DEBTING, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			try {
				if (res == null) {
					context.toast("服务返回错误");
				} else if(res.getBoolean("has_error")) {
					context.error(res.getInt("error_code"), true);
				} else {
					// A failed cache write only shows a toast, and the fresh data is still shown.
					if (! JsonFileCacheUtil.put(context, DataService.DEBTING + "_page_wait", res) ) {
						context.toast("缓存失败");
					}
					processData(res);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			
			// The refresh indicator and loading bar are cleared on every path, including an empty
			// response, a server error and a parse error.
			listView.onRefreshComplete();
			topNav.hideLoading();
			super.onPostExecute(res);
		}

		@Override
		protected void onCancelled() {
			topNav.hideLoading();
			listView.onRefreshComplete();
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
			Map<String,String> params = new HashMap<String,String>();
			params.put("token", MyApplication.getInstance().getToken());
			// It asks for the next page: with page 1 of 3, it requests page 2. page moves on only
			// once that page is appended, so a failed page is asked for again.
			params.put("page_number", String.valueOf(page + 1));
			params.put("query_type", "page_wait");
			
			return DataService.postData(DataService.DEBTING, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			try {

				if (res == null) {
					context.toast("服务返回错误");
				} else if(res.getBoolean("has_error")) {
					context.error(res.getInt("error_code"), true);
				} else {	
					processMoreData(res);
					// If processMoreData throws, the exception skips this line, so page only moves
					// on after the whole response has been read.
					page++;
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			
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
	
	/**
	 * A missing total_page becomes 0, a missing data array leaves the current list unchanged, and
	 * items that fail to parse are skipped. page is reset to 1 even when no list arrived.
	 * Load-more is only turned on here, never off: with total_page 4 it is turned on, and with 1
	 * it keeps its previous state.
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
			for (int i=0;i<datas.length();i++) {
				try {
					JSONObject item = datas.getJSONObject(i);
					dataList.add(Claims.generateModel(item));
				} catch (JSONException e) {
				}
			}
			
			adapter.setData(dataList);
		}

		page = 1;
		if (pages > page) {
			listView.setHasMore(true);
		}
	}	
	
	private void processMoreData(JSONObject data) throws JSONException {

		// Unlike processData, a missing field or a bad item throws to LoadMoreAsyncTask, which
		// logs it. Items read before the failure stay in dataList.
		pages = data.getInt("total_page");
		
		JSONArray datas = data.getJSONArray("data");
		
		for (int i=0;i<datas.length();i++) {
			JSONObject item = datas.getJSONObject(i);
			dataList.add(Claims.generateModel(item));
		}

	}

	@Override
	public View getView() {
		
		// The layout is inflated once and the same view is returned on later calls.
		if (view == null) {			
			view = context.getLayoutInflater().inflate(R.layout.viewpager_negotiable_claims, null);
		}
		return view;
	}
	
}
