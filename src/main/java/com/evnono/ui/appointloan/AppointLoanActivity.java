/*
 * Collects a loan appointment form (name, gender, region, car ownership, amount and phone), checks
 * it field by field and posts it in the background through DataService. submit builds the request
 * map. DataAsyncTask shows the navigator's loading indicator before the call and hides it on every
 * outcome. A successful reply reaches processData, which resets part of the form and shows a
 * confirmation dialog, while server error codes go to BaseActivity.error.
 */
package com.evnono.ui.appointloan;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointLoanActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Index 1 of the stack trace is the frame that called getStackTrace, here this class's static
	 * initializer, so the tag holds this class's qualified name.
	 */
	private static String TAG = Thread.currentThread().getStackTrace()[1].getClassName();

	TopNavigator topNav;
	
	EditText nameEditText;
	RadioGroup genderRadioGroup;
	EditText addressEditText;
	RadioGroup carRadioGroup;
	EditText loanEditText;
	EditText phoneEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View contentView = LayoutInflater.from(this).inflate(R.layout.activity_appoint_loan, null);
		setContentView(contentView);
		
		topNav = (TopNavigator)findViewById(R.id.top_nav);
		nameEditText = (EditText)findViewById(R.id.name);
		genderRadioGroup = (RadioGroup)findViewById(R.id.gender);
		addressEditText = (EditText)findViewById(R.id.address);
		carRadioGroup = (RadioGroup)findViewById(R.id.car);
		loanEditText = (EditText)findViewById(R.id.loan_number);
		phoneEditText = (EditText)findViewById(R.id.phone_number);
		
		findViewById(R.id.submit).setOnClickListener(this);
	}
	

	/**
	 * Fields are checked in screen order, and the first missing one ends the method before any
	 * request starts, so a partly filled form sends nothing.
	 */
	private void submit() {
		String name = CustomUtils.editTextNotEmpty(nameEditText, "未填写姓名");
		if (name == null) {
			return;
		}
		int checkedId = genderRadioGroup.getCheckedRadioButtonId();
		int gender = 0;
		// getCheckedRadioButtonId returns -1 when nothing in the group is checked; male is sent as
		// 1 and female as 0.
		if (checkedId == -1) {
			toast("未选择性别");
			return;
		} else if (checkedId == R.id.male) {
			gender = 1;
		} else if (checkedId == R.id.female) {
			gender = 0;
		}
		String address = CustomUtils.editTextNotEmpty(addressEditText, "未填写所在地区");
		if (address == null) {
			return;
		}
		checkedId = carRadioGroup.getCheckedRadioButtonId();
		// Car ownership is sent as 1 for having a car and 2 for none, e.g. checking no_car puts
		// "ifcar"="2".
		int car = 2;
		if (checkedId == -1) {
			toast("未选择是否有车");
			return;
		} else if (checkedId == R.id.have_car) {
			car = 1;
		} else if (checkedId == R.id.no_car) {
			car = 2;
		}
		String loan = CustomUtils.editTextNotEmpty(loanEditText, "未填写借款金额");
		if (loan == null) {
			return;
		}
		String phone = CustomUtils.editTextNotEmpty(phoneEditText, "未填写手机号码");
		if (phone == null) {
			return;
		}
		// All values go as strings: the region text is sent under "city" and the amount text is
		// sent unchanged under "money".
		Map<String,String> params = new HashMap<String,String>();
		params.put("query_type", "caption");
		params.put("city", address);
		params.put("sex", String.valueOf(gender));
		params.put("realname", name);
		params.put("phone", phone);
		params.put("money", loan);
		params.put("ifcar", String.valueOf(car));
		// start task
		new DataAsyncTask().execute(params);
	}

	/**
	 * The response body is not read. Only the address and the two radio groups are reset; name,
	 * amount and phone keep their text.
	 */
	private void processData(JSONObject res) {
		addressEditText.setText("");
		genderRadioGroup.clearCheck();
		carRadioGroup.clearCheck();
		new AlertDialog.Builder(this)  
		.setMessage("预约借款成功")
		.setPositiveButton("确定", null)
		.create().show();
	}

	private class DataAsyncTask extends    
	AsyncTask< Map<String, String>, Void, JSONObject > {
		
		@Override
		protected JSONObject doInBackground( Map<String, String>... input) {
			// Only the first map is read; submit always passes exactly one.
			Map<String, String> params = input[0];
			return DataService.postData(DataService.APP_ONLINE, params);
		}
		
		@Override
		protected void onPostExecute(JSONObject res){
			// A null or malformed reply is told to the user, and loading is still hidden.
			if (res != null) {
				try {
					// Server errors go through the shared code table in BaseActivity.
					if (res.getBoolean("has_error")) { 
						// Passing a boolean selects the table-based overload, which shows the
						// mapped message and sends code 1 to login and code 2 to the trade
						// password screen.
						error(res.getInt("error_code"), true);
					} else { 	
						processData(res);
					} 
				} catch (JSONException e) { 
					Log.e(TAG, e.getMessage());
					toast("服务返回错误");
				} 
			} else {
				toast("服务返回错误");
			}
			topNav.hideLoading();
			super.onPostExecute(res);
		}
		
        @Override
        protected void onCancelled() {
        	// A cancelled task skips onPostExecute, so the loading indicator has to be hidden here
        	// as well.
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
		switch (v.getId()) {
		case R.id.submit:
			submit();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does not close just this screen; it goes through BaseActivity's double-press exit
		// check.
		onExitApplication();
	}
	
}
