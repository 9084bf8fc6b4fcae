/*
 * Changes the login password. changePassword checks the old, new and confirmation fields on the
 * device, then DataAsyncTask posts all three with the session token. error maps an error reply to
 * a message and moves focus to the matching field; success opens SuccessActivity.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

public class LoginPasswordActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LoginPasswordActivty";
	TopNavigator topNav;
	EditText oldEditText;
	EditText newEditText;
	EditText confirmEditText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_password);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		oldEditText = (EditText) findViewById(R.id.old_password);

		newEditText = (EditText) findViewById(R.id.new_password);
		confirmEditText = (EditText) findViewById(R.id.confirm_password);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			changePassword();
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure: old not empty, new not empty, new at
	 * least 6 characters, confirmation not empty, then new equal to confirmation. Example: a new
	 * password of 5 characters is rejected before the confirmation is read.
	 */
	private void changePassword() {
		String oldPassword = CustomUtils.editTextNotEmpty(oldEditText, "旧密码不能为空");
		if (oldPassword == null)
			return;
		String newPassword = CustomUtils.editTextNotEmpty(newEditText, "新密码不可为空");
		if (newPassword == null)
			return;
		if(newPassword.length() < 6) {
			toast("密码长度不少于6个字符");
			return;
		}
		String confirmPassword = CustomUtils.editTextNotEmpty(confirmEditText, "新密码确认不可为空");
		if(confirmPassword == null) 
			return;
		if(!newPassword.equals(confirmPassword)) {
			toast("两次输入新密码不一致");
			// On a mismatch, focus goes to the new-password field rather than the confirmation.
			newEditText.requestFocus();
			return;
		}
		(new DataAsyncTask()).execute(oldPassword, newPassword, confirmPassword);
	}
	
	private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... data) {
			Map<String, String> params = new HashMap<>();
			params.put("old_password", data[0]);
			params.put("new_password", data[1]);
			// The confirmation is sent too, and a mismatch reported by the server arrives as error
			// code 3.
			params.put("confirm_new_password", data[2]);
			params.put("token", MyApplication.getInstance().getToken());
			JSONObject res = DataService.postData(DataService.LOGIN_PASSWORD, params);
			// A null reply is reported here as error 1, so onPostExecute only hides the loading
			// indicator for it.
			if (res == null)
				error(1);
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						int errorCode = res.getInt("error_code");
						error(errorCode);
						// Focus follows the error: 2 points at the old password, 3 and 4 at the
						// new one, and other codes only show the message.
						switch (errorCode) {
						case 2:
							oldEditText.requestFocus();
							break;
						case 3:
						case 4:
							newEditText.requestFocus();
							break;
						default:
							break;
						}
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
	
	private void processData(JSONObject res) {
		// The reply body is not read; any reply whose has_error is false leads to the success
		// screen.
		transfer(SuccessActivity.class, true);
	}
	

	@Override
	public void error(int errorCode) {
		switch (errorCode) {
		case 1:
			toast("服务器内部错误");
			break;
		case 2:
			toast("旧密码错误");
			break;
		case 3:
			toast("两次输入新密码不一致");
			break;
		case 4:
			toast("新密码不合法");
			break;
		case 5:
			// Code 5 only shows a message here and does not go through the base class handling.
			toast("登录过期，需重新登录");
			break;
		default:
			super.error(errorCode);
			break;
		}
	}
}
