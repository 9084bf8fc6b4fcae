/*
 * Shows the user's bound bank card, balance and service charge, then sends a withdrawal request
 * made of the amount, the trade password and an image verification code. onCreate starts one
 * background request for the account details, which fills the text views and then reveals
 * mainView, and it also loads the verification image. submit checks the three fields and posts
 * them with the session token. On success the shared account total is updated, the account screen
 * is flagged for refresh and a success screen opens. Each request maps its error codes through its
 * own switch, because the two use different numbering.
 */
package com.evnono.ui.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.asynctask.VerifyAsyncTask;
import com.evnono.model.AccountInfo;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.SuccessActivity;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "WithdrawActivity";
	TextView cardNumberTextView;
	TextView bankTextView;
	TextView nameTextView;
	TextView balanceTextView;
	TextView chargeTextView;
	EditText withdrawAmountEditText;
	EditText passwordEditText;
	EditText verifyEditText;
	ImageView verifyCodeImage;
	
	TopNavigator topNav;
	View mainView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw);
		
		mainView = findViewById(R.id.main);
		
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		
		cardNumberTextView = (TextView) findViewById(R.id.card_number);
		bankTextView = (TextView) findViewById(R.id.bank);
		nameTextView = (TextView) findViewById(R.id.name);
		balanceTextView = (TextView) findViewById(R.id.balance);
		chargeTextView = (TextView) findViewById(R.id.charge);
		withdrawAmountEditText = (EditText) findViewById(R.id.withdraw_amount);
		passwordEditText = (EditText) findViewById(R.id.password);
		
		findViewById(R.id.submit).setOnClickListener(this);
		
		// onPostExecute runs on the UI thread after onCreate has returned, so the views looked up
		// below are set before any result reaches them.
		new DataAsyncTask().execute();
		
		verifyEditText = (EditText) findViewById(R.id.check_code);
		verifyCodeImage = (ImageView) findViewById(R.id.verify_image);
		verifyCodeImage.setOnClickListener(this);
		
		loadVerifyImage();
	}
	
	/**
	 * Each call starts a new VerifyAsyncTask bound to the image view; tapping the image calls this
	 * again to fetch a fresh code.
	 */
	private void loadVerifyImage() {
		new VerifyAsyncTask(verifyCodeImage).execute();
	}
	
	/**
	 * Fields are checked in the order amount, password, code. The first null from editTextNotEmpty
	 * ends submit, so no request is sent.
	 */
	private void submit() {
		String withdrawAmount = CustomUtils.editTextNotEmpty(withdrawAmountEditText, "提现金额不能为空");
		if (withdrawAmount == null)
			return;
		
		String password = CustomUtils.editTextNotEmpty(passwordEditText, "交易密码不可为空");
		if (password == null)
			return;
		
		String verify = CustomUtils.editTextNotEmpty(verifyEditText, "验证码不可为空");
		if (verify == null)
			return;
		
		// This map goes to SubmitAsyncTask, which adds the token to the same map before posting
		// it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("withdraw_amount", withdrawAmount);
		params.put("trade_passsword", password);
		params.put("verification_code", verify);
		
		new SubmitAsyncTask().execute(params);
	}
	
	/**
	 * Each key is read in its own try, so a missing key leaves only that view unchanged while the
	 * rest still fill. mainView is made visible in every case.
	 */
	private void processData(JSONObject res) {
		try {
			cardNumberTextView.setText(res.getString("bank_card_number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			bankTextView.setText(res.getString("bank_name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			nameTextView.setText(res.getString("bank_account_name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			balanceTextView.setText(res.getString("balance"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			chargeTextView.setText(res.getString("service_charge"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mainView.setVisibility(View.VISIBLE);
	}
	
	private void processSubmit(JSONObject res) {
		try {
			// The new total goes into the shared AccountInfo instance. If total_amount is missing,
			// the old total stays and the success path still runs.
			AccountInfo.getInstance().totalAmount = res.getDouble("total_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		// Sets the application-wide accountActivityRefresh flag before this screen is left.
		MyApplication.getInstance().accountActivityRefresh = true;
		
		Intent intent = new Intent(this, SuccessActivity.class);
		intent.putExtra("extra_msg", "提现成功");
		// The intent carrying the success message is handed to transfer; what its two booleans
		// mean is defined in BaseActivity.
		transfer(SuccessActivity.class, true, false, intent);
	}
	
	@Override
	public void error(int code) {
		switch (code) {
		case 1:
			toast("服务器内部错误");
			break;
		case 2:
			tokenInvalid();
			break;
		case 3:
			toast("未绑定银行卡");
			onBackPressed();
			break;
		default:
			super.error(code);
			break;
		}		
	}
	
	/**
	 * Handles codes from the withdraw request, which are numbered differently from error. For
	 * example, 2 here is a wrong trade password, while an invalid token is 4 here but 2 in error.
	 * Unknown codes fall back to BaseActivity's error.
	 */
	protected void errorSubmit(int code) {
		switch (code) {
		case 1:
			toast("服务器内部错误");
			break;
		case 2:
			toast("交易密码错误");
			break;
		case 3:
			toast("用户可用余额不足");
			break;
		case 4:
			tokenInvalid();
			break;
		case 5:
			toast("验证码不对");
			break;
		case 6:
			toast("未绑定银行卡");
			break;
		case 7:
			toast("提现金额错误，需大于50元小于49900元");
			break;
		case 8:
			toast("未设置交易密码");
			break;
		case 9:
			toast("体验金用户不能提现");
			break;
		default:
			super.error(code);
			break;
		}		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.verify_image:
			loadVerifyImage();
			break;
		case R.id.submit:
			submit();
			break;
		}
	}
	
	private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... args) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			
			JSONObject res = DataService.postData(DataService.WITHDRAW_INFO, params);
			// A null response means the post produced nothing usable; it is reported as code 1.
			if (res == null) {
				error(1);
			}
			
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			// If has_error or error_code is missing, the JSONException is swallowed and only the
			// loading indicator is hidden.
			try {
				if (res != null) {
					if (res.getBoolean("has_error")) {
						error(res.getInt("error_code"));
					} else {
						processData(res);
					}
				}
				
			} catch (JSONException e) {
				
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
			// showLoading here is paired with hideLoading in both onPostExecute and onCancelled,
			// so the indicator clears however the request ends.
			topNav.showLoading();
			super.onPreExecute();
		}
		
	}
	
	private class SubmitAsyncTask extends AsyncTask<Map<String, String>, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Map<String, String>... input) {
			Map<String, String> params = input[0];
			// Adds the token to the map built by submit, so one map carries all four values.
			params.put("token", MyApplication.getInstance().getToken());
			
			JSONObject res = DataService.postData(DataService.WITHDRAW, params);
			// A null response shows the server error message through errorSubmit code 1.
			if (res == null) {
				errorSubmit(1);
			}
			
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			try {
				if (res != null) {
					if (res.getBoolean("has_error")) {
						errorSubmit(res.getInt("error_code"));
					} else {
						processSubmit(res);
					}
				}
				
			} catch (JSONException e) {
				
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
}
