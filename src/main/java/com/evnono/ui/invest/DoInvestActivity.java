/*
 * Shows one investment project passed in the Intent as a serialized Invest under EXTRA_KEY_INVEST
 * and lets the user bid on it with an amount and a trade password. submit checks both fields, then
 * DataAsyncTask posts project id, amount, password and token to DO_INVEST. A success updates the
 * shared AccountInfo balances and the available-amount label. A server error goes through
 * error(int, JSONObject), which handles the amount limits itself and passes every other code to
 * error(int). The interest calculator popup is built on first use and reused.
 */
package com.evnono.ui.invest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.model.Invest;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.account.TradePasswordActivity;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.util.ImageViewUtil;
import com.evnono.util.MoneyUtil;
import com.evnono.widget.RoundProgressBar;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoInvestActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "DoInvestActivity";
	public static final String EXTRA_KEY_INVEST = "invest";

	Invest invest;

	TopNavigator topNav;

	EditText investAmountEditText;
	EditText passwordEditText;
	TextView availableAmountTextView;

	ImageView photoImageView;

	PopupWindow pop;

	InterestCalculatorPopup calculatorPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_do_invest);

		// Every line below dereferences invest, so the launching Intent must carry this extra.
		invest = (Invest)getIntent().getSerializableExtra(EXTRA_KEY_INVEST);

		topNav = (TopNavigator)findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);

		investAmountEditText = (EditText)findViewById(R.id.invest_amount);
		passwordEditText = (EditText)findViewById(R.id.password);
		availableAmountTextView = (TextView)findViewById(R.id.available_amount);
		availableAmountTextView.setText(MoneyUtil.formatWithTwoDecimal(AccountInfo.getInstance().availableAmount));
		((TextView)findViewById(R.id.purpose)).setText(invest.loanPurpose);
		((TextView)findViewById(R.id.amount)).setText("\uFFE5" + MoneyUtil.formatWithTwoDecimalOrEmpty(invest.loanAmount));
		((TextView)findViewById(R.id.left_amount)).setText("\uFFE5" + MoneyUtil.formatWithTwoDecimalOrEmpty(invest.loanLeftAmount));
		((TextView)findViewById(R.id.return_rate)).setText(CustomUtils.decimal2Percent(invest.returnRate));
		((TextView)findViewById(R.id.duration)).setText(CustomUtils.parseMonth(invest.loanDuration));
		((TextView)findViewById(R.id.repayment_method)).setText(invest.repaymentMethod);
		((TextView)findViewById(R.id.income_rate)).setText(CustomUtils.decimal2Percent(invest.incomeRate));
		((TextView)findViewById(R.id.investor_income)).setText("\uFFE5" + MoneyUtil.formatWithTwoDecimalOrEmpty(invest.investorIncome));
		((TextView)findViewById(R.id.repayment_amount)).setText("\uFFE5" + MoneyUtil.formatWithTwoDecimalOrEmpty(invest.repaymentAmount));
		RoundProgressBar progressBar = (RoundProgressBar)findViewById(R.id.roundProgressBar);
		progressBar.setMax(100);
		// The bar's maximum is 100, so progressRate is read on a 0 to 100 scale; the cast
		// truncates, e.g. 45.8 shows as 45.
		progressBar.setProgress((int) invest.progressRate);
		photoImageView = (ImageView)findViewById(R.id.photo);
		ImageViewUtil.setImageFromUrl(photoImageView, invest.imageUrl);

		findViewById(R.id.btn_calculator).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	private void popupCalculator() {
		// Created once with this invest and reused, so text typed into its amount field stays
		// between openings.
		if (calculatorPopup == null) {
			calculatorPopup = new InterestCalculatorPopup(DoInvestActivity.this, invest);
		}
		calculatorPopup.showAtLocation((View)findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void submit() {
		// A null return means the field was empty, and submit stops without sending anything.
		String investAmountStr = CustomUtils.editTextNotEmpty(investAmountEditText, "未填写填资金额");
		if (investAmountStr == null) {
			return;
		}

		try {
			// Parsing only validates the amount; the text as typed, not the parsed number, is what
			// gets sent.
			Double.valueOf(investAmountStr);
		} catch (Exception e) {
			toast("投资金额数值不合法");
			return;
		}

		String password = CustomUtils.editTextNotEmpty(passwordEditText, "未填写交易密码");
		if (password == null) {
			return;
		}

		// doInBackground reads these by position: project id, amount, password.
		new DataAsyncTask().execute(invest.id, investAmountStr, password);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.submit:
				submit();
				break;
			case R.id.btn_calculator:
				popupCalculator();
				break;
		}
	}

	private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... input) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("project_id", input[0]);
			params.put("amount", input[1]);
			params.put("password", input[2]);
			params.put("token", MyApplication.getInstance().getToken());
			JSONObject res = DataService.postData(DataService.DO_INVEST, params);
			if (res == null) {
				// internal error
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
						// The toast comes first, then codes 4 and 5 move focus to the field the
						// user must correct.
						error(code, res);

						switch (code) {
							case 4: // amount too small
								investAmountEditText.requestFocus();
								break;
							case 5: // wrong trade password
								passwordEditText.requestFocus();
								break;
						}

					} else {
						processData(res);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			// Re-enabled on every outcome, including a null response or a parse failure, so the
			// user can try again.
			findViewById(R.id.submit).setEnabled(true);
			topNav.hideLoading();
			super.onPostExecute(res);
		}

		@Override
		protected void onCancelled() {
			findViewById(R.id.submit).setEnabled(true);
			topNav.hideLoading();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			// No second bid can be sent while this one runs.
			findViewById(R.id.submit).setEnabled(false);
			topNav.showLoading();
			super.onPreExecute();
		}
	}

	private void processData(JSONObject res) {
		toast("投标成功");

		AccountInfo info = AccountInfo.getInstance();
		try {
			// Each balance is read in its own try, so a missing field keeps its old value and the
			// other balances still update.
			info.totalAmount = res.getDouble("total_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		try {
			info.availableAmount = res.getDouble("available_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		try {
			info.frozenAmount = res.getDouble("frozen_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		try {
			info.unreceivedAmount = res.getDouble("unreceived_amount");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		availableAmountTextView.setText(MoneyUtil.formatWithTwoDecimal(AccountInfo.getInstance().availableAmount));

		MyApplication.getInstance().accountActivityRefresh = true;
	}

	/**
	 * Handles the two limit errors with the bound the server sends, falling back to 50 and 10000
	 * when it is missing. The double is printed as it is, so a missing minimum reads 50.0. Any
	 * other code goes to error(int).
	 */
	private void error(int errCode, JSONObject res){
		double limit;
		switch (errCode){
			case 4: // amount too small
				limit = 50;
				try {
					limit = res.getDouble("min_invest_amount");
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				toast("投资金额不能少于" + limit + "元");
				break;
			case 10: // amount too big
				limit = 10000;
				try {
					limit = res.getDouble("max_invest_amount");
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				toast("投资金额不能多于" + limit + "元");
				break;
			default:
				error(errCode);
		}
	}

	@Override
	public void error(int errCode) {
		switch (errCode){
			case 1:
				toast(getResources().getString(R.string.err_internal_error));
				break;
			case 2:
				toast("投资项目不存在");
				break;
			case 3:
				toast("投资项目已结束");
				break;
			case 5:
				toast("交易密码不正确");
				break;
			case 12:
				toast("自动标无法手动投标");
				break;
			case 6:
				toast("用户可用余额不足");
				break;
			case 9:
				toast("邮箱未激活");
				break;
			case 8:
				toast("请先设置交易密码");
				// Code 8 opens a dialog beside the toast: confirming goes to
				// TradePasswordActivity, and cancelling runs onBackPressed, which leaves this
				// screen.
				new AlertDialog.Builder(this).setTitle("未设置交易密码").setMessage("您未设置交易密码")
						.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								transfer(TradePasswordActivity.class, true);
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onBackPressed();
							}
						})
						.show();
				break;
			case 11:
				toast("体验用户无法投资此标");
				break;
			case 7:
				toast("登录过期，需重新登录");
				break;
			default:
				// Codes not listed here fall through to BaseActivity's handling.
				super.error(errCode);
		}
	}
}
