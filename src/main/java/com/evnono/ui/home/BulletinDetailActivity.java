/*
 * Shows one bulletin whose id comes in the launching Intent. onCreate reads the id and, if it is
 * present, starts DataAsyncTask, which sends it as the id parameter. onPostExecute routes a null
 * result or a has_error flag to error(). Otherwise processData turns the JSON into a Bulletin, and
 * showBulletin puts its title, date and content into the three text views.
 */
package com.evnono.ui.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.evnono.model.Bulletin;
import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BulletinDetailActivity extends BaseActivity {

	public static String EXTRA_KEY_BULLETIN_ID = "bulletin_id";
	TopNavigator topNav;
	
	TextView titleTextView, dateTextView, contentTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulletin_detail);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		titleTextView = (TextView) findViewById(R.id.bulletin_title);
		dateTextView = (TextView) findViewById(R.id.date);
		contentTextView = (TextView) findViewById(R.id.content);
		
		// -1 marks a missing extra. Any negative id shows a toast and makes no request, so the
		// screen stays empty.
		int bulletinId = getIntent().getIntExtra(EXTRA_KEY_BULLETIN_ID, -1);
		if(bulletinId < 0){
			Toast.makeText(this, "未指定公告ID", Toast.LENGTH_SHORT).show();
		}else{
			new DataAsyncTask().execute(bulletinId);
		}
	}
	

	private void showBulletin(Bulletin bulletin){
		titleTextView.setText(bulletin.title);
		dateTextView.setText(bulletin.date);
		contentTextView.setText(bulletin.content);
	}


	/**
	 * Each key is read in its own try block, so one missing or mistyped key leaves only that field
	 * as new Bulletin() set it, while the other fields still show.
	 */
	private void processData(JSONObject data) {
		Bulletin item =new Bulletin();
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
			item.date = data.getString("creation_date");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			item.content = data.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBulletin(item);
	}
	
	/**
	 * Code 1 is the code onPostExecute uses for a null response and gets a fixed server-error
	 * toast; any other code falls through to BaseActivity.
	 */
	@Override
	public void error(int code) {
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
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", String.valueOf(input[0]));
			return DataService.getData(DataService.BULLETIN_DETAIL, params);
		}

		protected void onPostExecute(JSONObject res) {
			try {
				if(res == null){
					error(1);
				}else if (res.getBoolean("has_error")) {
					error(res.getInt("error_code"));
				} else {
					processData(res);
				}
			} catch (JSONException e) {
				Log.e("JsonError", e.getMessage());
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
