/*
 * Lists the signed-in user's investments that are still in bidding, with pull-to-refresh,
 * load-more paging and a tap that opens the investment detail screen. onCreate first renders any
 * response cached under DataService.MY_INVESTING, then requests page 1 from the network; both
 * results go through processData, which replaces dataList, so the network result replaces the
 * cached rows. Later pages come from LoadMoreAsyncTask through processMoreData, which appends to
 * the same list the adapter holds. page and pages are changed only on the UI thread. error maps
 * the codes used here to messages or a token-invalid flow.
 */
package com.evnono.ui.account;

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
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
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

public class MyInvestingActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
		PullRefreshAndLoadMoreListView.OnLoadMoreListener {

	private final static String TAG = "MyInvestingActivity";

    PullRefreshAndLoadMoreListView listView;
	MyInvestingClaimsAdapter adapter;
    View noRecordsView;

    /**
     * This list is the one passed to the adapter's setData, and the adapter keeps that reference,
     * so appending here followed by notifyDataSetChanged shows the new rows.
     */
    List<Invest> dataList = new LinkedList<Invest>();
    /**
     * Starts at 1, which is also the value processData sets after any first-page load, cached or
     * fresh.
     */
    int page = 1;
    /**
     * Total page count from "total_page"; it stays 0 until a load supplies it, so load-more
     * reports everything loaded until then.
     */
    int pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invest_list);
        noRecordsView = findViewById(R.id.textview_no_record);

        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);
        topNav.setTitle("投标中的项目");

        listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.list);
		adapter = new MyInvestingClaimsAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {

                // The item is taken from the list view's own adapter so the position matches its
                // rows; a position that yields no Invest is ignored.
                Invest item = (Invest) parent.getAdapter().getItem(position);

                if (item != null) {
                    Intent intent =  new Intent(MyInvestingActivity.this, InvestDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // Sent as a Serializable extra under the key "invest", the same key
                    // MyInvestActivity uses for the same detail screen.
                    bundle.putSerializable("invest", item);
                    intent.putExtras(bundle);
                    transfer(InvestDetailActivity.class,intent);
                }

            }

        });

        // Listeners are set before any data is loaded, including the cached data below.
        listView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);

		// load data from cache first.
		JSONObject cachedData = JsonFileCacheUtil.get(this, DataService.MY_INVESTING);
		// The cache is read synchronously on the UI thread; when there is nothing cached, the
		// screen waits for the network task alone.
		if (cachedData != null) {
			// The cached page goes through the same path as a fresh one, so page, pages, the empty
			// view and load-more are already set before the network answers.
			processData(cachedData);
			adapter.notifyDataSetChanged();
		}

        // then load data
        new DataAsyncTask().execute();
    }

    /**
     * Appends one page to dataList and updates pages from the response. Any missing key or bad
     * item throws, leaving items parsed before it in the list, and the caller then does not
     * advance page.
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

    /*
     * (non-Javadoc)
     *
     * @see com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView.
     * OnLoadMoreListener#onLoadMore()
     */
    @Override
    public void onLoadMore() {

        // For example, with pages = 2 and page = 2 the list is complete: this shows the "load all"
        // message, ends the footer and turns load-more off.
        if (page >= pages) {
            toast(getResources().getString(R.string.load_all));
            listView.onLoadMoreComplete();
            listView.setHasMore(false);
        } else {
            // load more data
            new LoadMoreAsyncTask().execute();
        }
    }

    /**
     * Refresh always asks for page 1 again, and processData then replaces the whole list.
     */
    @Override
    public void onRefresh() {
        new DataAsyncTask().execute();
    }

    private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", MyApplication.getInstance().getToken());
            // The first-page request names the page explicitly, matching processData's setting of
            // page to 1.
            params.put("page_number", "1");
            return DataService.postData(DataService.MY_INVESTING, params);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(JSONObject res) {
            // No response at all is reported as error code 1, which error below shows as a server
            // error message.
            if (res != null) {
                try {
                    if (res.getBoolean("has_error")) {
                        // display error
                        error(res.getInt("error_code"));
                    } else {
                        processData(res);
                        adapter.notifyDataSetChanged();

                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; the rows already shown stay in place.
                    Log.e(TAG, e.getMessage());
                }
            } else {
                // no connection error
                error(1);
            }

            // Reached on every outcome, so the refresh header and top-bar loading indicator are
            // always dismissed.
            listView.onRefreshComplete();
            topNav.hideLoading();

            super.onPostExecute(res);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
            // Stops the indicators when the task is cancelled, because onPostExecute is not called
            // then.
            topNav.hideLoading();
            listView.onRefreshComplete();
            super.onCancelled();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; every later path hides this indicator
            // again.
            topNav.showLoading();
            super.onPreExecute();
        }

    }

    /**
     * load more data
     */
    private class LoadMoreAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<String, String>();
            // With page 2 shown this requests page 3; page records 3 once that page is appended.
            params.put("page_number", String.valueOf(page + 1));
            params.put("token", MyApplication.getInstance().getToken());
            return DataService.postData(DataService.MY_INVESTING, params);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(JSONObject res) {
            if (res != null) {
                try {
                    if (res.getBoolean("has_error")) {
                        // display error
                        error(res.getInt("error_code"));
                    } else {
                        // append on the UI thread, then notify adapter data changed
                        processMoreData(res);
                        // Advanced only after a successful append, so a failed load-more can be
                        // retried for the same page number.
                        page++;
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // After a parse error page is not advanced; the footer is still completed
                    // below.
                    e.printStackTrace();
                }
            } else {
                error(1);
            }

            // stop load more
            listView.onLoadMoreComplete();
            topNav.hideLoading();

            super.onPostExecute(res);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onCancelled()
         */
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
     * Loads a first page into the list: pages falls back to 0 when "total_page" is absent, and
     * items that fail to parse are skipped one by one. The list is cleared only when a "data"
     * array is present, so a response without one keeps the previous rows.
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
                    Invest one = Invest.generateModel(item);
                    dataList.add(one);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // The adapter keeps the same list reference, so later appends by processMoreData are
            // visible without calling setData again.
            adapter.setData(dataList);
        }

        // The no-records view is shown whenever the data array is missing or no item could be
        // parsed.
        if (datas != null && dataList.size() != 0) {
            getNoRecordsView().setVisibility(View.GONE);
            getMainView().setVisibility(View.VISIBLE);
        } else {
            getNoRecordsView().setVisibility(View.VISIBLE);
            getMainView().setVisibility(View.GONE);
        }

        page = 1;

        // For example, total_page 4 turns load-more on; total_page 1 or 0 leaves the list's
        // load-more state as it was.
        if (pages > page) {
            listView.setHasMore(true);
        }
    }

	/**
	 * Code 1, which both tasks also pass when a response is missing, shows a server error toast;
	 * code 2 starts the token-invalid handling; all other codes go to BaseActivity's handling.
	 */
	@Override
	public void error(int errorCode) {
		switch (errorCode) {
			case 1:
				// 服务器内部错误
				this.toast("服务器内部错误");
				break;

			case 2:
				// token无效
				this.tokenInvalid();
				break;

			default:
				super.error(errorCode);
				break;
		}
	}

    @Override
    protected View getMainView() {
        return this.listView;
    }

}
