/*
 * Collects the details for binding a bank card: bank, province, city, branch, account number
 * entered twice, an SMS code and the trade password. It then posts them through DataAsyncTask, and
 * on success marks the account as bound and opens CardActivity. The bank list comes from an intent
 * extra, while the province and city spinners come from the area tree in `area`. Submission uses
 * that same tree to turn the selected names into codes. Asking for an SMS code runs
 * MobileCodeAsyncTask, and a successful reply starts a one-second Timer countdown. The timer
 * thread only posts messages, and the UI-thread handler updates the button and decrements
 * remainTime.
 */
package com.evnono.ui.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.model.AreaNode;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.util.XmlDataUtil;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银行卡设置页面
 */
public class CardSettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	private static final String TAG = "CardSettingActivity";
	/**
	 * Intent extra holding a Serializable List of bank names; without it onCreate shows a toast
	 * and leaves the screen.
	 */
	public static final String EXTRA_KEY_BANKS = "extra_banks";
	/**
	 * Copied into remainTime at the start of every countdown, so each successful code request
	 * restarts from 60.
	 */
	private static final int MOBILE_CODE_VALID_TIME = 60; // 手机验证码失效的时间。
	/**
	 * Tells the handler to re-enable the code button and restore its label.
	 */
	private static final int MSG_RESET = 1; // 验证码按钮消息。
	/**
	 * Tells the handler to show the seconds left and count down by one.
	 */
	private static final int MSG_WAIT = 2; // 验证码按钮消息。
	/**
	 * Intent extra with the name shown read-only in realNameTextView.
	 */
	public static final String EXTRA_REAL_NAME = "extra_realname";
	
	TopNavigator topNav;
	Spinner provinceSpinner;
	Spinner citySpinner;
	Spinner bankSpinner;
	EditText branchBankEditText;
	EditText bankAccountEditText;
	EditText confirmEditText;
	TextView realNameTextView;
	EditText verifyCodeEditText;
	EditText passwordEditText;
	Button mobileCodeBtn;
	/**
	 * Root of the province/city tree; the province listener reads child lists from it and submit
	 * maps selected names back to codes.
	 */
	AreaNode area = null;
	ImageView verifyCodeImage;
	List<String> banks=null;
	
	Timer timer = null; // 获取手机验证码失效计时器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated by hand so the spinners can be looked up on this view.
		View view = inflater.inflate(R.layout.activity_card_setting, null);
		setContentView(view);
		findViewById(R.id.submit).setOnClickListener(this);
		mobileCodeBtn = (Button)findViewById(R.id.btn_mobile_code);
		mobileCodeBtn.setOnClickListener(this);
		branchBankEditText = (EditText)findViewById(R.id.branch_bank);
		bankAccountEditText = (EditText)findViewById(R.id.bank_account);
		confirmEditText = (EditText)findViewById(R.id.confirm);
		verifyCodeEditText = (EditText)findViewById(R.id.check_code);
		passwordEditText = (EditText)findViewById(R.id.password);
		verifyCodeImage = (ImageView)findViewById(R.id.verify_image);
		
		topNav = (TopNavigator)findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		
		provinceSpinner = (Spinner)view.findViewById(R.id.spinner_province);
		// Only the province spinner has a listener; choosing a city changes nothing else.
		provinceSpinner.setOnItemSelectedListener(this);
		citySpinner = (Spinner)view.findViewById(R.id.spinner_city);
		String realname = getIntent().getStringExtra(EXTRA_REAL_NAME);
		realNameTextView = (TextView)findViewById(R.id.real_name);
		realNameTextView.setText(realname);
		// 解析省市区数据
		area = XmlDataUtil.getAreas();
		List<String> provinces = area.getPlaceList();
		if (!provinces.isEmpty()) {
			setProvinces(provinces);

			// Fills the city spinner with the first province's cities so both spinners hold data
			// before the user picks anything.
			if (provinces != null && provinces.size() > 0) {
				String firstProvince = provinces.get(0);
				AreaNode provinceNode = area.getPlace(firstProvince);
				List<String> cities = provinceNode.getPlaceList();
				if (cities != null && !cities.isEmpty()) {
					setCities(cities);
				}
			}
		}

		// 解析银行列表数据
		bankSpinner = (Spinner)view.findViewById(R.id.spinner_bank);
		// Unchecked cast: the extra must be a List of String for the adapter below.
		banks = (List<String>)getIntent().getSerializableExtra(EXTRA_KEY_BANKS);
		if (banks != null) {
			ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(this,
					R.layout.spinner, banks);
			bankAdapter
					.setDropDownViewResource(R.layout.spinner_dropdown_item);
			bankSpinner.setAdapter(bankAdapter);
		} else {
			toast("银行列表数据出错");
			onBackPressed();
		}
	}

	private void submit(){
		// Each field is checked in order, and a null result stops submit at the first empty one;
		// later fields are not checked.
		String branchBank= CustomUtils.editTextNotEmpty(branchBankEditText, "请填写开户行支行");
		if (branchBank==null) {
			return;
		}
		String bankAccount= CustomUtils.editTextNotEmpty(bankAccountEditText, "请填写银行账号");
		if (bankAccount==null) {
			return;
		}
		String confirm= CustomUtils.editTextNotEmpty(confirmEditText, "请重复银行账号");
		if (confirm==null) {
			return;
		}
		String verifyCode= CustomUtils.editTextNotEmpty(verifyCodeEditText, "请填写验证码");
		if (verifyCode==null) {
			return;
		}
		String password= CustomUtils.editTextNotEmpty(passwordEditText, "请填写交易密码");
		if (password==null) {
			return;
		}
		// The server receives the bank name plus province and city codes, not place names, so both
		// names are looked up through `area`.
		String bank = (String) bankSpinner.getSelectedItem();
		String province = (String) provinceSpinner.getSelectedItem();
		AreaNode provinceNode = area.getPlace(province);
		String provinceCode = provinceNode.code;
		String cityName = (String) citySpinner.getSelectedItem();
		AreaNode cityNode = provinceNode.getPlace(cityName);
		String cityCode = cityNode.code;
		// Argument order is fixed: DataAsyncTask reads input[0] as the bank, input[1] as the
		// province code, and so on up to input[7] as the password.
		new DataAsyncTask().execute(bank,provinceCode,cityCode,branchBank,bankAccount,confirm,verifyCode,password);
	}

	/**
	 * Installs a new adapter on each call, so the selection starts at the list's first item.
	 */
	public void setProvinces(List<String> list) {
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner, list);
		provinceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		provinceSpinner.setAdapter(provinceAdapter);
	}

	/**
	 * Called again on each province change, which replaces the city list and resets the choice to
	 * its first city.
	 */
	public void setCities(List<String> list) {
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner, list);
		cityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		citySpinner.setAdapter(cityAdapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.submit:
			submit();
			break;
		case R.id.btn_mobile_code:
			getMobileCode();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the province spinner uses this listener, so the item is a province name; an unknown
		// name leaves the city list unchanged.
		Adapter adapter = parent.getAdapter();
		String province = (String) adapter.getItem(position);
		AreaNode node = area.getPlace(province);
		if (node != null) {
			setCities(node.getPlaceList());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	/**
	 * Runs after the server accepts the binding: it sets the refresh flag for the card screen,
	 * saves the bound state and moves to CardActivity with SINGLE_TOP.
	 */
	private void processData(JSONObject res) {
		MyApplication app = MyApplication.getInstance();
		//更新变量状态
		app.cardActivityRefresh = true;
		AccountInfo accountInfo = AccountInfo.getInstance();
		accountInfo.hasBindBankCard = true;
		accountInfo.save();
		Intent intent = new Intent(this, CardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		transfer(CardActivity.class, true, false, intent);
	}
	
	private void getMobileCode(){
		new MobileCodeAsyncTask().execute();	
	}
	
	private void processGetCodeData(JSONObject res) {
		// 倒计时60s
		mobileCodeBtn.setClickable(false);
		mobileCodeBtn.setBackgroundColor(getResources().getColor(
				R.color.grey_font));
		remainTime = MOBILE_CODE_VALID_TIME;

		// The timer is created once; a TimerTask can only be scheduled once, so each countdown gets
		// a fresh one. Ticks start immediately and repeat every 1000 ms.
		if (timer == null) {
			timer = new Timer(true);
		}
		validTimerTask = newValidTimerTask();
		timer.schedule(validTimerTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		// The countdown ends with the screen.
		if (timer != null) {
			// Cancels the timer itself, which drops any countdown still scheduled.
			timer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public void error(int errorcode){
		// Codes 1 to 6 come from the server's error_code, and code 1 is also used for a missing
		// response; any other code goes to BaseActivity.
		switch (errorcode) {
		case 1:
			toast("服务器内部错误");
			break;
		case 2:
			toast("交易密码错误");
			break;
		case 3:
			tokenInvalid();
			break;
		case 4:
			toast("请先做手机认证");
			break;
		case 5:
			toast("验证码有误，请重新获取");
			break;
		case 6:
			toast("绑定失败，请检查信息后重试");
			break;
		default:
			super.error(errorcode);
		}
	}
	
	private class DataAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... input) {

			// Keys follow the argument order used in submit, e.g. input[4] is the account number
			// and input[5] its confirmation.
			Map<String, String> params = new HashMap<String, String>();
			params.put("bank_name", input[0]);
			params.put("bank_province", input[1]);
			params.put("bank_city", input[2]);
			params.put("subbranch_bank", input[3]);
			params.put("bank_card_number", input[4]);
			params.put("confirm_bank_card_number", input[5]);
			params.put("verification_code", input[6]);
			params.put("trade_password", input[7]);
			params.put("token", MyApplication.getInstance().getToken());
			
			JSONObject res = DataService.postData(DataService.CARD_SETTING,params);
			// A null response is reported as code 1, and onPostExecute then only hides the loading
			// indicator.
			if (res==null) {
				error(1);
			}
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					// When has_error is true, error_code is passed to error(); code 2, a wrong
					// trade password, also moves focus to the password field.
					if (result.getBoolean("has_error")) {
						// 异常业务逻辑处理
						int errorcode = result.getInt("error_code");
						error(errorcode);
						switch (errorcode) {
						case 2:
							passwordEditText.requestFocus();
							break;
						}
					} else {
						processData(result);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}

			// Runs for every outcome, including a JSON parse failure, which is only logged.
			topNav.hideLoading();
			super.onPostExecute(result);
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
	
	private class MobileCodeAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... input) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", MyApplication.getInstance().getToken());
			// Sends only the token, with an extra query part appended to the base URL.
			return DataService.postData(DataService.CARD_SETTING_CODE,params,DataService.BASE_URL+"&bsms=2");
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					if (result.getBoolean("has_error")) {
						// 异常业务逻辑处理
						error(result.getInt("error_code"));
					} else {
						processGetCodeData(result);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}else{
				// Unlike the submit task, a null response is reported here on the UI thread.
				error(1);
			}
			topNav.hideLoading();
			super.onPostExecute(result);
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

	/**
	 * Written by the handler on the UI thread and read by the TimerTask on the timer thread. The
	 * tick posts MSG_WAIT and the handler shows the value, then decrements it. From 60 the label
	 * therefore runs 60 down to 1, and the next tick sees 0 and posts MSG_RESET.
	 */
	private int remainTime;
	TimerTask validTimerTask;

	/**
	 * Builds a fresh task for each countdown because a scheduled TimerTask cannot be scheduled
	 * again.
	 */
	private TimerTask newValidTimerTask() {
		return new TimerTask() {
		@Override
		public void run() {
			if (remainTime <= 0) {
				verifyBtnRefreshHandler.sendEmptyMessage(MSG_RESET);
				// Stops only this countdown, so the timer serves the next one.
				cancel();
			} else {
				verifyBtnRefreshHandler.sendEmptyMessage(MSG_WAIT);
			}
		}

	};
	}

	/**
	 * Created while the activity is constructed on the main thread, so button changes requested by
	 * timer ticks run on the UI thread.
	 */
	Handler verifyBtnRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESET:
				mobileCodeBtn.setClickable(true);
				mobileCodeBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_theme_color));
				mobileCodeBtn.setText(getResources().getString(R.string.get_mobile_code));
				break;
			case MSG_WAIT:
				mobileCodeBtn.setText(remainTime + "秒后重发");
				remainTime--;
				break;
			}
		}
	};

}
