/*
 * Shows the user's claims of the "page_debting" query type in a list that supports pull-to-refresh
 * and load-more, inside a view pager. onCreate wires up the list and calls loadData, which shows
 * any cached first page and then fetches page 1 from DataService.DEBTING in a DataAsyncTask.
 * Pull-to-refresh runs that task again, and load-more runs LoadMoreAsyncTask for page + 1 until
 * page reaches pages. Both tasks handle their replies on the UI thread: processData replaces the
 * rows in dataList, processMoreData appends to them, and the adapter is then notified.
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

public class NegotiableClaimsPager extends ViewPagerContent implements PullToRefreshListView.OnRefreshListener, PullRefreshAndLoadMoreListView.OnLoadMoreListener {

    private static final String TAG = "NegotiableClaimsPager";
    /**
     * Shared by both tasks: processData clears and refills it, processMoreData appends to it, and
     * the adapter is handed this same list.
     */
    List<Claims> dataList = new LinkedList<Claims>();
    NegotiableClaimsAdapter adapter;
    PullRefreshAndLoadMoreListView listView;
    TopNavigator topNav;
    /**
     * pages holds the server's total_page; page is the last page loaded. Each first-page result
     * resets page to 1, and each successful load-more raises it by one.
     */
    int pages, page = 1;

    public NegotiableClaimsPager(BaseActivity context) {
        super(context);
    }

    @Override
    public void onCreate() {
        view = getView();

        // The hosting activity must be a ClaimsAssignmentActivity, whose top navigator shows the
        // loading state while either task runs.
        topNav = ((ClaimsAssignmentActivity) context).topNav;

        listView = (PullRefreshAndLoadMoreListView) view.findViewById(R.id.list);
        adapter = new NegotiableClaimsAdapter(context);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the parent's adapter at the clicked position. A null item
                // opens nothing; otherwise its investId is passed to the detail screen.
                Claims item = (Claims) parent.getAdapter().getItem(position);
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
        // This key holds only the last successful first-page reply, so rows can appear before the
        // network answers.
        JSONObject cachedData = JsonFileCacheUtil.get(context, DataService.DEBTING + "_page_debting");
        if (cachedData != null) {
            processData(cachedData);
            adapter.notifyDataSetChanged();
        }
        // The request runs even after a cache hit, and its reply replaces the cached rows.
        new DataAsyncTask().execute();
        isCreated = true;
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
        // Example: with pages = 3 and page = 1, two load-mores fetch pages 2 and 3. A third call
        // finds 3 >= 3, shows load_all and turns load-more off. If total_page was unreadable,
        // pages is 0 and load-more stops at once.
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
            params.put("page_number", "1");
            params.put("query_type", "page_debting");
            return DataService.postData(DataService.DEBTING, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            try {
                // A null reply or a has_error reply leaves the current rows as they are.
                if (res == null) {
                    context.toast("服务返回错误");
                } else {
                    if (res.getBoolean("has_error")) {
                        context.error(res.getInt("error_code"), true);
                    } else {
                        // Only a successful first-page reply is cached. A failed write shows a
                        // toast, but the rows are still updated.
                        if (!JsonFileCacheUtil.put(context, DataService.DEBTING + "_page_debting", res))
                            context.toast("缓存失败");
                        processData(res);
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

            // Reached after every outcome, including a JSONException, so the refresh indicator and
            // the loading state are always cleared.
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
            // Asks for the page after the last one loaded; page itself advances only after the
            // reply is processed.
            params.put("page_number", String.valueOf(page + 1));
            params.put("query_type", "page_debting");
            return DataService.postData(DataService.DEBTING, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            try {
                if (res == null) {
                    context.toast("服务返回错误");
                } else {
                    if (res.getBoolean("has_error")) {
                        context.error(res.getInt("error_code"), true);
                    } else {
                        processMoreData(res);
                        // Skipped when processMoreData throws, so after a failed load-more page
                        // stays the same and that page is asked for again.
                        page++;
                        adapter.notifyDataSetChanged();
                    }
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
            // A missing or non-integer total_page gives 0, which onLoadMore reads as no further
            // pages.
            pages = data.getInt("total_page");
        } catch (JSONException e) {
            pages = 0;
        }

        JSONArray datas = null;
        try {
            datas = data.getJSONArray("data");
        } catch (JSONException e) {
        }

        // Without a data array the current rows are kept. Otherwise the list is rebuilt, and any
        // item that fails to parse is skipped.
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

        // Paging restarts here. Has-more is turned on only when more than one page exists, and it
        // is never turned off in this method.
        page = 1;
        if (pages > page) {
            listView.setHasMore(true);
        }

    }

    private void processMoreData(JSONObject data) throws JSONException {
        // Unlike processData, a missing key throws here; LoadMoreAsyncTask.onPostExecute catches
        // and logs it.
        pages = data.getInt("total_page");
        JSONArray datas = data.getJSONArray("data");

        for (int i = 0; i < datas.length(); i++) {
            JSONObject item = datas.getJSONObject(i);
            dataList.add(Claims.generateModel(item));
        }
    }

    @Override
    public View getView() {
        // Inflated once and kept, so onCreate and later calls see the same view.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.viewpager_negotiable_claims, null);
        }
        return view;
    }

    @Override
    public void onShow() {

    }
}
