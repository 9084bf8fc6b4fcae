/*
 * Reads a charge amount and a charge type from the form, then opens the next screen for the chosen
 * type with the amount as an Integer extra. It only continues if the amount text parses as an
 * integer.
 */
package com.evnono.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.TopNavigator;

/*
 * 充值界面
 */
public class ChargeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Extra key for the amount, passed as an Integer.
	 */
	public static String EXTRA_CHARGE_NUM = "extra_charge_num";

	TopNavigator topNav;

	TextView chargeNumTextView;

	RadioGroup chargeTypeRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge);
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);

		chargeNumTextView = (TextView) findViewById(R.id.charge_num);
		chargeTypeRadioGroup = (RadioGroup) findViewById(R.id.charge_type);
		findViewById(R.id.next_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_btn:
			mobileCharge();
			break;
		}
	}

	private void mobileCharge() {
		Intent intent = null;
		Class<? extends BaseActivity> clazz = null;
		// The target screen depends on which radio button is checked.
		if (chargeTypeRadioGroup.getCheckedRadioButtonId() == R.id.mobile_charge) {
			// 手机充值
			intent = new Intent(this, MobileChargeActivity.class);
			clazz = MobileChargeActivity.class;
		} else {
			// 银行充值
			intent = new Intent(this, MobileChargeActivity.class);
			clazz = MobileChargeActivity.class;
		}

		String chargeNum = chargeNumTextView.getText().toString();
		// Integer.valueOf throws for empty or non-integer text such as "" or "12.5", which shows
		// the toast and stops; "100" passes.
		try {
			Integer.valueOf(chargeNum);
		} catch (Exception e) {
			Toast.makeText(this, "充值金额未填", Toast.LENGTH_LONG).show();
			return;
		}
		intent.putExtra(EXTRA_CHARGE_NUM, Integer.valueOf(chargeNum));
		transfer(clazz, intent);
	}

}
