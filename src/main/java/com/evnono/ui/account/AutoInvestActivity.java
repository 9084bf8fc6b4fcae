/*
 * Shows the user's automatic-bidding settings as fetched from the server. onCreate binds the views
 * and starts a fetch. onResume fetches again only when MyApplication's autoInvestActivityRefresh
 * flag is set, and it clears the flag after each start, so another screen can request a reload by
 * setting it. processData fills one AutoInvestSetting from the response's "data" object, giving
 * each field its own fallback, writes the labels, and only then shows the main view. Submit hands
 * that setting to DoAutoInvestActivity. Without a token the fetch opens login for result, and
 * onActivityResult either closes this screen or retries.
 */
package com.evnono.ui.account;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.model.AutoInvestSetting;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.MoneyUtil;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoInvestActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AutoInvestActivity";
	
	TopNavigator topNav;
	/**
	 * This stays null until the first successful processData and is reused on later reloads. A
	 * field that a later response omits, or that is skipped because its enable flag is off,
	 * therefore keeps its earlier value.
	 */
	AutoInvestSetting autoInvestSetting = null;
	
	private TextView curPersonCountTextView;
	private TextView queuingIdTextView;
	private TextView queuingAmountTextView;
	private TextView bidTypeTextView;
	private TextView bidAmountTextView;
	private TextView returnRateRangeTextView;
	private TextView loanDurationRangeTextView;
	private TextView repayMethodTextView;
	private TextView creditRangeTextView;
	private TextView overdueCountTextView;
	private TextView switchTextView;
	
	View mainView, queueInfoView;
	Drawable uncheckedImg, checkedImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_invest);
		
		mainView = findViewById(R.id.main);
		queueInfoView = findViewById(R.id.queue_info);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		
		curPersonCountTextView = (TextView) findViewById(R.id.cur_person_count);
		queuingIdTextView = (TextView) findViewById(R.id.queuing_id);
		queuingAmountTextView = (TextView) findViewById(R.id.queuing_amount);
		bidTypeTextView = (TextView) findViewById(R.id.bid_type);
		bidAmountTextView = (TextView) findViewById(R.id.bid_amount);
		returnRateRangeTextView = (TextView) findViewById(R.id.return_rate_range);
		loanDurationRangeTextView = (TextView) findViewById(R.id.loan_duration_range);
		repayMethodTextView = (TextView) findViewById(R.id.repay_method);
		creditRangeTextView = (TextView) findViewById(R.id.credit_range);
		overdueCountTextView = (TextView) findViewById(R.id.overdue_count);
		
		findViewById(R.id.submit).setOnClickListener(this);
		
		switchTextView = (TextView) findViewById(R.id.textview_switch);
		
		uncheckedImg = getResources().getDrawable(R.drawable.checkbox_2_unchecked);
		uncheckedImg.setBounds(0, 0, uncheckedImg.getMinimumWidth(), uncheckedImg.getMinimumHeight());
		checkedImg = getResources().getDrawable(R.drawable.checkbox_2_checked);
		checkedImg.setBounds(0, 0, checkedImg.getMinimumWidth(), checkedImg.getMinimumHeight());

		new DataAsyncTask().execute();
		// Clearing the flag right after this first fetch keeps onResume, which runs straight after
		// onCreate, from starting a second request.
		MyApplication.getInstance().autoInvestActivityRefresh = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyApplication.getInstance().autoInvestActivityRefresh) {
			new DataAsyncTask().execute();
			MyApplication.getInstance().autoInvestActivityRefresh = false;
		}			
	}
	
	private void processData(JSONObject res) {
		JSONObject data;

		try {
			// Without a "data" object nothing is updated. On a first load the main view then stays
			// hidden.
			data = res.getJSONObject("data");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return;
		}
		
		if (autoInvestSetting == null)
			autoInvestSetting = new AutoInvestSetting();

		// enableAutoBid
		try {
			// A missing enable_auto_bid counts as 0, which hides the queue section and skips the
			// queue fields below.
			autoInvestSetting.enableAutoBid = data.getInt("enable_auto_bid");
		} catch (JSONException e) {
			autoInvestSetting.enableAutoBid = 0;
		}
		if (autoInvestSetting.enableAutoBid == 1) {
			switchTextView.setText("已启用");
			queueInfoView.setVisibility(View.VISIBLE);
		} else {
			switchTextView.setText("未启用");
			queueInfoView.setVisibility(View.GONE);
		}
		
		// Queue fields are parsed only while auto-bid is enabled. When it is disabled they keep
		// old values, but their section is GONE.
		if (autoInvestSetting.enableAutoBid == 1) {
			// curPersonCount
			try {
				autoInvestSetting.curPersonCount = data
						.getInt("cur_person_count_in_queue");
			} catch (JSONException e) {
				autoInvestSetting.curPersonCount = 0;
			}
			curPersonCountTextView.setText(String
					.valueOf(autoInvestSetting.curPersonCount));
	
			// A missing queuing_id leaves the previous value in place, which is null on the first
			// load.
			try {
				autoInvestSetting.queuingId = data
						.getString("queuing_id");
			} catch (JSONException e) {

			}
			queuingIdTextView.setText(autoInvestSetting.queuingId);
			
			// queuingAmount
			try {
				autoInvestSetting.queuingAmount = data
						.getDouble("queuing_amount");
			} catch (JSONException e) {
				autoInvestSetting.queuingAmount = 0;
			}
			queuingAmountTextView.setText("￥" + MoneyUtil.formatWithTwoDecimalOrEmpty(autoInvestSetting.queuingAmount));
		}
		
		// bidInfo
		try {
			// A missing bid_type falls back to 2, which shows the account-balance text instead of
			// a fixed amount. A bid type other than 1 or 2 leaves bidAmountTextView unchanged.
			autoInvestSetting.bidType = data.getInt("bid_type");
		} catch (JSONException e) {
			autoInvestSetting.bidType = 2;
		}
		bidTypeTextView.setText(autoInvestSetting.getBidTypeLabel());
		
		if (autoInvestSetting.bidType == 1) {
			try {
				autoInvestSetting.bidAmount = data.getDouble("bid_amount");
			} catch (JSONException e) {
				autoInvestSetting.bidAmount = 0;
			}
			bidAmountTextView.setText(autoInvestSetting.getBidAmountLabel());
		} else if (autoInvestSetting.bidType == 2) {
			bidAmountTextView.setText("帐户可用余额");
		}
		
		// return rate
		try {
			// The enable flag is read first, and the range only when the flag is 1. Any missing
			// key zeroes the range but keeps whatever flag was read. Example: enable_return_rate=1
			// with max_return_rate missing sets enableReturnRate=1, and minReturnRate, though
			// read, is reset to 0 along with maxReturnRate.
			autoInvestSetting.enableReturnRate = data.getInt("enable_return_rate");
			if (autoInvestSetting.enableReturnRate == 1) {
				autoInvestSetting.minReturnRate = data.getInt("min_return_rate");
				autoInvestSetting.maxReturnRate = data.getInt("max_return_rate");
			}
		} catch (JSONException e) {
			autoInvestSetting.minReturnRate = 0;
			autoInvestSetting.maxReturnRate = 0;
		}
		returnRateRangeTextView.setText(autoInvestSetting.getReturnRateRangeLabel());
		
		// loan term
		try {
			// Same pattern as the return rate, except that the fallback range is 1 to 1 rather
			// than 0 to 0.
			autoInvestSetting.loanTermType = data.getInt("enable_term");
			if (autoInvestSetting.loanTermType == 1) {
				autoInvestSetting.minLoanTerm = data.getInt("min_loan_term");
				autoInvestSetting.maxLoanTerm = data.getInt("max_loan_term");
			}
		} catch (JSONException e) {
			autoInvestSetting.minLoanTerm = 1;
			autoInvestSetting.maxLoanTerm = 1;
		}
		loanDurationRangeTextView.setText(autoInvestSetting.getLoanTermRangeLabel());
		
		// repay method
		try {
			autoInvestSetting.enableRepayMethod = data.getInt("enable_repay_method");
			if (autoInvestSetting.enableRepayMethod == 1) {
				autoInvestSetting.repayMethod = data.getInt("repay_method");
			}
		} catch (JSONException e) {
			// Same pattern with a fallback repay method of 1. A missing enable_repay_method keeps
			// the earlier flag value.
			autoInvestSetting.repayMethod = 1;
		}
		repayMethodTextView.setText(autoInvestSetting.getRepayMethodLabel());
		
		// credit
		try {
			autoInvestSetting.enableCreditScore = data.getInt("enable_credit_score");
			if (autoInvestSetting.enableCreditScore == 1) {
				autoInvestSetting.minCreditScore = data.getInt("min_credit_score");
				autoInvestSetting.maxCreditScore = data.getInt("max_credit_score");
			}
		} catch (JSONException e) {
			autoInvestSetting.minCreditScore = 0;
			autoInvestSetting.maxCreditScore = 0;
		}
		creditRangeTextView.setText(autoInvestSetting.getCreditScoreLabel());
		
		// overdue
		try {
			autoInvestSetting.enableOverdueCount = data.getInt("enable_overdue_count");
			if (autoInvestSetting.enableOverdueCount == 1) {
				autoInvestSetting.maxOverdueCount = data.getInt("max_overdue_count");
			}
		} catch (JSONException e) {
			autoInvestSetting.maxOverdueCount = 0;
		}
		// Every label is written before the main view becomes visible, so the user never sees an
		// unfilled screen after a successful parse.
		overdueCountTextView.setText(autoInvestSetting.getOverdueCountLabel());
				
		mainView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		// Only the submit button is handled here.
		switch (view.getId()) {

		case R.id.submit:
			Intent intent = new Intent(this, DoAutoInvestActivity.class);
			Bundle bundle = new Bundle();
			// putSerializable needs AutoInvestSetting to be Serializable, and DoAutoInvestActivity
			// reads it back under this same key string.
			bundle.putSerializable("extra_key_auto_invest_setting",
					autoInvestSetting);
			intent.putExtras(bundle);
			transfer(DoAutoInvestActivity.class, intent);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 matches the transferForResult call in onPreExecute. A cancelled login
		// closes this screen, and any other result retries the fetch.
		case 1: // login request
			if (resultCode == LoginActivity.RESULT_CODE_CANCEL)
				finish();
			else 
				new DataAsyncTask().execute();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());

			return DataService.postData(DataService.AUTO_INVEST, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {

			try {
				// A null response is reported as code 1, and a JSON error is only printed. Either
				// way the loading indicator is hidden afterwards.
				if (res != null) {
					if (res.getBoolean("has_error")) {
						error(res.getInt("error_code"));
					} else {
						processData(res);
					}
				} else {
					error(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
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
			// Without a token this shows a login prompt, opens LoginActivity with request code 1
			// and cancels the task. onActivityResult then decides whether to retry.
			if (AccountInfo.getInstance().token == null) {
				toast("请您先登录");
				transferForResult(LoginActivity.class,
						1);
				cancel(true);
			}
			super.onPreExecute();
		}
	}

}
