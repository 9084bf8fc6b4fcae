/*
 * Shows the logged-in user's name and balances, first from the cached AccountInfo singleton and
 * then from a server response. DataAsyncTask posts the session token to DataService.ACCOUNT, and
 * on success processData copies the fields into AccountInfo, saves it and calls refresh to redraw
 * the views. The task runs from onCreate, from onResume when MyApplication.accountActivityRefresh
 * is set, from pull-to-refresh and after a successful login result. Row and button clicks open
 * other account screens through transfer, and logout switches MainActivity to the home tab before
 * clearing the account.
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

import com.evnono.model.AccountInfo;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.MoneyUtil;
import com.evnono.widget.TopNavigator;
import com.zs.pulltorefreshtest.PullToRefreshView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshView.OnRefreshListener {

	private static final String TAG = "AccountActivity";
	private PullToRefreshView mPullToRefreshView;

	TopNavigator topNav;
	TextView usernameTextView;
	TextView allMoneyTextView;
	TextView availableMoneyTextView;
	TextView frozenMoneyTextView;
	TextView unreceivedMoneyTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		topNav = (TopNavigator) findViewById(R.id.top_nav);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main);
		mPullToRefreshView.setOnRefreshListener(this);
		mPullToRefreshView.onRefreshComplete();

		usernameTextView = (TextView) findViewById(R.id.username);
		allMoneyTextView = (TextView) findViewById(R.id.all_money);
		availableMoneyTextView = (TextView) findViewById(R.id.available_money);
		frozenMoneyTextView = (TextView) findViewById(R.id.frozen_money);
		unreceivedMoneyTextView = (TextView) findViewById(R.id.unreceived_money);

		findViewById(R.id.profile_row).setOnClickListener(this);
		findViewById(R.id.charge_btn).setOnClickListener(this);
		findViewById(R.id.charge_list).setOnClickListener(this);
		findViewById(R.id.withdraw_list).setOnClickListener(this);
		findViewById(R.id.withdraw_btn).setOnClickListener(this);
		findViewById(R.id.zjmx).setOnClickListener(this);
		findViewById(R.id.zdtb).setOnClickListener(this);
		findViewById(R.id.wskxm).setOnClickListener(this);
		findViewById(R.id.tbzdxm).setOnClickListener(this);
		findViewById(R.id.yhkxm).setOnClickListener(this);
		findViewById(R.id.logout_btn).setOnClickListener(this);
		findViewById(R.id.zqzr).setOnClickListener(this);
		findViewById(R.id.zqgm).setOnClickListener(this);


		// A cached nickname means earlier account data exists, so it is drawn at once instead of
		// waiting for the request.
		if (AccountInfo.getInstance().nickname != null) {
			refresh();
			getMainView().setVisibility(View.VISIBLE);
		}

		new DataAsyncTask().execute();
		// Clearing the flag here keeps the onResume that follows onCreate from starting a second
		// request.
		MyApplication.getInstance().accountActivityRefresh = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another screen sets this flag to ask for a redraw. Cached data is shown at once when
		// present, a new request is always started and the flag is cleared.
		if (MyApplication.getInstance().accountActivityRefresh) {
			getMainView().setVisibility(View.GONE);
			if (AccountInfo.getInstance().nickname != null) {
				refresh();
				getMainView().setVisibility(View.VISIBLE);
			}
			new DataAsyncTask().execute();
			MyApplication.getInstance().accountActivityRefresh = false;
		}
	}

	/**
	 * Fetches account data in the background. The loading indicator is shown in onPreExecute and
	 * hidden again on both finish paths, including cancellation, along with the pull-to-refresh
	 * state.
	 */
	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			return DataService.postData(DataService.ACCOUNT, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			// A null response is reported as error 1. A response with has_error true passes its
			// error_code to error. One lacking has_error or error_code throws JSONException, which
			// is only logged, so the views keep their current values.
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						error(res.getInt("error_code"));
					} else {
						processData(res);
					}
				} catch (JSONException e) {
					Log.e("JsonError", e.getMessage());
				}
			} else {
				error(1); // 网络错误
			}
			topNav.hideLoading();
			mPullToRefreshView.onRefreshComplete();
			super.onPostExecute(res);
		}

		@Override
		protected void onCancelled() {
			topNav.hideLoading();
			mPullToRefreshView.onRefreshComplete();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			topNav.showLoading();
			super.onPreExecute();
		}
	};

	/**
	 * Copies the AccountInfo singleton into the views. A null nickname shows as empty text, and
	 * each amount goes through MoneyUtil.formatWithTwoDecimal.
	 */
	private void refresh() {

		AccountInfo account = AccountInfo.getInstance();

		usernameTextView.setText(account.nickname == null ? "" : account.nickname);
		allMoneyTextView.setText(MoneyUtil.formatWithTwoDecimal(account.totalAmount));
		availableMoneyTextView.setText(MoneyUtil.formatWithTwoDecimal(account.availableAmount));
		frozenMoneyTextView.setText(MoneyUtil.formatWithTwoDecimal(account.frozenAmount));
		unreceivedMoneyTextView.setText(MoneyUtil.formatWithTwoDecimal(account.unreceivedAmount));

		mPullToRefreshView.setVisibility(View.VISIBLE);
	}

	/**
	 * Each field is read in its own try block, so a missing or malformed key skips only that field
	 * and leaves its previous value. For example, a response without email still updates all four
	 * amounts. The singleton is saved before the views are redrawn.
	 */
	public void processData(JSONObject res) {
		AccountInfo account = AccountInfo.getInstance();
		try {
			account.nickname = res.getString("nickname");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			account.totalAmount = res.getDouble("total_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			account.availableAmount = res.getDouble("available_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			account.frozenAmount = res.getDouble("frozen_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			account.unreceivedAmount = res.getDouble("unreceived_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		try {
			AccountInfo.getInstance().email = res.getString("email");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		account.save();
		refresh();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logout_btn:
			new AlertDialog.Builder(AccountActivity.this)
					.setMessage("确定退出账户")
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									logout();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

			break;
		case R.id.charge_btn:
			toCharge();
			break;
		case R.id.withdraw_btn:
			transfer(WithdrawActivity.class);
			break;
		case R.id.zdtb:
			transfer(AutoInvestActivity.class);
			break;
		case R.id.profile_row:
			transfer(SafeActivity.class);
			break;
		case R.id.zjmx:
			transfer(FundListActivity.class);
			break;
		case R.id.charge_list:
			transfer(ChargeListActivity.class);
			break;
		case R.id.withdraw_list:
			transfer(WithdrawListActivity.class);
			break;
		case R.id.tbzdxm:
			transfer(MyInvestingActivity.class);
			break;
		case R.id.wskxm:
			transfer(MyInvestActivity.class);
			break;
		case R.id.yhkxm:
			transfer(MyBackInvestActivity.class);
			break;
		case R.id.zqzr:
			transfer(ClaimsAssignmentActivity.class);
			break;
		case R.id.zqgm:
			transfer(ClaimsBuyActivity.class);
			break;
		default:
			break;
		}
	}

	private void toCharge() {
		// The dialog is built on the parent activity, the TabActivity hosting this tab content,
		// rather than on this activity. The empty OK handler relies on the dialog's default button
		// behaviour to close it.
		new AlertDialog.Builder(this.getParent())
				.setMessage("移动端暂不支持，请您用电脑登录示例官网进行充值")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}

	/**
	 * The tab switch to home happens first, moving the user off this screen; the stored account is
	 * cleared afterwards.
	 */
	private void logout() {
		MyApplication.getInstance().mainActivity.check(R.id.btn_home);
		AccountInfo.getInstance().logout();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh starts a new request; onPostExecute or onCancelled ends the refresh
		// state.
		new DataAsyncTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// RESULT_CODE_OK from login refetches the data. Any other result falls back to the home
			// tab.
			if (resultCode == LoginActivity.RESULT_CODE_OK) {
				new DataAsyncTask().execute();
			} else {
				MyApplication.getInstance().mainActivity.check(R.id.btn_home);
			}
			break;
		}

	}

	@Override
	public void onBackPressed() {
		onExitApplication();
	}
}
