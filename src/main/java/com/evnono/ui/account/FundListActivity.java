/*
 * Shows the signed-in user's fund records as a paged list with load-more. onCreate starts
 * DataAsyncTask, which fetches a page, fills dataList through processData and hands it to the
 * adapter. onLoadMore then runs LoadMoreAsyncTask for each following page until page reaches
 * pages. Both tasks share the fields page and pages: page is the last page number requested or
 * appended, and pages is the total_page the server last reported. generateModels builds each Fund
 * from one JSON object.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.Fund;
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

public class FundListActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
		PullRefreshAndLoadMoreListView.OnLoadMoreListener {
	private static final String TAG = "FundListActivity";
	PullRefreshAndLoadMoreListView listView;
	TopNavigator topNav;
	View mainView;

	FundListAdapter adapter;
	List<Fund> dataList = new ArrayList<Fund>();

	View noRecordsView;
	/**
	 * Starts at 0, so the first request sends page_number 1.
	 */
	int page = 0;
	/**
	 * Stays 0 until a first response arrives, so a load-more before then reports that everything
	 * is loaded.
	 */
	int pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fund_list);
		noRecordsView = findViewById(R.id.textview_no_record);
		mainView = findViewById(R.id.main);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);

		listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.list);
		// Pulling down is switched off on the list, while load-more stays on.
		listView.setCanPullDown(false);
		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

		adapter = new FundListAdapter(this);
		listView.setAdapter(adapter);

		new DataAsyncTask().execute();
	}

	/**
	 * Called from LoadMoreAsyncTask.onPostExecute, which then notifies the adapter. Items are
	 * appended, and a JSON error stops the loop, keeping the items already added.
	 */
	private void processMoreData(JSONObject data) throws JSONException {
		pages = data.getInt("total_page");
		JSONArray datas;
		datas = data.getJSONArray("data");
		for (int i = 0; i < datas.length(); ++i) {
			JSONObject json = datas.getJSONObject(i);
			Fund one = generateModels(json);
			dataList.add(one);
		}

	}

	/**
	 * More lenient than processMoreData. A missing total_page gives pages 0, and a missing data
	 * array leaves dataList and the adapter untouched. An item that fails to parse is skipped
	 * while the rest are kept.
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
			// The list is cleared only once a data array was read, so a reply without one keeps
			// the previous rows.
			dataList.clear();
			for (int i = 0; i < datas.length(); ++i) {
				JSONObject json;
				try {
					json = datas.getJSONObject(i);
					Fund one = generateModels(json);
					dataList.add(one);
				} catch (JSONException e) {
				}
			}

			// The adapter receives the list only when a data array was read.
			adapter.setData(dataList);
		}
	}

	/**
	 * If any of the five keys is missing or of the wrong type, this throws JSONException.
	 * processData then skips that item, and processMoreData stops at it.
	 */
	private Fund generateModels(JSONObject json) throws JSONException {
		Fund one = new Fund();
		one.id = json.getString("id");
		one.type = json.getString("type");
		// id,type,available_amount,record_date,amount
		one.availableAmount = json.getDouble("available_amount");

		one.recordDate = json.getString("record_date");
		
		one.amount = json.getDouble("amount");
		return one;
	}

	@Override
	public void onLoadMore() {
		// Example: with total_page 3 and pages 1 to 3 loaded, page is 3, so the end message shows
		// and the list stops offering more. With page 1, the next task asks for page 2.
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
		new DataAsyncTask().execute();
	}

	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			// Pre-increment: page rises before the request, so a run from page 0 sends 1 and
			// leaves page at 1 whether or not the reply succeeds.
			params.put("page_number", String.valueOf(++page));
			return DataService.postData(DataService.FUND_LIST, params);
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
						// The empty view and the main view are toggled as a pair, so exactly one
						// of them is visible.
						noRecordsView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
						mainView.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			} else
				error(1);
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
		protected JSONObject doInBackground(Void... params) {
			Map<String, String> input = new HashMap<String, String>();
			input.put("token", MyApplication.getInstance().getToken());
			// page is only read here; it is not changed until onPostExecute.
			input.put("page_number", String.valueOf(page + 1));
			return DataService.postData(DataService.FUND_LIST, input);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			// Appended here on the UI thread; page moves on only once the page is appended, so a
			// failed page is asked for again.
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
			} else
				error(1);
			// Called on every path, errors included, so the list's load-more state is closed after
			// each task.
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
