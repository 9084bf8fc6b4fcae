/*
 * Shows one block of text fetched from the server. onCreate wires the back button and starts
 * DataAsyncTask, whose onPreExecute shows the top bar spinner. onPostExecute either hands an error
 * code to error() or passes the response to processData, which sets the text and calls showMain,
 * and the spinner is hidden in every case.
 */
package com.evnono.ui.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import org.json.JSONException;
import org.json.JSONObject;

public class BiddingActivity extends BaseActivity {
	private final static String TAG = "BiddingActivity";
	TopNavigator topNav;
	TextView contentTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bidding);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		contentTextView = (TextView) findViewById(R.id.content);
		new DataAsyncTask().execute();
	}

	private void processData(JSONObject res) {
		try {
			// If content is missing, the exception is only logged and the view keeps its old text,
			// but showMain below still runs.
			String content = res.getString("content");
			contentTextView.setText(CustomUtils.repalceEnter(content));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		showMain();
	}

	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... input) {
			JSONObject res = null;
			res = DataService.getData(DataService.BIDDING, null);
			if (res == null) {
				error(1);
			}
			return res;
		}

		protected void onPostExecute(JSONObject res) {
			// A null result was already reported with code 1 in doInBackground, so here only the
			// spinner is hidden.
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						error(res.getInt("error_code"));
					} else {
						processData(res);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			topNav.hideLoading();
			super.onPostExecute(res);
		}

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
