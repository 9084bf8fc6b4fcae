/*
 * Changes the trade password. Three fields are checked locally, then the old, new and confirmed
 * values are posted with the token to DataService.TRADE_PASSWORD in a background task. Server
 * error codes become toasts through the error override and also move focus to the field at fault.
 * On success, AccountInfo.hasSetTradePassword is set and saved before moving to SuccessActivity,
 * so SafeActivity's refresh later shows that row as set. A separate link opens
 * ForgetTradePasswordActivity.
 */
package com.evnono.ui.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

public class TradePasswordActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "TradePasswordActivity";

	EditText oldEditText;
	EditText newEditText;
	EditText confirmEditText;

	TopNavigator topNav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trade_password);

		topNav = (TopNavigator) this.findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);

		oldEditText = (EditText) this.findViewById(R.id.old_password);
		newEditText = (EditText) this.findViewById(R.id.new_password);
		confirmEditText = (EditText) this.findViewById(R.id.confirm_password);

		this.findViewById(R.id.submit).setOnClickListener(this);
		this.findViewById(R.id.textview_forget_trade_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			changePassword();
			break;
		case R.id.textview_forget_trade_password:
			Intent intent = new Intent(this, ForgetTradePasswordActivity.class);
			// The intent passed to transfer carries FLAG_ACTIVITY_PREVIOUS_IS_TOP.
			intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			transfer(ForgetTradePasswordActivity.class, intent);
			break;
		}
	}

	/**
	 * The fields are checked in order: old, new, confirm. The first null from
	 * CustomUtils.editTextNotEmpty ends the method, so later fields are not checked and nothing is
	 * sent.
	 */
	private void changePassword() {
		String oldPassword = CustomUtils.editTextNotEmpty(oldEditText, "旧密码不能为空");
		if (oldPassword == null) {
			return;
		}
		String newPassword = CustomUtils.editTextNotEmpty(newEditText, "新密码不可为空");
		if (newPassword == null) {
			return;
		}
		String confirmPassword = CustomUtils.editTextNotEmpty(confirmEditText, "新密码确认不可为空");
		if (confirmPassword == null) {
			return;
		}
		// The match check runs only once all three fields are non-empty. For example, "abc"
		// against "abd" toasts and focuses the new field without any request. The confirm value is
		// still sent, and the server can reject a mismatch with code 3.
		if (!newPassword.equals(confirmPassword)) {
			toast("两次输入新密码不一致");
			newEditText.requestFocus();
			return;
		}
		// 提交数据
		new DataAsyncTask().execute(oldPassword, newPassword, confirmPassword);
	}

	/**
	 * The response body is unused. Reaching here only needs has_error to be false; the trade
	 * password then counts as set, for the security centre's row.
	 */
	private void processData(JSONObject res) {
		AccountInfo.getInstance().hasSetTradePassword = true;
		AccountInfo.getInstance().save();
		transfer(SuccessActivity.class, true);
	}

	/**
	 * Codes 1 to 5 get screen-specific toasts, and any other code falls to BaseActivity. Code 1 is
	 * also raised on the client side when no response arrives.
	 */
	@Override
	public void error(int code) {
		switch (code) {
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
			toast("登录过期，需重新登录");
			break;
		default:
			super.error(code);
			break;
		}
	}

	private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... input) {
			Map<String, String> params = new HashMap<String, String>();
			// The positions follow the execute call in changePassword: index 0 is the old
			// password, 1 the new and 2 the confirmation.
			params.put("old_password", input[0]);
			params.put("new_password", input[1]);
			params.put("confirm_new_password", input[2]);
			params.put("token", MyApplication.getInstance().getToken());
			JSONObject res = DataService.postData(DataService.TRADE_PASSWORD, params);
			if (res == null) {
				error(1);
			}
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						int code = res.getInt("error_code");
						error(code);
						// After the toast, code 2 focuses the old field, and 3 or 4 focus the new
						// field. Other codes leave focus where it is.
						switch (code) {
						case 2:
							oldEditText.requestFocus();
							break;
						case 3:
						case 4:
							newEditText.requestFocus();
							break;
						}
					} else {
						processData(res);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			// Runs for null, error, success and parse failure alike.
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
