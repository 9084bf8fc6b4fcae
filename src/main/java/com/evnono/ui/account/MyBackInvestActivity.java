/*
 * Lists the user's received-investment records page by page and opens InvestDetailActivity for a
 * tapped record. DataAsyncTask loads the first page on create and on pull-to-refresh. processData
 * then replaces dataList, reads total_page into pages and resets page to 1. Load-more runs
 * LoadMoreAsyncTask for page + 1, appends through processMoreData and only then advances page. The
 * two counters, page and pages, decide in onLoadMore whether another request is made.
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
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBackInvestActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
        PullRefreshAndLoadMoreListView.OnLoadMoreListener {

    private static final String TAG = "MyBackInvestActivity";

    PullRefreshAndLoadMoreListView listView;

    MyBackInvestAdapter adapter;

    List<Invest> dataList = new LinkedList<Invest>();

    /**
     * Total page count from the last server response; a refresh without total_page sets it to 0.
     */
    int pages;

    View noRecordsView;

    /**
     * Pages loaded so far: 0 until the first load succeeds, reset to 1 by every refresh.
     */
    int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invest_list);

        noRecordsView = findViewById(R.id.textview_no_record);
        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);
        topNav.setTitle("已收款明细账");

        listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.list);
        adapter = new MyBackInvestAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items come from the list's own adapter, and the null check skips rows that hold
                // no Invest. The record goes to the detail screen as a Serializable extra named
                // "invest".
                Invest item = (Invest) parent.getAdapter().getItem(position);
                if (item != null) {
                    Intent intent = new Intent(MyBackInvestActivity.this, InvestDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("invest", item);
                    intent.putExtras(bundle);
                    transfer(InvestDetailActivity.class, intent);
                }
            }
        });
        listView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);

        new DataAsyncTask().execute();
    }

    /**
     * Unlike processData, any malformed item or missing field throws here, which stops the append
     * at that item; items added before it stay in dataList.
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

    private class LoadMoreAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... unused) {
            Map<String, String> params = new HashMap<String, String>();
            // The first load-more asks for page 2 after processData has set page to 1. page moves
            // on only once that page is appended, so a failed page is asked for again.
            params.put("page_number", String.valueOf(page + 1));
            params.put("token", MyApplication.getInstance().getToken());
            return DataService.postData(DataService.MY_BACK_INVEST, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            if (res != null) {
                try {
                    if (res.getBoolean("has_error")) {
                        error(res.getInt("error_code"));
                    } else {
                        // Appended here, on the UI thread.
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
            // Load-more is marked complete whether the page arrived, failed or could not be
            // parsed, so the list can ask again.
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
    public void onLoadMore() {
        // For example, with pages 3, a refresh and two load-mores leave page at 3. The next pull
        // then shows load_all and turns load-more off instead of asking for page 4. With pages 0,
        // the first pull stops at once.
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
        // Without a data array, the old list stays in the adapter but the empty view is still
        // shown. Malformed items are skipped one by one rather than failing the whole page.
        if (datas != null) {
            dataList.clear();
            for (int i = 0; i < datas.length(); i++) {
                try {
                    JSONObject item = datas.getJSONObject(i);
                    Invest one = Invest.generateModel(item);
                    dataList.add(one);
                } catch (JSONException e) {
                }
            }
            adapter.setData(dataList);
        }
        if (datas == null || dataList.size() == 0) {
            getNoRecordsView().setVisibility(View.VISIBLE);
            getMainView().setVisibility(View.GONE);
        } else {
            getNoRecordsView().setVisibility(View.GONE);
            getMainView().setVisibility(View.VISIBLE);
        }
        // page becomes 1 after every refresh, even with no records. Load-more is switched on only
        // when more than one page exists, and this code never switches it off.
        page = 1;
        if (pages > page) {
            listView.setHasMore(true);
        }
    }

    /**
     * No page_number is sent, and processData treats the result as page 1.
     */
    private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... unused) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", MyApplication.getInstance().getToken());
            return DataService.postData(DataService.MY_BACK_INVEST, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            if (res != null) {
                try {
                    if (res.getBoolean("has_error")) {
                        error(res.getInt("error_code"));
                    } else {
                        processData(res);
                        MyBackInvestActivity.this.adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else {
                error(1);
            }
            // The refresh indicator is closed on every path, including a missing response and a
            // JSONException.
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

    @Override
    protected View getMainView() {
        return listView;
    }
}
