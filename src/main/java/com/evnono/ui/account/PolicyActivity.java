/*
 * Shows the policy text fetched from the POLICY service. onCreate starts DataAsyncTask, which
 * shows loading, makes the request in the background and, on success, puts the policy field into
 * the text view after CustomUtils.repalceEnter and then calls showMain. An error code from the
 * server goes to the activity's error handler, and loading is hidden whatever the outcome.
 */
package com.evnono.ui.account;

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

public class PolicyActivity extends BaseActivity {
	private static final String TAG = "PolicyActivity";
	TopNavigator topNav;
	TextView contentTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy);
		
		topNav = (TopNavigator)this.findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		
		contentTextView = (TextView)this.findViewById(R.id.content);
		
		new DataAsyncTask().execute();
	}
	
	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			PolicyActivity.this.topNav.showLoading();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... input) {		
			JSONObject res = DataService.getData(DataService.POLICY, null);
			// A null response is reported as error code 1 from the background method.
			// onPostExecute then skips parsing and only hides loading.
			if (res == null) {
				PolicyActivity.this.error(1);
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null){
				try {
					if (res.getBoolean("has_error")) {
						PolicyActivity.this.error(res.getInt("error_code"));
					}else{
						PolicyActivity.this.processData(res);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}

			PolicyActivity.this.topNav.hideLoading();
			super.onPostExecute(res);
		}
		
		@Override
		protected void onCancelled() {
			PolicyActivity.this.topNav.hideLoading();
			super.onCancelled();
		}
	}
	
	private void processData(JSONObject res){
		try {
			String content = res.getString("policy");
			contentTextView.setText(CustomUtils.repalceEnter(content));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// Called even when the policy field is missing and only logged, so the main content is
		// shown either way.
		this.showMain();
	}
}
