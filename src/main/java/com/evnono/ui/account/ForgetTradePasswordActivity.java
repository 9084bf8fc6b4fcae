/*
 * Lets a signed-in user ask for a trade-password reset email by entering an image verification
 * code. onCreate shows the stored account email and loads the code image. Tapping the image
 * fetches a new one, and submit sends the typed code with the session token through DataAsyncTask.
 * The server reply goes either to error, which maps codes 1 to 4 to messages or token handling, or
 * to processData, which confirms the email and leaves the screen.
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

public class ForgetTradePasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "ForgetTradePasswordActivity";
	ImageView verifyCodeImage;
	Button loginBtn;
	EditText verifyEditText;
	TopNavigator topNav;
	TextView emailTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_trade_password);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);

		findViewById(R.id.submit).setOnClickListener(this);
		emailTextView = (TextView) findViewById(R.id.textview_email);
		emailTextView.setText("您的邮箱：" + AccountInfo.getInstance().email);

		verifyEditText = (EditText) findViewById(R.id.check_code);
		verifyCodeImage = (ImageView) findViewById(R.id.verify_image);
		verifyCodeImage.setOnClickListener(this);
		// The first code image is requested only after verifyCodeImage is bound, because
		// VerifyAsyncTask is handed that view to fill.
		loadVerifyImage();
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
		case R.id.submit:
			submit();
			break;
		}
	}

	private void submit() {
		String verify = CustomUtils.editTextNotEmpty(verifyEditText,
				"验证码不可为空");
		// A null result means the field was empty, and nothing is sent in that case.
		if (verify != null)
			(new DataAsyncTask()).execute(verify);

	}

	@Override
	public void error(int errorCode) {
		switch (errorCode) {
		case 1:
			toast("服务器内部错误");
			break;
		case 2:
			// Code 2 goes to the base class token handling instead of showing a message.
			tokenInvalid();
			break;
		case 3:
			toast("邮箱未激活");
			break;
		case 4:
			toast("验证码错误");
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
			params.put("verification_code", data[0]);
			params.put("token", MyApplication.getInstance().getToken());
			JSONObject res = DataService.postData(DataService.FORGET_TRADE_PASSWORD, params);
			// A failed post is reported as error 1 here, so for a null reply onPostExecute only
			// has to hide the loading indicator.
			if (res == null)
				error(1);
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					// A reply without has_error, or an error reply without error_code, throws and
					// is only logged.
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
		toast("已发送邮件，请查收");
		// Leaving through onBackPressed returns the user to the previous screen once the server
		// reports the email as sent.
		onBackPressed();
	}
}
