/*
 * Popup that estimates what an amount invested in one project returns, showing the project's rate,
 * duration and repayment method beside an amount field. The calculate button multiplies the amount
 * by one plus the project's incomeRate, and tapping the background dismisses the popup.
 */
package com.evnono.ui.invest;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evnono.model.Invest;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;

public class InterestCalculatorPopup extends PopupWindow implements View.OnClickListener {
	Context context;
	Invest invest;

	private View view;

	TextView rateTextView;
	TextView durationTextView;
	TextView sumTextView;
	TextView repayMethodTextView;

	EditText amountEditText;

	public InterestCalculatorPopup(Context context, Invest invest) {
		super(context);

		this.context = context;
		this.invest = invest;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.popup_interest_calculator, null);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the amount field take keyboard input; together with the background
		// drawable set below, touches outside the popup also dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
		// Semi-transparent black fills the popup's area behind the content.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		setBackgroundDrawable(dw);

		// The layout's background view is clickable, so a tap on the dimmed area closes the popup
		// through onClick.
		view.findViewById(R.id.background).setOnClickListener(this);

		rateTextView = (TextView)view.findViewById(R.id.rate);
		durationTextView = (TextView)view.findViewById(R.id.duration);
		sumTextView = (TextView)view.findViewById(R.id.sum);
		repayMethodTextView = (TextView)view.findViewById(R.id.repay_method);
		rateTextView.setText(invest.getReturnRateLabel());
		durationTextView.setText(CustomUtils.parseMonth(invest.loanDuration));
		repayMethodTextView.setText(invest.repaymentMethod);
		view.findViewById(R.id.calculate).setOnClickListener(this);

		amountEditText = (EditText)view.findViewById(R.id.amount);
	}

	private void calculate() {
		String num = amountEditText.getText().toString();
		try {
			double money = Double.valueOf(num);
			// Principal plus income, e.g. an incomeRate of 0.12 and an amount of 1000 give
			// 1120.00.
			double result = (1 + invest.incomeRate) * money;
			sumTextView.setText("\uFFE5" + MoneyUtil.formatWithTwoDecimal(result));
		} catch (Exception e) {
			Toast.makeText(MyApplication.getInstance(), "数字不合法", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 等额本息还款总额
	 * @param principle 本金
	 * @param yearRate 年利率
	 * @param months 期数
	 * @return 本息合计
	 */
	private double byMonth(double principle, double yearRate, int months) {
		double monthRate = yearRate / 12;
		double monthRateA1 = 1 + monthRate;
		return Math.pow(monthRateA1, months) * principle * monthRate / (Math.pow(monthRateA1, months) - 1) * months;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.background:
				dismiss();
				break;
			case R.id.calculate:
				calculate();
				break;
		}
	}
}
