/*
 * Shows the user's bank card details and leads to CardSettingActivity to change them. Fetching
 * follows the same pattern as the other account screens, with MyApplication's cardActivityRefresh
 * flag triggering a reload in onResume. processData fills each field in its own try block, so one
 * missing key does not block the rest. It turns the province and city codes into names through the
 * area tree from XmlDataUtil. The account name and bank list are kept in fields for the modify
 * button. When the server reports no card (error code 5), the task jumps straight to the setting
 * screen with data from the error response.
 */
package com.evnono.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evnono.model.AreaNode;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.XmlDataUtil;
import com.evnono.widget.TopNavigator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "CardActivity";
	
	TopNavigator topNav;
	TextView realNameTextView, locationTextView, accountBankTextView, branchBankTextView, accountTextView;
	View mainView;
	
	/**
	 * accountName and banks stay null until processData fills them. They are what the modify
	 * button passes to CardSettingActivity.
	 */
	String accountName;
	List<String> banks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);
		
		mainView = findViewById(R.id.main);
		
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		
		realNameTextView = (TextView) findViewById(R.id.real_name);
		accountBankTextView = (TextView) findViewById(R.id.bank);
		locationTextView = (TextView) findViewById(R.id.location);
		accountTextView = (TextView) findViewById(R.id.account);
		branchBankTextView = (TextView) findViewById(R.id.branch_bank);
		
		findViewById(R.id.btn_modify).setOnClickListener(this);
		
		new DataAsyncTask().execute();
		// Clearing the flag here stops the onResume that follows onCreate from fetching a second
		// time.
		MyApplication.getInstance().cardActivityRefresh = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyApplication.getInstance().cardActivityRefresh) {
			new DataAsyncTask().execute();
			MyApplication.getInstance().cardActivityRefresh = false;
		}			
	}
	
	private void processData(JSONObject res) {
		try {
			accountName = res.getString("bank_account_name");
			realNameTextView.setText(accountName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			accountBankTextView.setText(res.getString("bank_name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			branchBankTextView.setText(res.getString("subbranch_bank"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The province code is looked up under the root node and the city code under that
		// province. A miss at either level logs the code and leaves the location text unchanged.
		AreaNode rootNode = XmlDataUtil.getAreas();
		
		try {
			String province = res.getString("bank_province");
			String city = res.getString("bank_city");
			AreaNode provinceNode = rootNode.getAreaNodeByCode(province);
			if ( provinceNode == null )
				Log.e(TAG, "error province code:" + province);
			else {
				AreaNode cityNode = provinceNode.getAreaNodeByCode(city);
				if ( cityNode == null )
					Log.e(TAG, "error city code of province '" + provinceNode.name + "':" + city);
				else 
					locationTextView.setText("" + provinceNode.name + cityNode.name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			accountTextView.setText(res.getString("bank_card_number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			// If "banks" is missing, the exception is logged and banks keeps its previous value.
			banks = parseBanks(res);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		mainView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps the server's order. An empty array gives an empty list, and a missing "banks" key
	 * throws to the caller.
	 */
	private List<String> parseBanks(JSONObject res) throws JSONException {
		List<String> banks = new ArrayList<String>();
		JSONArray bankJsonArray = res.getJSONArray("banks");
		for (int i=0; i<bankJsonArray.length(); i++) {
			String bank = bankJsonArray.getString(i);
			banks.add(bank);
		}
		return banks;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {			
		case R.id.btn_modify:
			Intent intent = new Intent(this, CardSettingActivity.class);
			intent.putExtra("extra_realname", accountName);
			// The cast picks the Serializable overload of putExtra. It holds because parseBanks
			// builds an ArrayList.
			intent.putExtra("extra_banks", (Serializable) banks);
			transfer(CardSettingActivity.class, true, false, intent);
			break;
			
		default:
			break;
		}
	}
	
	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			
			JSONObject res = DataService.postData(DataService.CARD, params);
			if (res == null)
				error(1);
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						int code = res.getInt("error_code");
						error(code);
						// error() does nothing for code 5, so this redirect is its only handling.
						// Its data comes from the error response's "realname" and "banks". A JSON
						// error here is swallowed.
						switch (code) {
						case 5: // no bank card yet: open the card setting screen
							List<String> banks = parseBanks(res);
							String realName = res.getString("realname");
							Intent intent = new Intent(CardActivity.this, CardSettingActivity.class);
							intent.putExtra("extra_realname", realName);
							intent.putExtra("extra_banks", (Serializable) banks);
							transfer(CardSettingActivity.class, true, false, intent);
							break;
						}
					}
					else
						processData(res);
				} catch (JSONException e) {
					
				}
			}
			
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
	
	@Override
	public void error(int code) {
		// These codes belong to this endpoint: here 2 means an invalid token, while
		// AuthenticationActivity uses 3 for that. Codes 3 and 4 open dialogs that send the user to
		// the missing verification or back out of this screen.
		switch (code) {
		case 1:
			toast("服务器内部错误");
			break;
		case 2:
			tokenInvalid();
			break;
		case 5:
			break;
		case 3:
			// Code 3 means real-name verification is missing. The positive button opens
			// AuthenticationActivity, and the negative one leaves via onBackPressed.
			new AlertDialog.Builder(this)
				.setTitle("用户未实名认证")
				.setMessage("您未实名认证，请先进行实名认证")
				.setPositiveButton("去实名认证", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						transfer(AuthenticationActivity.class, true);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				})
				.show();
			break;
		case 4:
			// Code 4 is the same flow for phone verification, leading to
			// MobileAuthenticationActivity.
			new AlertDialog.Builder(this)
			.setTitle("用户未手机认证")
			.setMessage("您未手机认证，请先进行手机认证")
			.setPositiveButton("去手机认证", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					transfer(MobileAuthenticationActivity.class, true);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
				}
			})
			.show();
			break;
		default:
			super.error(code);
		}
	}
}
