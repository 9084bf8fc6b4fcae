/*
 * Shows the signed-in user's uncollected investment records as a pull-to-refresh list that loads
 * more pages on demand, and opens the detail screen for a tapped row. Opening the screen or
 * pulling to refresh runs DataAsyncTask, whose result goes through processData: it replaces
 * dataList, sets page to 1 and stores the server's page count. Scrolling to the end calls
 * onLoadMore, which either reports that everything is loaded or runs LoadMoreAsyncTask. That task
 * appends the next page through processMoreData and advances page. The page counters are read and
 * written only on the UI thread; the background step only builds the request.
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

/**
 * 未收款明细
 */
public class MyInvestActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
		PullRefreshAndLoadMoreListView.OnLoadMoreListener {

	private final static String TAG = "MyInvestActivity";

    PullRefreshAndLoadMoreListView listView;
    MyInvestAdapter adapter;
    View noRecordsView;

    /**
     * Holds the rows shown by the list: processData clears and refills it, and processMoreData
     * appends to it.
     */
    List<Invest> dataList = new LinkedList<Invest>();
    /**
     * Number of pages loaded so far: 0 until a first load succeeds, then 1 after processData, plus
     * one for each appended page.
     */
    int page = 0;
    /**
     * Total page count from the server's "total_page"; processData sets it to 0 when that key is
     * missing or unreadable.
     */
    int pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invest_list);
        noRecordsView = findViewById(R.id.textview_no_record);

        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);
        topNav.setTitle("未收款明细账");

        listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.list);
        adapter = new MyInvestAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {

                // Reads the item through the list view's own adapter so the position matches what
                // the list view reports; rows that yield no Invest are ignored.
                Invest invest = (Invest) parent.getAdapter().getItem(position);

                if (invest != null) {
                    Intent intent =  new Intent(MyInvestActivity.this, InvestDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The record is passed as a Serializable extra under the key "invest", so
                    // Invest must stay Serializable.
                    bundle.putSerializable("invest", invest);
                    intent.putExtras(bundle);
                    transfer(InvestDetailActivity.class,intent);
                }

            }

        });

        // Both listeners are set before the first load starts, so gestures during that load reach
        // this activity.
        listView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);

        // load data
        new DataAsyncTask().execute();
    }

    /**
     * Appends one page of results without clearing. The JSON is read strictly, so a missing key or
     * a bad item throws to the caller; items added before the failure stay in dataList.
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

        // With pages = 3, after two load-more calls page is 3, so this branch stops loading and
        // turns off load-more instead of asking for a fourth page.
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
     * A refresh runs the same task as the first load, so the list is replaced rather than
     * extended.
     */
    @Override
    public void onRefresh() {
        new DataAsyncTask().execute();
    }

    private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {

            // Only the token is sent, so the server chooses which page comes back; processData
            // still counts the result as page 1.
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", MyApplication.getInstance().getToken());
            return DataService.postData(DataService.MY_INVEST, params);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(JSONObject res) {
            // A null response is treated as a connection failure and reported as error code 1.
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
                    // On a parse error the current list stays as it was; the refresh indicator is
                    // still stopped below.
                    Log.e(TAG, e.getMessage());
                }
            } else {
                // no connection error
                error(1);
            }

            // Runs after success, server error and parse error alike, so the pull-to-refresh
            // header and the loading indicator never stay visible.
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
            // A cancelled task must stop the same indicators onPostExecute would have stopped.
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
            // Runs on the UI thread before the request starts; onPostExecute or onCancelled hides
            // the indicator again.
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
            // With page 1 shown this requests page 2; page records 2 once that page is appended.
            params.put("page_number", String.valueOf(page + 1));
            params.put("token", MyApplication.getInstance().getToken());
            return DataService.postData(DataService.MY_INVEST, params);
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
                        // page advances only after the page is appended, so after a failure the
                        // next load-more asks for the same page number again.
                        page++;
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // A parse failure leaves page unchanged; the load-more footer is still
                    // completed below.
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
     * Replaces the list with the first page of a response. Unlike processMoreData it catches each
     * JSON error itself, so a bad item is skipped and the remaining items are still added.
     */
    private void processData(JSONObject data) {
        try {
            pages = data.getInt("total_page");
        } catch (JSONException e) {
            // With pages at 0, onLoadMore sees page >= pages and reports that everything is
            // loaded.
            pages = 0;
        }

        JSONArray datas = null;
        try {
            // If "data" is missing, datas stays null: dataList is not cleared and the adapter is
            // not updated.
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
            adapter.setData(dataList);
        }

        // The list is shown only when the response had a data array with at least one parsed item;
        // otherwise the no-records view replaces it.
        if (datas != null && dataList.size() != 0) {
            getNoRecordsView().setVisibility(View.GONE);
            getMainView().setVisibility(View.VISIBLE);
        } else {
            getNoRecordsView().setVisibility(View.VISIBLE);
            getMainView().setVisibility(View.GONE);
        }

        // The result counts as the first page, so the next load-more asks for page 2.
        page = 1;

        // For example, total_page 3 turns load-more on, while total_page 1 leaves this call out.
        if (pages > page) {
            listView.setHasMore(true);
        }
    }

    @Override
    protected View getMainView() {
        return this.listView;
    }

}
