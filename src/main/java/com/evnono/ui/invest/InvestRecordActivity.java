/*
 * Shows the bids placed on one loan. onCreate sets up the list and starts DataAsyncTask with the
 * loan id from the intent, and the task posts that id with query_type record. On success,
 * processData builds a fresh InvestRecord list, hands it to RecordAdapter and switches between the
 * list and the no-records view. The top bar's spinner covers the request.
 */
package com.evnono.ui.invest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnono.model.InvestRecord;
import com.evnono.service.DataService;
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

/**
 * 投标记录: the bids on one loan (extra "id"), asked from INVEST_RECORD with query_type "record".
 */
public class InvestRecordActivity extends BaseActivity {
    private static final String TAG = "InvestRecordActivity";

    ListView listView;
    RecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invest_record);
        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);
        listView = (ListView) findViewById(R.id.list);
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);
        // The id is passed as the task's argument and read back as ids[0] on the background
        // thread.
        new DataAsyncTask().execute(getIntent().getStringExtra("id"));
    }

    private void processData(JSONObject res) throws JSONException {
        JSONArray datas = res.getJSONArray("data");
        List<InvestRecord> list = new ArrayList<InvestRecord>();
        for (int i = 0; i < datas.length(); i++) {
            list.add(InvestRecord.generateModel(datas.getJSONObject(i)));
        }
        // A new list replaces the adapter's list on each answer, so nothing from an earlier answer
        // is kept.
        adapter.data = list;
        adapter.notifyDataSetChanged();
        // An empty data array shows the no-records view. A missing array throws at getJSONArray
        // above, which leaves both views as they were.
        getNoRecordsView().setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... ids) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", ids[0]);
            params.put("query_type", "record");
            return DataService.postData(DataService.INVEST_RECORD, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            // A null answer and an answer flagged has_error go to error. A JSONException from a
            // missing key is only logged.
            try {
                if (res == null) {
                    error(1);
                } else if (res.getBoolean("has_error")) {
                    error(res.getInt("error_code"));
                } else {
                    processData(res);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            // This runs after every outcome above, so the spinner is hidden whether or not the
            // data arrived.
            topNav.hideLoading();
        }

        @Override
        protected void onCancelled() {
            topNav.hideLoading();
        }

        @Override
        protected void onPreExecute() {
            topNav.showLoading();
        }
    }

    /**
     * Bid rows: bidder, amount, date and how the bid was made.
     */
    static class RecordAdapter extends BaseAdapter {
        /**
         * Set directly by processData. It is null until the first answer, and getCount then
         * reports 0 rows.
         */
        List<InvestRecord> data;
        Context context;

        RecordAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return data.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled but keep no view holder, so the four findViewById lookups run on
            // every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_invest_record, null);
            }
            InvestRecord item = data.get(position);
            ((TextView) convertView.findViewById(R.id.investor)).setText(item.getInvestor());
            ((TextView) convertView.findViewById(R.id.number)).setText(item.getNumber());
            ((TextView) convertView.findViewById(R.id.date)).setText(item.getDate());
            ((TextView) convertView.findViewById(R.id.sort)).setText(item.sort);
            return convertView;
        }
    }
}
