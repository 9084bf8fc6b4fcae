/*
 * Shows one news article, fetched by id. onCreate reads the id from the launching intent and, when
 * one is given, starts DataAsyncTask, which requests the article off the UI thread and turns any
 * failure into a null result. On the UI thread, a non-null result goes to processData, which
 * builds a News from the JSON and passes it to showNews to fill the title, date, author, optional
 * image and body views. The top navigator's loading indicator is shown before the request and
 * hidden after it finishes or is cancelled.
 */
package com.evnono.ui.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.StringUtils;

import com.evnono.model.News;
import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.util.ImageViewUtil;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity {
    /**
     * Intent extra key under which callers pass the article id as an int; NewsListActivity uses
     * it.
     */
    public static String EXTRA_KEY_NEWS_ID = "news_id";
    TopNavigator topNav;
    TextView titleTextView;
    TextView dateTextView;
    TextView writerTextView;
    TextView contentTextView;
    ImageView imageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);

        titleTextView = (TextView) findViewById(R.id.news_title);
        dateTextView = (TextView) findViewById(R.id.date);
        writerTextView = (TextView) findViewById(R.id.writer);
        contentTextView = (TextView) findViewById(R.id.content);
        imageView = (ImageView) findViewById(R.id.image);

        // -1 is the default when the extra is absent. A launch without an id, or with any negative
        // id, therefore only shows a toast and fetches nothing.
        int newsId = getIntent().getIntExtra(EXTRA_KEY_NEWS_ID, -1);
        if (newsId < 0) {
            Toast.makeText(this, "未指定新闻ID", Toast.LENGTH_SHORT).show();
        } else {
            new DataAsyncTask().execute(newsId);
        }
    }

    private void showNews(News news) {
        titleTextView.setText(news.getTitle());
        dateTextView.setText(news.getDate());
        writerTextView.setText(news.getAuthor());
        // The image is loaded and made visible only when the URL is not blank. For an article
        // without an image, the view keeps the visibility its layout gives it.
        if (!StringUtils.isBlank(news.getImageUrl())) {
            ImageViewUtil.setImageFromUrl(imageView, news.getImageUrl());
            imageView.setVisibility(View.VISIBLE);
        }
        contentTextView.setText(CustomUtils.repalceEnter(news.getContent()));
    }

    /**
     * Each field is read in its own try block, so a missing or wrongly typed key leaves only that
     * field unset and the rest are still filled. Author is checked with has() first because it may
     * be absent.
     */
    private void processData(JSONObject data) {
        News item = new News();
        try {
            item.id = data.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.title = data.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.summary = data.getString("summary");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.date = data.getString("creation_date");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.imageUrl = data.getString("image_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            item.content = data.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (data.has("author")) {
            try {
                item.author = data.getString("author");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showNews(item);
    }

    @Override
    public void error(int code) {
        // Code 1 is also what DataAsyncTask reports when the service returns no response. Every
        // other code goes to the handling in BaseActivity.
        switch (code) {
            case 1:
                toast("服务器内部错误");
                break;
            default:
                super.error(code);
                break;
        }
    }

    private class DataAsyncTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Integer... input) {
            // Stays null in three cases: no response, a response whose has_error flag is true (its
            // error_code goes to error), or a JSON read failure. Only a good response reaches
            // processData.
            JSONObject res = null;
            Map<String, String> params = new HashMap<String, String>();

            params.put("id", String.valueOf((input[0])));
            res = DataService.getData(DataService.NEWS_DETAIL, params);

            try {
                if (res == null) {
                    error(1);
                    res = null;
                } else if (res.getBoolean("has_error")) {
                    error(res.getInt("error_code"));
                    res = null;
                }
            } catch (JSONException e) {
                Log.e("JsonError", e.getMessage());
                res = null;
            }
            return res;
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            if (res != null) {
                processData(res);
            }
            // Hidden whether or not data arrived, so a failed load does not leave the indicator
            // running.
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
}
