/*
 * Drives the loan list page inside InvestClaimsListActivity's pager. onCreate wires the list and
 * the shared top bar, shows any JSON cached under INVEST_LIST, then starts DataAsyncTask to fetch
 * page 1. Both tasks show the top bar's spinner in onPreExecute and hide it when they finish or
 * are cancelled. DataAsyncTask hands the answer to processData, which rebuilds dataList and resets
 * page to 1. LoadMoreAsyncTask asks for page + 1, appends the rows through processMoreData and
 * only then advances page.
 */
package com.evnono.ui.invest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.Invest;
import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.account.AutoInvestActivity;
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

/**
 * Page 0 of the invest tab: the loan list, as InvestListActivity shows it. The cached list shows
 * first, pull-to-refresh reloads page 1, load-more appends, and tapping the top bar scrolls to the
 * top. Row 0 opens the auto-invest screen; loan rows open the detail.
 */
public class InvestListPager extends ViewPagerContent implements PullToRefreshListView.OnRefreshListener,
        PullRefreshAndLoadMoreListView.OnLoadMoreListener, View.OnClickListener {
    private static final String TAG = "InvestListPager";

    InvestListAdapter adapter;
    PullRefreshAndLoadMoreListView listView;
    /**
     * This is the one list the adapter shows. It is cleared and refilled or appended in place and
     * is never reassigned, so notifyDataSetChanged is enough to show the new rows.
     */
    List<Invest> dataList = new LinkedList<Invest>();
    /**
     * The last page loaded, counted from 1, while pages holds the server's total_page. With
     * total_page 3, two load-mores reach page 3, and the third load-more is refused in onLoadMore.
     */
    int page = 1;
    int pages;
    TopNavigator topNav;

    public InvestListPager(BaseActivity context) {
        super(context);
    }

    @Override
    public void onCreate() {
        view = getView();
        // The cast requires this pager to be hosted by InvestClaimsListActivity, whose top bar it
        // shares with the other page.
        topNav = ((InvestClaimsListActivity) context).topNav;
        topNav.setTopOnClickListener(this);
        listView = (PullRefreshAndLoadMoreListView) view.findViewById(R.id.list);
        adapter = new InvestListAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
                // The tapped view's type decides the action. An ImageView goes to auto-invest, and
                // any other row reads its Invest from the adapter.
                if (view instanceof ImageView) {
                    context.transfer(AutoInvestActivity.class);
                } else {
                    Invest invest = (Invest) list.getAdapter().getItem(pos);
                    if (invest != null) {
                        Intent intent = new Intent(context, InvestDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // The whole Invest goes into the intent under
                        // InvestDetailActivity.EXTRA_KEY_INVEST, so the detail screen opens with
                        // this row's data.
                        bundle.putSerializable(InvestDetailActivity.EXTRA_KEY_INVEST, invest);
                        intent.putExtras(bundle);
                        context.transfer(InvestDetailActivity.class, intent);
                    }
                }
            }
        });
        listView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);

        // The cached answer fills the list immediately, and the request started below replaces it
        // when the server replies.
        JSONObject cachedData = JsonFileCacheUtil.get(context, DataService.INVEST_LIST);
        if (cachedData != null) {
            processData(cachedData);
            adapter.notifyDataSetChanged();
        }
        new DataAsyncTask().execute();
        isCreated = true;
    }

    @Override
    public void onShow() {
        // The other page replaces the shared top-bar listener.
        if (topNav != null) {
            topNav.setTopOnClickListener(this);
        }
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onClick(View v) {
        listView.smoothScrollToPosition(0);
    }

    @Override
    public void onRefresh() {
        new DataAsyncTask().execute();
    }

    @Override
    public void onLoadMore() {
        // When no further page exists, this stops the footer's spinner and turns load-more off
        // instead of sending a request.
        if (page >= pages) {
            context.toast(context.getResources().getString(R.string.load_all));
            listView.onLoadMoreComplete();
            listView.setHasMore(false);
        } else {
            new LoadMoreAsyncTask().execute();
        }
    }

    /**
     * Replaces dataList with the first page of an answer. A missing total_page counts as 0 pages,
     * and a missing data array leaves the current rows as they are. Items that fail to parse are
     * skipped one by one, so a single bad entry does not drop the page.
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
                    dataList.add(Invest.generateModel(datas.getJSONObject(i)));
                } catch (JSONException e) {
                }
            }
            adapter.setData(dataList);
        }
        // As in InvestListActivity, only a missing "data" array shows the no-records view.
        context.getNoRecordsView(view).setVisibility(datas == null ? View.VISIBLE : View.GONE);
        listView.setVisibility(datas == null ? View.GONE : View.VISIBLE);
        // Every full reload restarts paging at 1, whether the answer came from the cache or from
        // the server.
        page = 1;
        // Load-more is turned on only when more pages remain. For example, total_page 2 after page
        // 1 has loaded turns it on.
        if (pages > page) {
            listView.setHasMore(true);
        }
    }

    /**
     * Appends one further page. Unlike processData, it throws on a missing total_page, a missing
     * data array or a bad item. onPostExecute catches and logs the exception, and page then stays
     * where it was.
     */
    private void processMoreData(JSONObject data) throws JSONException {
        pages = data.getInt("total_page");
        JSONArray datas = data.getJSONArray("data");
        for (int i = 0; i < datas.length(); i++) {
            dataList.add(Invest.generateModel(datas.getJSONObject(i)));
        }
    }

    private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... args) {
            // Sending no params asks for the server's first page.
            return DataService.postData(DataService.INVEST_LIST, null);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            // A null answer and a server error both go to context.error. A successful answer is
            // saved to the file cache before it is shown, and a failed save only shows a toast.
            try {
                if (res == null) {
                    context.error(1);
                } else if (res.getBoolean("has_error")) {
                    context.error(res.getInt("error_code"));
                } else {
                    if (!JsonFileCacheUtil.put(context, DataService.INVEST_LIST, res)) {
                        context.toast("缓存失败");
                    }
                    processData(res);
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            // This runs after every outcome above, including a JSONException, so the pull header
            // and the spinner are always reset.
            listView.onRefreshComplete();
            topNav.hideLoading();
        }

        @Override
        protected void onCancelled() {
            topNav.hideLoading();
            listView.onRefreshComplete();
        }

        @Override
        protected void onPreExecute() {
            topNav.showLoading();
        }
    }

    private class LoadMoreAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... args) {
            Map<String, String> params = new HashMap<String, String>();
            // Asks for the page after the last one loaded.
            params.put("page_number", String.valueOf(page + 1));
            return DataService.postData(DataService.INVEST_LIST, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            try {
                if (res == null) {
                    context.error(1);
                } else if (res.getBoolean("has_error")) {
                    context.error(res.getInt("error_code"));
                } else {
                    processMoreData(res);
                    // page advances only after the rows were appended, so a failed load-more asks
                    // for the same page again.
                    page++;
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            listView.onLoadMoreComplete();
            topNav.hideLoading();
        }

        @Override
        protected void onCancelled() {
            topNav.hideLoading();
            listView.onLoadMoreComplete();
        }

        @Override
        protected void onPreExecute() {
            topNav.showLoading();
        }
    }

    @Override
    public View getView() {
        // Inflated once and then reused. onCreate calls this, so the view exists before its
        // findViewById lookups run.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.viewpager_invest_list, null);
        }
        return view;
    }
}
