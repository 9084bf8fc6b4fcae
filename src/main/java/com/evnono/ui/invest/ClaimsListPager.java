/*
 * Shows the signed-in user's claims in a pull-to-refresh list page inside
 * InvestClaimsListActivity, paging through the DEBTING endpoint. onCreate wires the list and the
 * activity's shared top navigator, then either asks the user to log in or calls loadData, which
 * paints any cached first page at once and then refetches it. DataAsyncTask always reloads page 1
 * and rewrites the cache, while LoadMoreAsyncTask appends page + 1. Both share dataList, page and
 * pages, which processData resets and processMoreData extends. Tapping the navigator scrolls to
 * the top, and tapping a row opens its investment detail.
 */
package com.evnono.ui.invest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.AccountInfo;
import com.evnono.model.Claims;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.account.LoginActivity;
import com.evnono.ui.common.BaseActivity;
import com.evnono.ui.common.ViewPagerContent;
import com.evnono.util.JsonFileCacheUtil;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimsListPager extends ViewPagerContent implements PullToRefreshListView.OnRefreshListener,
		PullRefreshAndLoadMoreListView.OnLoadMoreListener, View.OnClickListener {
	private final static String TAG = "DebtListPager";

	ClaimsListAdapter adapter;
	PullRefreshAndLoadMoreListView listView;

	/**
	 * Backing list for the adapter: processData clears and refills it and processMoreData appends
	 * to it, so it holds pages 1 through page in order.
	 */
	List<Claims> dataList = new LinkedList<Claims>();

	/**
	 * page is the last page shown and pages is the server's total_page; onLoadMore stops once page
	 * >= pages, e.g. page 3 of 3, or at once when total_page was missing and pages became 0.
	 */
	int page = 1;
	int pages;

	TopNavigator topNav;

	public ClaimsListPager(BaseActivity context) {
		super(context);
	}

	@Override
	public void onCreate() {
		view = getView();

		// The navigator belongs to the host activity and is shared, so this pager takes its click
		// listener here and again in onShow.
		topNav = ((InvestClaimsListActivity) context).topNav;
		topNav.setTopOnClickListener(this);
		listView = (PullRefreshAndLoadMoreListView) view.findViewById(R.id.list);
		adapter = new ClaimsListAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null item opens nothing; otherwise the claim's investId travels to the detail
				// screen as invest_id.
				Claims item = (Claims)parent.getAdapter().getItem(position);
				if (item != null) {
					Intent intent = new Intent(context, InvestDetailActivity.class);
					intent.putExtra("invest_id", item.investId);
					context.transfer(InvestDetailActivity.class, intent);
				}
			}
		});

		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

		// Without a token no request is made: the dialog either starts LoginActivity for result
		// with request code 1 or, on cancel, clears isCreated and switches the activity to tab 0.
		if (AccountInfo.getInstance().token == null) {
			new AlertDialog.Builder(context).setTitle("未登录").setMessage("您未登录，请先登录")
					.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.transferForResult(LoginActivity.class, 1);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isCreated = false;
							((InvestClaimsListActivity)context).showTab(0);
						}
					})
					.show();
		} else {
			loadData();
		}
	}

	public void loadData() {
		// JSON cached from the last good page-1 fetch is shown immediately so the list is filled
		// while the network request runs; the task below then replaces it.
		JSONObject cachedData = JsonFileCacheUtil.get(context, DataService.DEBTING);
		if (cachedData != null) {
			processData(cachedData);
			adapter.notifyDataSetChanged();
		}
		new DataAsyncTask().execute();
		isCreated = true;
	}

	@Override
	public void onShow() {
		if (topNav != null) {
			// Re-registers because another page may have taken the shared navigator's listener
			// while this one was hidden.
			topNav.setTopOnClickListener(this);
		}
	}

	@Override
	public void onHidden() {

	}

	protected View getMainView() {
		return listView;
	}

	protected View getNoRecordsView() {
		return view.findViewById(R.id.textview_no_record);
	}

	@Override
	public void onRefresh() {
		new DataAsyncTask().execute();
	}

	@Override
	public void onLoadMore() {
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
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			// A refresh always asks for page 1, and processData then resets page to 1, dropping
			// any further pages already loaded.
			params.put("page_number", "1");

			return DataService.postData(DataService.DEBTING, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			try {
				if (res == null) {
					context.toast("服务返回错误");
				} else if (res.getBoolean("has_error")) {
					context.error(res.getInt("error_code"), true);
				} else {
					// A failed cache write only shows a toast; the fresh data is still shown.
					if (!JsonFileCacheUtil.put(context, DataService.DEBTING, res)) {
						context.toast("缓存失败");
					}
					processData(res);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// These run on every outcome, including null, error and parse failure, so the refresh
			// header and spinner always close.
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
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			// page moves on only once the next page is appended, so a null or error response
			// leaves it where it was.
			params.put("page_number", String.valueOf(page + 1));
			return DataService.postData(DataService.DEBTING, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			try {
				if (res == null) {
					context.toast("服务返回错误");
				} else if (res.getBoolean("has_error")) {
					context.error(res.getInt("error_code"), true);
				} else {
					processMoreData(res);
					// page advances only after processMoreData returns without throwing; a
					// JSONException from it skips this step and is logged below.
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

	private void processData(JSONObject data) {
		try {
			// A missing total_page becomes 0, which makes onLoadMore report everything loaded.
			pages = data.getInt("total_page");
		} catch (JSONException e) {
			pages = 0;
		}

		JSONArray datas = null;
		try {
			datas = data.getJSONArray("data");
		} catch (JSONException e) {
		}

		// A missing data array leaves dataList and the adapter as they were, yet the no-records
		// view is shown below; items that fail to parse are skipped one by one.
		if (datas != null) {
			dataList.clear();
			for (int i = 0; i < datas.length(); i++) {
				try {
					JSONObject item = datas.getJSONObject(i);
					Claims one = Claims.generateModel(item);
					dataList.add(one);
				} catch (JSONException e) {
				}
			}
			adapter.setData(dataList);
		}

		if (datas != null && datas.length() != 0) {
			getMainView().setVisibility(View.VISIBLE);
			getNoRecordsView().setVisibility(View.GONE);
		} else {
			getNoRecordsView().setVisibility(View.VISIBLE);
			getMainView().setVisibility(View.GONE);
		}

		// Only turns load-more on; with pages of 0 or 1 the list keeps its current setting.
		page = 1;
		if (pages > page) {
			listView.setHasMore(true);
		}
	}

	/**
	 * Unlike processData this is strict: any missing field or bad item throws to the caller, after
	 * the page's earlier items were already appended.
	 */
	private void processMoreData(JSONObject data) throws JSONException {
		pages = data.getInt("total_page");

		JSONArray datas = data.getJSONArray("data");
		for (int i = 0; i < datas.length(); i++) {
			JSONObject item = datas.getJSONObject(i);
			Claims one = Claims.generateModel(item);
			dataList.add(one);
		}
	}

	@Override
	public void onClick(View view) {
		listView.smoothScrollToPositionFromTop(0, 0);
	}

	@Override
	public View getView() {
		// Inflated once and kept in view, so onCreate and getNoRecordsView work on the same
		// layout.
		if (view == null) {
			view = context.getLayoutInflater().inflate(R.layout.viewpager_claims_list, null);
		}
		return view;
	}
}
