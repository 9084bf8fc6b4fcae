/*
 * Lists bulletins in a pull-to-refresh list that loads further pages on demand. DataAsyncTask
 * fetches the list without a page number, and processData replaces dataList, reads total_page into
 * pages and resets page to 1. LoadMoreAsyncTask asks for page + 1, appends the rows through
 * processMoreData and only then advances page. onLoadMore compares page with pages to decide
 * whether to fetch or to stop. Tapping a row opens BulletinDetailActivity with that row's id.
 */
package com.evnono.ui.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.Bulletin;
import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinListActivity extends BaseActivity implements
		PullToRefreshListView.OnRefreshListener, PullRefreshAndLoadMoreListView.OnLoadMoreListener {

	private static final String TAG = "BulletinListActivity";

	PullRefreshAndLoadMoreListView listView;
	BulletinListAdapter adapter;
	List<Bulletin> dataList = new LinkedList<Bulletin>();
	
	
	/**
	 * pages holds total_page from the latest response and page is the last page shown. For
	 * example, with pages 3, two successful load-mores take page from 1 to 3, and the next
	 * onLoadMore stops with the load_all toast.
	 */
	int pages;
	int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bulletin_list);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.list);

		adapter = new BulletinListAdapter(this);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Adapter adapter = adapterView.getAdapter();
				Bulletin data = (Bulletin) adapter.getItem(position);
				// A null item, which getItem can return, is ignored, so no detail screen opens
				// without an id.
				if (data != null) {
					Intent intent = new Intent(BulletinListActivity.this,
							BulletinDetailActivity.class);
					intent.putExtra(BulletinDetailActivity.EXTRA_KEY_BULLETIN_ID, data.id);
					transfer(BulletinDetailActivity.class, intent);
				}
			}
		});

		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

		new DataAsyncTask().execute();
	}

	@Override
	public void onRefresh() {
		new DataAsyncTask().execute();

	}

	@Override
	public void onLoadMore() {
		// Once page reaches pages, the list is told nothing more is left. pages is 0 when the
		// refresh response had no total_page, so paging stops at once.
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
			pages = data.getInt("total_page");
		} catch (JSONException e) {
			pages = 0;
		}

		JSONArray datas = null;
		try {
			datas = data.getJSONArray("data");
		} catch (JSONException e) {
		}
		// dataList is cleared only when the data array is present, so a response without it keeps
		// the rows already shown.
		if (datas != null) {
			dataList.clear();
			JSONObject item = null;
			Bulletin one = null;
			for (int i = 0; i < datas.length(); i++) {
				try {
					item = datas.getJSONObject(i);
					one = generateModels(item);

					dataList.add(one);
				} catch (JSONException e) {
					continue;
				}
			}
			adapter.setData(dataList);
		}
		
		// A refresh always starts paging again from the first page, and more loading is turned on
		// only when there are at least two pages.
		page = 1;
		if(pages > page){
			listView.setHasMore(true);
		}
	}

	/**
	 * Unlike processData, any missing key here throws to LoadMoreAsyncTask's onPostExecute, which
	 * logs it and leaves page unchanged.
	 */
	private void processMoreData(JSONObject data) throws JSONException {
		pages = data.getInt("total_page");
		JSONArray datas = null;
		datas = data.getJSONArray("data");
		JSONObject item = null;
		Bulletin one = null;
		for (int i = 0; i < datas.length(); i++) {
			item = datas.getJSONObject(i);
			one = generateModels(item);

			dataList.add(one);
		}
	}

    private Bulletin generateModels(JSONObject jo) throws JSONException {
		Bulletin one = new Bulletin();
		one.id = jo.getInt("id");
		one.title = jo.getString("title");
		one.date = jo.getString("creation_date");
		return one;
	}
    
    /**
     * Code 1 stands for a null response from either task.
     */
    @Override
	public void error(int code) {
		switch (code) {
		case 1:
			toast("服务器内部错误");
			break;
		default:
			super.error(code);
			break;
		}
	}

	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// No page parameter is sent, and processData then treats the response as page 1.
			return DataService.postData(DataService.BULLETIN_LIST, null);
		}

		protected void onPostExecute(JSONObject res) {
			try {
				if (res == null) {
					error(1);
				} else if (res.getBoolean("has_error")) {
					error(res.getInt("error_code"));
				} else {

					processData(res);
					adapter.notifyDataSetChanged();
				}

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// The refresh header and the spinner are closed whether the request succeeded, failed
			// or threw.
			listView.onRefreshComplete();
			topNav.hideLoading();
			super.onPostExecute(res);
		}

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
			Map<String, String> params = new HashMap<String, String>();
			// Right after a refresh, page is 1, so page_number "2" is sent. page moves on only
			// once that page is appended, so a failed page is asked for again.
			params.put("page_number", String.valueOf(page + 1));
			return DataService.postData(DataService.BULLETIN_LIST, params);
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
