/*
 * Shows the material images of one loan in a Gallery. The loan id comes from the intent extra
 * extra_id and is posted as id with query_type materia. processData collects each item's
 * image_url, gives the list to MyGalleryAdapter and switches between the gallery and the
 * no-records view.
 */
package com.evnono.ui.invest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;

import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.MyGalleryAdapter;
import com.evnono.widget.TopNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借款材料: the images of one loan's materials (extra "extra_id"), asked from MATERIA with
 * query_type "materia", shown in a gallery.
 */
public class MateriaActivity extends BaseActivity {
    private static final String TAG = "MateriaActivity";

    Gallery gallery;
    MyGalleryAdapter galleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materia);
        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);
        gallery = (Gallery) findViewById(R.id.gallery);
        galleryAdapter = new MyGalleryAdapter(this, gallery);
        gallery.setAdapter(galleryAdapter);
        // The id is the task's argument and is read back as ids[0] in doInBackground.
        new DataAsyncTask().execute(getIntent().getStringExtra("extra_id"));
    }

    private void processData(JSONObject res) throws JSONException {
        JSONArray datas = res.getJSONArray("data");
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < datas.length(); i++) {
            // Every item must carry image_url. An item without it throws, which drops the whole
            // answer and leaves the gallery unchanged.
            urls.add(datas.getJSONObject(i).getString("image_url"));
        }
        galleryAdapter.setData(urls);
        galleryAdapter.notifyDataSetChanged();
        // An empty data array shows the no-records view in place of the gallery.
        getNoRecordsView().setVisibility(urls.isEmpty() ? View.VISIBLE : View.GONE);
        gallery.setVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... ids) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", ids[0]);
            params.put("query_type", "materia");
            return DataService.postData(DataService.MATERIA, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            // A null answer and a has_error answer go to error. A JSONException is only logged,
            // and the spinner is hidden after every outcome.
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
}
