/*
 * Shows a paged list of news and opens the detail screen for a tapped item. onCreate fills the
 * list from a cached copy of the first page, if one exists, and then always fetches a fresh first
 * page; pull-to-refresh repeats that fetch. DataAsyncTask caches each good first-page response,
 * and processData replaces the list with it, resets page to 1 and reads total_page into pages.
 * Load-more compares page with pages and either stops or runs LoadMoreAsyncTask, which asks for
 * page + 1 and appends its items. Both tasks share dataList, page and pages, and apply responses
 * on the UI thread in onPostExecute.
 */
package com.evnono.ui.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ralnetia.pulltorefreshlistview.PullRefreshAndLoadMoreListView;
import com.ralnetia.pulltorefreshlistview.PullToRefreshListView;
import com.evnono.model.News;
import com.evnono.service.DataService;
import com.evnono.ui.R;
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

public class NewsListActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
        PullRefreshAndLoadMoreListView.OnLoadMoreListener {
    NewsListAdapter adapter;
    PullRefreshAndLoadMoreListView listView;
    /**
     * Given to the adapter by reference in processData, so later appends show once
     * notifyDataSetChanged runs.
     */
    List<News> dataList = new LinkedList<News>();
    /**
     * Number of pages loaded so far, counted from 1. pages holds the server's total_page from the
     * last response.
     */
    int page = 1;
    int pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);

        listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.list);
        adapter = new NewsListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item comes from the view's own adapter and is checked for null, so a
                // position with no News behind it opens nothing.
                News news = (News) adapterView.getAdapter().getItem(position);
                if (news != null) {
                    Intent intent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
                    intent.putExtra(NewsDetailActivity.EXTRA_KEY_NEWS_ID, news.id);
                    transfer(NewsDetailActivity.class, intent);
                }
            }
        });

        listView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        // Cached data is shown first so the list is not empty while the request below is in
        // flight. That request still runs and replaces the cached data.
        JSONObject cachedData = JsonFileCacheUtil.get(this, DataService.NEWS_LIST);
        if (cachedData != null) {
            processData(cachedData);
            adapter.notifyDataSetChanged();
        }
        new DataAsyncTask().execute();
    }

    @Override
    public void onRefresh() {
        new DataAsyncTask().execute();

    }

    @Override
    public void onLoadMore() {
        // With page 1 and pages 1, or pages 0 after a response without total_page, no request is
        // made and the list is told there is no more. With page 1 and pages 3, the next page is
        // requested.
        if (page >= pages) {
            toast(getResources().getString(R.string.load_all));
            listView.onLoadMoreComplete();
            listView.setHasMore(false);
        } else {
            new LoadMoreAsyncTask().execute();
        }
    }

    /**
     * Replaces rather than appends. If the data array is present the list is cleared, and an item
     * that fails to parse is skipped while the others are kept. A missing total_page gives pages
     * 0.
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
                JSONObject item = null;
                try {
                    item = datas.getJSONObject(i);
                    News one = generateModels(item);
                    dataList.add(one);
                } catch (JSONException e) {
                }
            }
            adapter.setData(dataList);
        }

        // page goes back to 1 because this data is always the first page. has-more is only
        // switched on here, never off: pages 3 turns it on, while pages 1 leaves it as it was.
        page = 1;
        if (pages > page) {
            listView.setHasMore(true);
        }
    }

    /**
     * Appends to dataList. Unlike processData, one bad item aborts the rest and the exception
     * reaches the task, which then leaves page where it was. Items added before the bad one stay
     * in dataList.
     */
    private void processMoreData(JSONObject data) throws JSONException {
        pages = data.getInt("total_page");
        JSONArray datas = data.getJSONArray("data");
        for (int i = 0; i < datas.length(); i++) {
            JSONObject item = datas.getJSONObject(i);
            News one = generateModels(item);
            dataList.add(one);
        }
    }

    /**
     * Reads only the fields a list row needs. Any missing key throws; processData catches that per
     * item, while processMoreData passes it up.
     */
    private News generateModels(JSONObject jo) throws JSONException {
        News one = new News();
        one.id = jo.getInt("id");
        one.title = jo.getString("title");
        one.summary = jo.getString("summary");
        one.date = jo.getString("creation_date");
        one.imageUrl = jo.getString("image_url");
        return one;
    }

    private class DataAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /** The good response, read into the list on the UI thread in onPostExecute. */
        JSONObject data;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The result steers onPostExecute: true for no response or success, null when
            // has_error is set, false on a JSON read failure. Only true triggers
            // notifyDataSetChanged.
            Boolean b = null;
            JSONObject res = DataService.postData(DataService.NEWS_LIST, null);
            try {
                if (res == null) {
                    error(1);
                    b = true;
                } else if (res.getBoolean("has_error")) {
                    error(res.getInt("error_code"));
                    b = null;
                } else {
                    // A failed cache write only shows a toast; the response is still used.
                    if (!JsonFileCacheUtil.put(NewsListActivity.this, DataService.NEWS_LIST, res)) {
                        toast("缓存失败");
                    }
                    data = res;
                    b = true;
                }
            } catch (JSONException e) {
                Log.e("JsonError", e.getMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // data is set only for a good response, so an error leaves the current list as it is.
            if (data != null) {
                processData(data);
            }
            if (res != null && res) {
                adapter.notifyDataSetChanged();
            }
            // Ends the refresh animation whatever the outcome.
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

    private class LoadMoreAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /** The good response, appended on the UI thread in onPostExecute. */
        JSONObject data;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean b = null;
            Map<String, String> params = new HashMap<String, String>();
            // page 1 asks for page_number 2. page moves on only once that page is appended, so a
            // failed page is asked for again.
            params.put("page_number", String.valueOf(page + 1));
            JSONObject res = DataService.postData(DataService.NEWS_LIST, params);

            try {
                if (res == null) {
                    error(1);
                    b = true;
                } else if (res.getBoolean("has_error")) {
                    error(res.getInt("error_code"));
                    b = null;
                } else {
                    data = res;
                    b = true;
                }
            } catch (JSONException e) {
                Log.e("JsonError", e.getMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (data != null) {
                try {
                    processMoreData(data);
                    page++;
                } catch (JSONException e) {
                    Log.e("JsonError", e.getMessage());
                }
            }
            if (res != null && res) {
                adapter.notifyDataSetChanged();
            }
            // Ends the load-more state in every outcome, so a later load-more can run again.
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
