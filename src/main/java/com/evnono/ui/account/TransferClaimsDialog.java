/*
 * Dialog shown from ClaimsAssignmentActivity to offer a claim for transfer. showItem stores the
 * Claims. Confirm requires an amount and a trade password, while the remark is optional, then
 * dismisses and posts id, paypassword, account and remark plus the token to DataService.CLAIMS_BUY
 * in the background. The constructor cast requires a ClaimsAssignmentActivity context, and the
 * activity's topNav serves as the loading indicator. Server errors go to activity.error(code,
 * true). On success, the integer in the response's "data" is passed to the same method, and then
 * both lists and the pager are updated.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.evnono.model.Claims;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.CenterDialog;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferClaimsDialog extends CenterDialog implements View.OnClickListener {

	private static final String TAG = "TransferClaimsDialog";

	EditText accountEditText;
	EditText passwordEditText;
	EditText reasonEditText;

	Claims claims;

	TopNavigator topNav;
	
	ClaimsAssignmentActivity activity;

	public TransferClaimsDialog(Context context) {
		super(context);
		activity = (ClaimsAssignmentActivity)context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Borrowed from the activity before any task can run, because onPreExecute and onCancelled
		// use it.
		topNav = activity.topNav;

		accountEditText = (EditText) view.findViewById(R.id.account);
		passwordEditText = (EditText) view.findViewById(R.id.password);
		reasonEditText = (EditText) view.findViewById(R.id.reason);

		view.findViewById(R.id.cancel).setOnClickListener(this);
		view.findViewById(R.id.confirm).setOnClickListener(this);
		
	}

	@Override
	protected int getViewRsid() {
		return R.layout.dialog_transfer_claims;
	}

	/**
	 * Sets claims before showing, so transferClaims can read claims.id.
	 */
	public void showItem(Claims item) {
		claims = item;
		show();
	}

	private void transferClaims() {
		String account = CustomUtils.editTextNotEmpty(accountEditText, "未填写转让金额");
		if (account == null) {
			return;
		}
		String password = CustomUtils.editTextNotEmpty(passwordEditText, "未填写交易密码");
		if (password == null) {
			return;
		}
		// The remark is not validated, so an empty field is sent as an empty string.
		String reason = reasonEditText.getText().toString();
		this.dismiss();
		// 提交数据
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", claims.id);
		params.put("paypassword", password);
		params.put("account", account);
		params.put("remark", reason);
		new DataAsyncTask().execute(params);
	}

	private void processData(JSONObject res) {
		// 32 stays as the code if "data" is missing or not an int. For example,
		// {"has_error":false} leads to activity.error(32, true).
		int code = 32;
		try {
			code = res.getInt("data");
		} catch (JSONException e) {
		}
		// On success, the outcome message comes from activity.error using the returned code, not
		// from a fixed toast.
		activity.error(code,true);
		// Order: message first, then the negotiable list, the switch to the negotiating page, and
		// the negotiating list.
		activity.refreshNegotiable();
		activity.setCurrentViewPager(ClaimsAssignmentActivity.VIEWPAGER_NEGOTIATING);
		activity.refreshNegotiating();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			transferClaims();
			break;
		case R.id.cancel:
			dismiss();
			break;
		}
	}

	private class DataAsyncTask extends AsyncTask<Map<String, String>, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Map<String, String>... input) {
			Map<String, String> params = input[0];
			params.put("token", MyApplication.getInstance().getToken());
			// A null response skips processData and error handling, and onPostExecute still hides
			// the loading indicator.
			return DataService.postData(DataService.CLAIMS_BUY, params);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			if (res != null) {
				try {
					if (res.getBoolean("has_error")) {
						activity.error(res.getInt("error_code"),true);
					} else {
						processData(res);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			activity.topNav.hideLoading();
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
}
