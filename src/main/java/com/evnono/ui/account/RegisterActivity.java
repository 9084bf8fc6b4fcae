/*
 * Registration form. register checks the fields locally and then posts them to the REGISTER
 * service through DataAsyncTask. On success the user gets a toast and the screen finishes. On
 * failure, error maps server codes 1 to 9 to messages and onPostExecute moves focus to the field
 * at fault. A verification image loads at start and reloads on tap, and the contract text opens
 * PolicyActivity.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evnono.asynctask.VerifyAsyncTask;
import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements
		View.OnClickListener {
	EditText emailEditText;
	EditText usernameEditText;
	EditText passwordEditText;
	EditText confirmEditText;
	EditText recommenderEditText;
	EditText verifyEditText;
	CheckBox contractCheckBox;

	ImageView verifyCodeImage;
	TopNavigator topNav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		topNav = (TopNavigator) this.findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);

		emailEditText = (EditText) this.findViewById(R.id.email);
		usernameEditText = (EditText) this.findViewById(R.id.username);
		passwordEditText = (EditText) this.findViewById(R.id.password);
		confirmEditText = (EditText) this.findViewById(R.id.confirm);
		recommenderEditText = (EditText) this.findViewById(R.id.recommender);
		verifyEditText = (EditText) this.findViewById(R.id.verify);
		contractCheckBox = (CheckBox) this.findViewById(R.id.contract);

		verifyCodeImage = (ImageView) this.findViewById(R.id.verify_image);
		verifyCodeImage.setOnClickListener(this);
		this.findViewById(R.id.textview_contract).setOnClickListener(this);

		loadVerifyImage();

		this.findViewById(R.id.submit).setOnClickListener(this);
	}

	private void loadVerifyImage() {
		new VerifyAsyncTask(verifyCodeImage).execute();
	}

	private void register() {
		// Checks stop at the first failure, in this order: email, username, password (non-empty
		// and at least 6 characters), confirmation, verification code, contract box, then equality
		// of the two passwords. A null from editTextNotEmpty ends the check. For example, a
		// 5-character password stops at the length toast before confirmation is read.
		String email = CustomUtils.editTextNotEmpty(emailEditText, "邮箱不能为空");
		if (email != null) {
			String username = CustomUtils.editTextNotEmpty(usernameEditText,
					"用户名不能为空");
			if (username != null) {
				String password = CustomUtils.editTextNotEmpty(passwordEditText,
						"密码不可为空");
				if (password != null) {
					if (password.length() < 6) {
						this.toast("密码长度不少于6个字符");
					} else {
						String confirm = CustomUtils.editTextNotEmpty(
								confirmEditText, "密码确认不可为空");
						if (confirm != null) {
							// The recommender is optional, so it is read as is, even when empty.
							String recommender = recommenderEditText.getText()
									.toString();
							String verify = CustomUtils.editTextNotEmpty(
									verifyEditText, "验证码不可为空");
							if (verify != null) {
								if (!this.contractCheckBox.isChecked()){
									Toast.makeText(this, "请阅读法律政策和隐私规则", Toast.LENGTH_SHORT).show();
								}else if (!password.equals(confirm)) {
									Toast.makeText(this, "两次输入密码不一致",
											Toast.LENGTH_SHORT).show();
								} else {
									// Argument order must match the indices read in
									// doInBackground: 0 email, 1 username, 2 password, 3 confirm,
									// 4 recommender, 5 verification code.
									new DataAsyncTask().execute(email,
											username, password, confirm,
											recommender, verify);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.submit:
			this.register();
			break;

		case R.id.verify_image:
			this.loadVerifyImage();
			break;
		
		case R.id.textview_contract:
			this.transfer(PolicyActivity.class);
			break;
		}
	}

	private void processData(JSONObject res) {
		this.toast("注册已成功，现在去登录");
		// The response body is not read; finishing returns the user to the previous screen so they
		// can log in.
		this.finish();
	}

	private class DataAsyncTask extends
			AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			RegisterActivity.this.topNav.showLoading();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... input) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", input[0]);
			params.put("username", input[1]);
			params.put("password", input[2]);
			params.put("confirm_password", input[3]);
			params.put("recommendation_user", input[4]);
			params.put("verification_code", input[5]);
			
			JSONObject res = DataService.postData(DataService.REGISTER, params);
			if (res == null) {
				// A null response is reported as code 1 from the background method; onPostExecute
				// then only hides loading.
				error(1);
			}
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						// The code is first passed to error for its message, then used again to
						// focus the field it concerns. Codes without a case, such as 1, move no
						// focus.
						int code = res.getInt("error_code");
						error(code);

						switch (code) {
						case 2: // verify code
							RegisterActivity.this.verifyEditText.requestFocus();
							break;

						case 3: // invalid email
						case 8: // email already registered
							RegisterActivity.this.emailEditText.requestFocus();
							break;

						case 4: // invalid username
							RegisterActivity.this.usernameEditText
									.requestFocus();
							break;

						case 5: // invalid password
						case 6: // passwords differ
							RegisterActivity.this.passwordEditText
									.requestFocus();
							break;

						case 7: // recommender does not exist
							RegisterActivity.this.recommenderEditText
									.requestFocus();
							break;

						case 9: // username already registered
							RegisterActivity.this.usernameEditText
									.requestFocus();
							break;

						}

					} else {
						RegisterActivity.this.processData(res);
					}
				} catch (JSONException e) {
					Log.e("RegisterActivity", e.getMessage());
				}
			}
			RegisterActivity.this.topNav.hideLoading();
			super.onPostExecute(res);
		}

		@Override
		protected void onCancelled() {
			RegisterActivity.this.topNav.hideLoading();
			super.onCancelled();
		}

	}

	@Override
	public void error(int code) {
		switch (code) {
		case 1: // others
			toast("服务器内部错误");
			break;

		case 2: // verify code
			toast("验证码不正确");
			break;

		case 3: // invalid email
			toast("邮箱不合法");
			break;

		case 4: // invalid username
			toast("用户名不合法");
			break;

		case 5: // invalid password
			toast("密码不合法");
			break;

		case 6: // passwords differ
			toast("两次输入密码不一致");
			break;

		case 7: // recommender does not exist
			toast("推荐人不存在");
			break;

		case 8: // email already registered
			toast("邮箱已经被注册");
			break;

		case 9: // username already registered
			toast("用户名已经被注册");
			break;

		default:
			super.error(code);
			break;
		}
	}
}
