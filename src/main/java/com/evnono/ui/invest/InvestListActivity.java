/*
 * Shows a paged list of investable loans with pull-to-refresh and load-more. At start, a cached
 * reply from JsonFileCacheUtil is shown at once. DataAsyncTask then fetches page one, writes it to
 * the cache and rebuilds the list through processData. LoadMoreAsyncTask requests the next page,
 * and processMoreData appends it. The tasks share page and pages, and onLoadMore compares the two
 * to decide whether any page is left. dataList is handed to the adapter by reference, so changes
 * to it show after notifyDataSetChanged.
 */
package com.evnono.ui.invest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.Invest;
import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.account.AutoInvestActivity;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.JsonFileCacheUtil;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvestListActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
		PullRefreshAndLoadMoreListView.OnLoadMoreListener{
	private static final String TAG = "InvestListActivity";
	/**
	 * page is the 1-based number of the last page in the list; pages is total_page from the last
	 * reply.
	 */
	int page;
	int pages;
	PullRefreshAndLoadMoreListView listView;
	InvestListAdapter adapter;
	List<Invest> dataList = new LinkedList<Invest>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invest_list);
		page = 1;
		
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		
		topNav.setTitleDrawables(0, 0, R.drawable.arrow_top, 0);
		topNav.setTopOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.smoothScrollToPosition(0);
			}
		});
		
		listView = (PullRefreshAndLoadMoreListView)findViewById(R.id.list);
		adapter = new InvestListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
				// Adapter row 0 is an ImageView banner, so clicking an ImageView row opens
				// AutoInvestActivity, while other rows open the detail page with their Invest.
				if(view instanceof android.widget.ImageView){
					transfer(AutoInvestActivity.class);
					
				}else{
					Invest invest = (Invest) list.getAdapter().getItem(pos);
					if (invest != null) {
						Intent intent = new Intent(InvestListActivity.this, InvestDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable(InvestDetailActivity.EXTRA_KEY_INVEST, invest);
						intent.putExtras(bundle);
						transfer(InvestDetailActivity.class, intent);
					}
				}
				
			}
		});
		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		
		// The cached reply fills the list before the network answers; the fresh reply then
		// replaces it.
		JSONObject cachedData = JsonFileCacheUtil.get(this, DataService.INVEST_LIST);
		if(cachedData != null){
			processData(cachedData);
			adapter.notifyDataSetChanged();
		}
		
		// 启动异步任务
		new DataAsyncTask().execute();
	}

	@Override
	protected View getMainView() {
		return listView;
	}

	@Override
	public void onRefresh() {
		// 启动异步任务
		new DataAsyncTask().execute();
	}

	@Override
	public void onLoadMore() {
		// With total_page 3, loading stops once page reaches 3. It also stops at once when pages
		// is 0.
		if (page >= pages) {
			toast(getResources().getString(R.string.load_all));
			listView.onLoadMoreComplete();
			listView.setHasMore(false);
		} else {
			new LoadMoreAsyncTask().execute();
		}
	}
	private void processData(JSONObject data) {
		try {
			// A missing total_page becomes 0, so the next load-more reports that everything is
			// loaded.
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
			// A refresh replaces the list contents rather than adding to them; items that fail to
			// parse are skipped.
			dataList.clear();
			for (int i = 0; i < datas.length(); i++) {
				JSONObject item;
				try {
					item = datas.getJSONObject(i);
					Invest one = Invest.generateModel(item);
					dataList.add(one);
				} catch (JSONException e) {
				}

			}

			adapter.setData(dataList);
		}
		// Only a missing "data" array shows the no-records view; an empty array still shows the
		// list.
		if(datas == null){
			getNoRecordsView().setVisibility(View.VISIBLE);
			getMainView().setVisibility(View.GONE);
		}else{
			getMainView().setVisibility(View.VISIBLE);
			getNoRecordsView().setVisibility(View.GONE);
		}
		// A refresh brings page one, so page goes back to 1. setHasMore(true) is called only when
		// there is more than one page; otherwise the earlier flag is kept.
		page = 1;
		if(pages > page){
			listView.setHasMore(true);
		}
	}

	/**
	 * JSON errors here reach the caller, which logs them and does not advance page. Items appended
	 * before the error stay in the list.
	 */
	private void processMoreData(JSONObject data) throws JSONException {
		pages = data.getInt("total_page");
		JSONArray datas = data.getJSONArray("data");
		for (int i = 0; i < datas.length(); i++) {
			JSONObject item = datas.getJSONObject(i);
			Invest one = Invest.generateModel(item);
			dataList.add(one);
		}

	}
	@Override
	public void onBackPressed() {
		onExitApplication();
	}

	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... args) {
			return DataService.postData(DataService.INVEST_LIST, null);
		}

		@Override
		protected void onPostExecute(JSONObject res) {

			try {
				if (res == null) {
					error(1);
				} else if (res.getBoolean("has_error")) {
					error(res.getInt("error_code"));
				} else {
					// A failed cache write only shows a toast; the list is still rebuilt from the
					// reply.
					if(!JsonFileCacheUtil.put(InvestListActivity.this, DataService.INVEST_LIST, res)){
						toast("缓存失败");
					}
					processData(res);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                }
			// The refresh indicator is ended whatever the outcome, including errors.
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
		protected JSONObject doInBackground(Void... args) {
			Map<String, String> params = new HashMap<String, String>();
			// From page 1 this asks for page_number 2. page moves on only once that page is
			// appended, so a failed page is asked for again.
			params.put("page_number", String.valueOf(page + 1));
			return DataService.postData(DataService.INVEST_LIST, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			try {
				if (res == null) {
					error(1);
				} else if (res.getBoolean("has_error")) {
					error(res.getInt("error_code"));
				} else {
					processMoreData(res);
					// page advances only after the new page has been appended without error.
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
}
