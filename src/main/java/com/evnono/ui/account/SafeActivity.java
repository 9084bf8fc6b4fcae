/*
 * Shows the account's security status as icons and labels for the identity, mobile, bank card,
 * trade password and pattern rows, plus the last login time, all read from the AccountInfo
 * singleton. onCreate binds the views, routes six rows to onClick and starts DataAsyncTask, which
 * posts the session token to DataService.SAFE. On success, processData copies the response fields
 * into AccountInfo, saves it and redraws through refresh. onResume also calls refresh, so coming
 * back from a settings screen such as TradePasswordActivity shows whatever AccountInfo holds at
 * that moment.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.TopNavigator;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "SafeActivity";
	TopNavigator topNav;
	Button logoutBtn;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private ImageView identityAuthIconImageView;
	private ImageView mobileAuthIconImageView;
	private ImageView bankCardBindingImageView;
	private ImageView tradePasswordImageView;
	private ImageView patternImageView;
	private TextView identityAuthStatusTextView;
	private TextView mobileAuthStatusTextView;
	private TextView bankCardBindingStatusTextView;
	private TextView lastLoginTimeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_safe);

		// topNav must be assigned before the task starts at the end of onCreate, because
		// onPreExecute calls showLoading on it.
		topNav = (TopNavigator) this.findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);

		identityAuthIconImageView = (ImageView) this.findViewById(R.id.smrz_icon);
		mobileAuthIconImageView = (ImageView) this.findViewById(R.id.sjyz_icon);
		bankCardBindingImageView = (ImageView) this.findViewById(R.id.yhkbd_icon);
		tradePasswordImageView = (ImageView) this.findViewById(R.id.jymm_icon);
		patternImageView = (ImageView) this.findViewById(R.id.pattern_icon);

		identityAuthStatusTextView = (TextView) this.findViewById(R.id.status_smrz);
		mobileAuthStatusTextView = (TextView) this.findViewById(R.id.status_sjyz);
		bankCardBindingStatusTextView = (TextView) this.findViewById(R.id.status_bdyhk);
		lastLoginTimeTextView = (TextView) this.findViewById(R.id.last_login_time);

		this.findViewById(R.id.dlmm).setOnClickListener(this);
		this.findViewById(R.id.smrz).setOnClickListener(this);
		this.findViewById(R.id.sjyz).setOnClickListener(this);
		this.findViewById(R.id.yhkbd).setOnClickListener(this);
		this.findViewById(R.id.jymm).setOnClickListener(this);
		this.findViewById(R.id.pattern).setOnClickListener(this);

		// The fetch starts only in onCreate, so it runs once per activity instance; onResume only
		// redraws the cached state.
		new DataAsyncTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refresh runs before the fetch returns, so the first draw uses the values AccountInfo
		// already holds, and processData redraws once the server answers.
		refresh();
	}

	/**
	 * Each flag picks safe_ok or safe_warn for its icon. The identity, mobile and bank card rows
	 * also get a status label, while the trade password row gets only an icon. The pattern row
	 * depends only on whether gesture is null.
	 */
	private void refresh() {
		AccountInfo account = AccountInfo.getInstance();
		if (account.hasRealNameVerification) {
			identityAuthIconImageView.setImageResource(R.drawable.safe_ok);
			identityAuthStatusTextView.setText("已验证");
		} else {
			identityAuthIconImageView.setImageResource(R.drawable.safe_warn);
			identityAuthStatusTextView.setText("未验证");
		}
		if (account.hasMobileVerification) {
			mobileAuthIconImageView.setImageResource(R.drawable.safe_ok);
			mobileAuthStatusTextView.setText("已验证");
		} else {
			mobileAuthIconImageView.setImageResource(R.drawable.safe_warn);
			mobileAuthStatusTextView.setText("未验证");
		}
		if (account.hasBindBankCard) {
			bankCardBindingImageView.setImageResource(R.drawable.safe_ok);
			bankCardBindingStatusTextView.setText("已绑定");
		} else {
			bankCardBindingImageView.setImageResource(R.drawable.safe_warn);
			bankCardBindingStatusTextView.setText("未绑定");
		}
		if (account.hasSetTradePassword) {
			tradePasswordImageView.setImageResource(R.drawable.safe_ok);
		} else {
			tradePasswordImageView.setImageResource(R.drawable.safe_warn);
		}
		// When lastLoginTime is null the label is left as it is, so it keeps the layout text or an
		// earlier value.
		if (account.lastLoginTime != null) {
			lastLoginTimeTextView.setText("上次登录时间："+account.lastLoginTime);
		}
		if (account.gesture == null) {
			patternImageView.setImageResource(R.drawable.safe_warn);
		} else {
			patternImageView.setImageResource(R.drawable.safe_ok);
		}
	}

	/**
	 * Each field is read in its own try, so a missing or mistyped key skips only that field and
	 * leaves its previous AccountInfo value. For example, a response without "mobile" still
	 * updates all five booleans. hasSetPasswordProtectionQuestion is stored but not shown on this
	 * screen.
	 */
	public void processData(JSONObject res) {
		AccountInfo accountInfo = AccountInfo.getInstance();
		try {
			accountInfo.hasRealNameVerification = res.getBoolean("has_pass_real_name_verification");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			accountInfo.hasMobileVerification = res.getBoolean("has_pass_mobile_verification");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			accountInfo.hasSetTradePassword = res.getBoolean("has_set_trade_password");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			accountInfo.hasSetPasswordProtectionQuestion = res.getBoolean("has_set_password_protection_question");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			accountInfo.hasBindBankCard = res.getBoolean("has_bind_bank_card");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			accountInfo.lastLoginTime = res.getString("last_login_time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			accountInfo.phone = res.getString("mobile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The fields are saved before refresh, and showMain is called last, after the views
		// already hold the new values.
		accountInfo.save();
		refresh();
		showMain();
	}

	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... voids) {
			// Runs off the main thread and sends only the token.
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			JSONObject res = DataService.postData(DataService.SAFE, params);
			// A null response triggers error(1) and returns null, so onPostExecute skips all
			// parsing.
			if (res == null) {
				error(1);
			}
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					// If has_error is true, the server's error_code goes to error. Otherwise
					// processData runs. A JSONException is only logged.
					if (res.getBoolean("has_error")) {
						error(res.getInt("error_code"));
					} else {
						processData(res);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			// Reached whether res was null, an error, a success or a parse failure, so the loading
			// indicator is always cleared.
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
	public void onClick(View v) {
		// Each row id opens its own screen. An id outside these six does nothing.
		switch (v.getId()) {
		case R.id.smrz:
			transfer(AuthenticationActivity.class);
			break;
		case R.id.sjyz:
			transfer(MobileAuthenticationActivity.class);
			break;
		case R.id.yhkbd:
			transfer(CardActivity.class);
			break;
		case R.id.dlmm:
			transfer(LoginPasswordActivity.class);
			break;
		case R.id.jymm:
			transfer(TradePasswordActivity.class);
			break;
		case R.id.pattern:
			transfer(PatternSettingActivity.class);
			break;
		}
	}

}
