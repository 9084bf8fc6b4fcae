/*
 * Lets the user submit real-name verification (name, ID number and sex) or, when AccountInfo
 * already records it, shows a finished-state layout instead. A tap on submit validates the two
 * text fields and starts DataAsyncTask, which posts them with the app token. On success the
 * verification flag is set and saved, and the screen closes. On failure error() maps each server
 * code to a toast or to the token-invalid handling.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.evnono.model.AccountInfo;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener{
	
	TopNavigator topNav;
	EditText realNameEditText, idNoEditText;
	RadioButton maleRadioButton, femaleRadioButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout chosen here decides which views exist. The input fields and the submit
		// listener are bound only in the unverified branch, so authenticate() can run only when
		// those fields are set.
		if (AccountInfo.getInstance().hasRealNameVerification) {
			setContentView(R.layout.activity_authentication_yes);
		} else {
			setContentView(R.layout.activity_authentication);
			realNameEditText = (EditText) findViewById(R.id.real_name);
			idNoEditText = (EditText) findViewById(R.id.id_no);
			maleRadioButton = (RadioButton) findViewById(R.id.radiobutton_male);
			femaleRadioButton = (RadioButton) findViewById(R.id.radiobutton_female);
			findViewById(R.id.submit).setOnClickListener(this);
		}
	
		// top_nav is looked up after either branch, so both layouts must contain it.
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
	}
	
	@Override
	public void onClick(View view) {
		authenticate();
	}

	private void authenticate() {
		// A null result stops submission. The name is checked first, so the ID number is not
		// checked while the name is empty.
		String realName = CustomUtils.editTextNotEmpty(realNameEditText, "真实姓名不能为空");
		if (realName == null)
			return;
		
		String idNo = CustomUtils.editTextNotEmpty(idNoEditText, "身份证号不能为空");
		if (idNo == null)
			return;
		
        // "0" = male, "1" = female
        String sex = "0";
        // If neither radio button is checked, sex stays "0".
        if (femaleRadioButton.isChecked())
        	sex = "1";
        
        // The argument order (name, id number, sex) must match the input[0..2] indices read in
        // doInBackground.
        new DataAsyncTask().execute(realName, idNo, sex);
	}
	
	private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... input) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", input[0]);
			params.put("id_number", input[1]);
			params.put("sex", input[2]);
			params.put("token", MyApplication.getInstance().getToken());
			
			JSONObject res = DataService.postData(DataService.AUTHENTICATION,
					params);
			if (res == null)
				error(1);
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					// The server's error code is shown through error(). Code 2 (invalid ID number)
					// also moves focus to the ID field so the user can correct it.
					if (res.getBoolean("has_error")) {
						int code = res.getInt("error_code");
						error(code);
						switch (code) {
							case 2:
								idNoEditText.requestFocus();
								break;
						}
					} else
						processData(res);
				} catch (JSONException e) {
					// A malformed response is only logged, and the loading indicator is still
					// hidden below.
					Log.e("AuthenticationActivity", e.getMessage());
				}
			}
			// This runs on every outcome and pairs with showLoading in onPreExecute.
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
		// onCreate checks this flag, so reopening the screen shows the verified layout.
		AccountInfo.getInstance().hasRealNameVerification = true;
		AccountInfo.getInstance().save();
		toast("实名认证成功");
		onBackPressed();
	}
	
	@Override
	public void error(int code) {
		// Codes 1, 2, 4 and 5 show a toast, code 3 is handled as an invalid token, and any other
		// code goes to the base class.
		switch (code) {
		case 1:
			toast("服务器内部错误");
			break;
		case 4:
			toast("验证失败");
			break;
		case 2:
			toast("身份证号码不合法");
			break;
		case 5:
			toast("身份证号已绑定其它账号");
			break;
		case 3:
			tokenInvalid();
			break;
		default:
			super.error(code);
		}
	}
}
