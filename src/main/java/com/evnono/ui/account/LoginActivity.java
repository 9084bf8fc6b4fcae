/*
 * Signs a user in with username, password and an image verification code, and stores the returned
 * account data. login checks the three fields in order and starts DataAsyncTask. Its reply goes
 * either to error, which shows a message and may reload the code image, or to processData, which
 * fills the AccountInfo singleton, saves it and finishes with RESULT_CODE_OK. onCreate sets the
 * result to RESULT_CODE_CANCEL, so every other way of leaving reports a cancel to the caller.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.asynctask.VerifyAsyncTask;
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

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Result codes returned to the starting activity; OK is set only after processData has read a
	 * token and saved the account.
	 */
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_CANCEL = 2;
	private static final String TAG = "LoginActivity";
	ImageView verifyCodeImage;
	EditText usernameEditText;
	EditText passwordEditText;
	TextView registerTextView;
	Button loginBtn;
	EditText verifyEditText;
	TopNavigator topNav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (EditText) findViewById(R.id.password);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.forget).setOnClickListener(this);

		verifyEditText = (EditText) findViewById(R.id.check_code);
		verifyCodeImage = (ImageView) findViewById(R.id.verify_image);
		verifyCodeImage.setOnClickListener(this);
		loadVerifyImage();
		
		setResult(RESULT_CODE_CANCEL);
	}

	private void loadVerifyImage() {
		new VerifyAsyncTask(verifyCodeImage).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.verify_image:
			loadVerifyImage();
			break;
		case R.id.login_btn:
			login();
			break;
		case R.id.forget:
			transfer(ForgetPasswordActivity.class);
			break;
		case R.id.register:
			transfer(RegisterActivity.class);
			break;
			
		}
	}

	/**
	 * Stops at the first empty field, so the username is checked before the password and the
	 * password before the code. A null from CustomUtils.editTextNotEmpty means that field was
	 * empty.
	 */
	private void login() {
		String username = CustomUtils.editTextNotEmpty(usernameEditText, "用户名不能为空");
		if (username == null)
			return;
		String password = CustomUtils.editTextNotEmpty(passwordEditText, "密码不可为空");
		if (password == null)
			return;
		String verify = CustomUtils.editTextNotEmpty(verifyEditText, "验证码不可为空");
		if (verify == null)
			return;
		(new DataAsyncTask()).execute(username, password, verify);
	}

	@Override
	public void error(int errorCode) {
		switch (errorCode) {
		case 1:
			toast("服务器内部错误");
			break;
		case 2:
			toast("验证码不正确");
			// A wrong code leaves the shown image used up, so a new one is fetched at once for the
			// next try.
			loadVerifyImage();
			break;
		case 3:
			toast("用户名或者密码错误");
			break;
		case 4:
			toast("登录过期，需重新登录");
			break;
		default:
			super.error(errorCode);
			break;
		}
	}

	private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... data) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", data[0]);
			params.put("password", data[1]);
			params.put("verification_code", data[2]);
			JSONObject res = DataService.postData(DataService.LOGIN, params);
			// A null reply is reported here as error 1; onPostExecute then only hides the loading
			// indicator.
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
						// After the message, focus moves to the field the error code points at:
						// the code field for 2, the password field for 3, and none for other
						// codes.
						switch (errorCode) {
						case 2:
							verifyEditText.requestFocus();
							break;
						case 3:
							passwordEditText.requestFocus();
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
		AccountInfo info = AccountInfo.getInstance();
		try {
			// The token is the only required field. Without it nothing is saved, and the screen
			// stays open with the RESULT_CODE_CANCEL result from onCreate.
			info.token = res.getString("token");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// 没有token 登录未成功
			toast("没有返回token");
			return;
		}
		// 用户昵称
		try {
			// Each optional field has its own try, so a missing key is logged and the value
			// AccountInfo already held for that field is kept.
			info.nickname = res.getString("nickname");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// 用户类型
		try {
			info.userType = res.getString("user_type");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// 总资产(double)
		try {
			info.totalAmount = res.getDouble("total_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// 可用余额(double)
		try {
			info.availableAmount = res.getDouble("available_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// 冻结资金(double)
		try {
			info.frozenAmount = res.getDouble("frozen_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// 待收已收(double)
		try {
			info.unreceivedAmount = res.getDouble("unreceived_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// 用户邮箱
		try {
			info.email = res.getString("email");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		// Saved only after every field has been tried, so the stored account holds the new token
		// together with whatever optional fields arrived.
		info.save();

		MyApplication.getInstance().accountActivityRefresh = true;
		// setResult has to come before finish for the caller to receive RESULT_CODE_OK.
		setResult(RESULT_CODE_OK);
		finish();
	}
	
	
}
