/*
 * Hosts the app's five main screens as tabs of a TabHost, each started from its own activity
 * intent, and drives them from a bottom RadioGroup instead of the tab widgets. A check change
 * reaches onCheckedChanged. For the account button with no token it opens login, and the previous
 * tab is restored if login fails; any other change goes through switch2Tab. switch2Tab records the
 * shown button and repaints each button's top icon from parallel checked and unchecked drawable
 * lists. The activity registers itself in MyApplication so tab screens can change tab by calling
 * check.
 */
package com.evnono.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.evnono.ui.account.AccountActivity;
import com.evnono.ui.account.LoginActivity;
import com.evnono.ui.appointloan.AppointLoanActivity;
import com.evnono.ui.home.HomeActivity;
import com.evnono.ui.invest.InvestClaimsListActivity;
import com.evnono.ui.more.MoreActivity;
import com.evnono.util.ActivityStack;
import com.evnono.widget.ExLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {
	private TabHost tabHost;
	private RadioGroup group;
	private RadioButton accountRadioButton;
	/**
	 * Parallel lists filled by initRadioButton: entry i of each list belongs to the same button,
	 * so the add order there must match across all three lists.
	 */
	private List<RadioButton> radionButtons;
	private List<Drawable> radioButtonCheckedDrawables;
	private List<Drawable> radioButtonUncheckedDrawables;

	private static final String HOME_TAB_TAG = "home_tab";
	private static final String INVESTMENT_TAB_TAG = "investment_tab";
	private static final String APPOINTLOAN_TAB_TAG = "appointloan_tab";
	private static final String ACCOUNT_TAB_TAG = "account_tab";
	private static final String MORE_TAB_TAG = "more_tab";

	/**
	 * Button whose tab was last shown through switch2Tab; a failed login re-checks it to return to
	 * that tab.
	 */
	private RadioButton curCheckedRadioButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		// Storing this instance in MyApplication lets tab activities such as AccountActivity
		// switch tabs by calling check.
		ActivityStack.getInstance().add(this);
		MyApplication.getInstance().mainActivity = this;

		ExLinearLayout exLayout = (ExLinearLayout) findViewById(R.id.exlayout);
		// The bottom button bar is hidden while the soft keyboard is up and shown again once it
		// goes away, so it does not sit above the keyboard.
		exLayout.setOnSoftKeyboardListener(new ExLinearLayout.OnSoftKeyboardListener() {
			@Override
			public void onShown() {
				MainActivity.this.findViewById(R.id.main_radio).setVisibility(
						View.GONE);
			}

			@Override
			public void onHidden() {
				MainActivity.this.findViewById(R.id.main_radio).setVisibility(
						View.VISIBLE);
			}
		});

		group = (RadioGroup) this.findViewById(R.id.main_radio);
		tabHost = getTabHost();

		// 主页界面
		Intent homeIntent = new Intent(this, HomeActivity.class);
		TabSpec homeSpec = tabHost.newTabSpec(HOME_TAB_TAG)
				.setIndicator(HOME_TAB_TAG).setContent(homeIntent);
		tabHost.addTab(homeSpec);

		// 投资界面
		Intent investmentIntent = new Intent(this,
				InvestClaimsListActivity.class);
		TabSpec investmentSpec = tabHost.newTabSpec(INVESTMENT_TAB_TAG)
				.setIndicator(INVESTMENT_TAB_TAG).setContent(investmentIntent);
		tabHost.addTab(investmentSpec);

		// 预约贷款界面
		Intent appointLoanIntent = new Intent(this, AppointLoanActivity.class);
		TabSpec appointLoanSpec = tabHost.newTabSpec(APPOINTLOAN_TAB_TAG)
				.setIndicator(APPOINTLOAN_TAB_TAG).setContent(appointLoanIntent);
		tabHost.addTab(appointLoanSpec);
		
		
		// 会员中心界面
		Intent accountIntent = new Intent(this, AccountActivity.class);
		TabSpec accountSpec = tabHost.newTabSpec(ACCOUNT_TAB_TAG)
				.setIndicator(ACCOUNT_TAB_TAG).setContent(accountIntent);
		tabHost.addTab(accountSpec);
		

		// 其他界面
		Intent moreIntent = new Intent(this, MoreActivity.class);
		TabSpec moreSpec = tabHost.newTabSpec(MORE_TAB_TAG)
				.setIndicator(MORE_TAB_TAG).setContent(moreIntent);
		tabHost.addTab(moreSpec);

		// The listener is attached before the home button is checked. If that check changes the
		// group's selection, switch2Tab runs while the icon lists are still null. The null test in
		// updateRadioButtonTopDrawables skips that pass, and the explicit update after
		// initRadioButton paints the icons.
		group.setOnCheckedChangeListener(this);

		((RadioButton) this.findViewById(R.id.btn_home)).setChecked(true);
		tabHost.setCurrentTabByTag(HOME_TAB_TAG);
		initRadioButton();
		// Set here as well because the initial check may not have passed through switch2Tab.
		curCheckedRadioButton = (RadioButton) findViewById(R.id.btn_home);
		accountRadioButton = (RadioButton) findViewById(R.id.btn_account);
		updateRadioButtonTopDrawables();

	}

	/**
	 * Checking through the group rather than calling switch2Tab directly runs onCheckedChanged, so
	 * the login step for the account tab still applies. The id must name a RadioButton in this
	 * layout, or findViewById returns null and setChecked throws.
	 */
	public void check(int checkedId) {
		RadioButton radioButton = (RadioButton) findViewById(checkedId);
		radioButton.setChecked(true);
	}

	/**
	 * Maps a bottom button id to its tab tag. An unknown id leaves the current tab unchanged but
	 * still becomes curCheckedRadioButton, and every icon is then repainted from its button's
	 * checked state.
	 */
	public void switch2Tab(int checkedId) {
		switch (checkedId) {
		case R.id.btn_home:
			tabHost.setCurrentTabByTag(HOME_TAB_TAG);
			break;
		case R.id.btn_investment:
			tabHost.setCurrentTabByTag(INVESTMENT_TAB_TAG);
			break;
		case R.id.btn_appointloan:
			tabHost.setCurrentTabByTag(APPOINTLOAN_TAB_TAG);
			break;
		case R.id.btn_account:
			tabHost.setCurrentTabByTag(ACCOUNT_TAB_TAG);
			break;
		case R.id.btn_more:
			tabHost.setCurrentTabByTag(MORE_TAB_TAG);
			break;
		default:
			break;
		}
		curCheckedRadioButton = (RadioButton) findViewById(checkedId);
		updateRadioButtonTopDrawables();
	}

	private void initRadioButton() {
		radionButtons = new ArrayList<RadioButton>();
		radioButtonCheckedDrawables = new ArrayList<Drawable>();
		radioButtonUncheckedDrawables = new ArrayList<Drawable>();

		radionButtons.add((RadioButton) findViewById(R.id.btn_home));
		radioButtonCheckedDrawables.add(getResources().getDrawable(
				R.drawable.home_d));
		radioButtonUncheckedDrawables.add(getResources().getDrawable(
				R.drawable.home_n));

		radionButtons.add((RadioButton) findViewById(R.id.btn_investment));
		radioButtonCheckedDrawables.add(getResources().getDrawable(
				R.drawable.investment_d));
		radioButtonUncheckedDrawables.add(getResources().getDrawable(
				R.drawable.investment_n));

		radionButtons.add((RadioButton) findViewById(R.id.btn_appointloan));
		radioButtonCheckedDrawables.add(getResources().getDrawable(
				R.drawable.appointloan_d));
		radioButtonUncheckedDrawables.add(getResources().getDrawable(
				R.drawable.appointloan_n));

		radionButtons.add((RadioButton) findViewById(R.id.btn_account));
		radioButtonCheckedDrawables.add(getResources().getDrawable(
				R.drawable.account_d));
		radioButtonUncheckedDrawables.add(getResources().getDrawable(
				R.drawable.account_n));

		radionButtons.add((RadioButton) findViewById(R.id.btn_more));
		radioButtonCheckedDrawables.add(getResources().getDrawable(
				R.drawable.more_d));
		radioButtonUncheckedDrawables.add(getResources().getDrawable(
				R.drawable.more_n));
	}

	private void updateRadioButtonTopDrawables() {
		// The lists are null until initRadioButton runs, so an early call from onCreate does
		// nothing.
		if (radionButtons != null && radionButtons.size() != 0) {
			for (int i = 0; i < radionButtons.size(); i++) {
				RadioButton radioButton = radionButtons.get(i);
				Drawable topDrawable;
				// Index i selects that button's own pair: with btn_investment checked, index 1
				// gets investment_d and every other index gets its _n drawable.
				if (radioButton.isChecked()) {
					topDrawable = radioButtonCheckedDrawables.get(i);
				} else {
					topDrawable = radioButtonUncheckedDrawables.get(i);
				}
				radioButton.setCompoundDrawablesWithIntrinsicBounds(null,
						topDrawable, null, null);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Request code 1 pairs this login launch with its case in onActivityResult. The account
		// button is already checked here while the TabHost still shows the previous tab.
		if (checkedId == R.id.btn_account
				&& MyApplication.getInstance().getToken() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 1);
		} else {
			switch2Tab(checkedId);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// RESULT_CODE_OK means login succeeded. Any other result re-checks the previous button,
			// which fires onCheckedChanged and returns to that tab.
			if (resultCode == LoginActivity.RESULT_CODE_OK) {
				switch2Tab(R.id.btn_account);
			} else {
				curCheckedRadioButton.setChecked(true);
				accountRadioButton.setChecked(false);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

}
