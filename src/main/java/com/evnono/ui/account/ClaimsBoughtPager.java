/*
 * One pager page listing successfully bought claims, with pull-to-refresh and load-more. loadData
 * first shows the JSON cached on file for this query and then fetches page 1 from the network.
 * DataAsyncTask caches each good first-page response and replaces the list, while
 * LoadMoreAsyncTask appends the next page. The fields page (last loaded page) and pages (server's
 * total) are shared by both tasks, and onLoadMore compares them to decide whether to stop. The
 * page casts its context to ClaimsBuyActivity to reach its navigator, so it must be hosted there.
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

/**
 * 
 * 成功购买债权
 * 
 */
public class ClaimsBoughtPager extends ViewPagerContent implements PullToRefreshListView.OnRefreshListener, PullRefreshAndLoadMoreListView.OnLoadMoreListener{

	/**
	 * Evaluated during class initialization, where stack element 1 is this class's static
	 * initializer, so TAG becomes this class's name.
	 */
	private static final String TAG = Thread.currentThread().getStackTrace()[1].getClassName();
	
	ClaimsBoughtAdapter adapter;
	
	TopNavigator topNav;
	PullRefreshAndLoadMoreListView listView;
	
	/**
	 * Total page count from the last response; 0 before any load or when total_page is missing.
	 */
	int pages;
	
	/**
	 * One list, handed to the adapter and shared by both tasks: a refresh clears and refills it,
	 * and load-more appends to it.
	 */
	List<Claims> dataList = new LinkedList<Claims>();
	
	/**
	 * Last page number loaded; processData resets it to 1.
	 */
	int page = 1;
	public ClaimsBoughtPager(BaseActivity context) {
		super(context);
	}

	@Override
	public void onCreate() {
		view = getView();
		// Throws ClassCastException if the host is not a ClaimsBuyActivity.
		topNav = ((ClaimsBuyActivity)context).topNav;
		listView = (PullRefreshAndLoadMoreListView) view.findViewById(R.id.list);
		adapter = new ClaimsBoughtAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item comes from the parent's adapter so position stays aligned if the list
				// wraps the adapter; a null item, as for a row with no claim, opens nothing.
				Claims model = (Claims) parent.getAdapter().getItem(position);
				if(null != model){
					Intent intent = new Intent(context, InvestDetailActivity.class);
					intent.putExtra("invest_id", model.investId);
					context.transfer(InvestDetailActivity.class, intent);
				}
			}

		});
		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		
		// Data is loaded as soon as the view is wired.
		loadData();
	}
	
	public void loadData(){
		// The cache key is the endpoint plus the query type, the same key the refresh task writes.
		JSONObject obj = JsonFileCacheUtil.get(context, DataService.DEBTING+"_page_buy_success");
		if(null != obj){
			processData(obj);
			adapter.notifyDataSetChanged();
		}
		// The network fetch runs even after a cache hit, so cached rows are replaced once fresh
		// data arrives.
		new DataAsyncTask().execute();
		isCreated = true;
	}

	@Override
	public View getView() {
		if(null == view){
			view = context.getLayoutInflater().inflate(R.layout.viewpager_negotiable_claims, null);
		}
		return view;
	}

	@Override
	public void onHidden() {
		
	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void onRefresh() {
		// A refresh always refetches page 1 and resets paging.
		new DataAsyncTask().execute();
	}
	

	@Override
	public void onLoadMore() {
		// With pages = 3, the first two calls fetch pages 2 and 3, and a third call toasts and
		// disables load-more. With pages = 0, load-more stops at once.
		if(page >= pages){
			context.toast(context.getResources().getString(R.string.load_all));
			listView.onLoadMoreComplete();
			listView.setHasMore(false);
		}else
			new LoadMoreAsyncTask().execute();
	}
	
	/**
	 * If total_page is missing, pages becomes 0. If data is missing, the list is left as it was.
	 * Items that fail to parse are skipped.
	 */
	private void processData(JSONObject res){
		JSONArray datas = null;
		try {
			pages = res.getInt("total_page");
		} catch (JSONException e) {
			pages = 0;
		}
		try{
			datas = res.getJSONArray("data");
		}catch(JSONException e){}
		if(null != datas){
			dataList.clear();
			JSONObject item;
			for(int i = 0; i < datas.length(); i++){
				try {
					item = datas.getJSONObject(i);
					dataList.add(Claims.generateModel(item));
				} catch (JSONException e) {
				}
			}
			adapter.setData(dataList);
		}
		page=1;
		// Load-more is only turned on here, when more than one page exists; onLoadMore turns it
		// off.
		if(pages > page)
			listView.setHasMore(true);
	}
	
	/**
	 * Missing fields throw to the caller, which then skips page++ and the notify.
	 */
	private void processMoreData(JSONObject res)throws JSONException{
		pages = res.getInt("total_page");
		JSONArray datas = res.getJSONArray("data");
		JSONObject item;
		for(int i = 0; i < datas.length(); i++){
			item = datas.getJSONObject(i);
			dataList.add(Claims.generateModel(item));
		}
	}
	
	/**
	 * FetchDataTask
	 * 
	 */
	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			// Always page 1, matching the reset of page to 1 in processData.
			params.put("page_number", "1");
			params.put("query_type", "page_buy_success");
			return DataService.postData(
					DataService.DEBTING, params);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if(null == result)
					context.toast("服务返回错误");
				else if(result.getBoolean("has_error")){
					context.error(result.getInt("error_code"), true);
				}else{
					// The response is cached before it is processed, so the next loadData can show
					// it at once; a failed write only shows a toast.
					boolean cached = JsonFileCacheUtil.put(context, DataService.DEBTING+"_page_buy_success", result);
					if(!cached)
						context.toast("缓存失败");
					processData(result);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// The spinners are stopped on every outcome, including server errors and JSON
			// exceptions.
			listView.onRefreshComplete();
			topNav.hideLoading();
			super.onPostExecute(result);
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
	
	private class LoadMoreAsyncTask extends AsyncTask<Void, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			// The next page is asked for, so from page 1 the first load-more asks for page 2. page
			// moves on only once that page is appended, so a failed page is asked for again.
			params.put("page_number", String.valueOf(page + 1));
			params.put("query_type", "page_buy_success");
			return DataService.postData(
					DataService.DEBTING, params);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if(null == result)
					context.toast("服务返回错误");
				else if(result.getBoolean("has_error")){
					context.error(result.getInt("error_code"), true);
				}else{
					processMoreData(result);
					// page advances only after the page has been appended, so 1 becomes 2 once
					// page 2 is in.
					page++;
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// Runs after errors too, so the load-more footer never stays stuck.
			listView.onLoadMoreComplete();
			topNav.hideLoading();
			super.onPostExecute(result);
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
