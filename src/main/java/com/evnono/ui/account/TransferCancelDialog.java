/*
 * Dialog shown from ClaimsAssignmentActivity to cancel a claim transfer. showItem stores the
 * Claims and shows the dialog. Confirm checks the password and reason, dismisses, and posts
 * cancel_id, paypassword and cancel_remark plus the token to DataService.CLAIMS_BUY in the
 * background. Server errors go to activity.error(code, true), and success runs processData. The
 * constructor cast means the context must be a ClaimsAssignmentActivity, or it throws
 * ClassCastException. The loading indicator is the activity's topNav.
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
import com.evnono.ui.common.BaseActivity;
import com.evnono.ui.common.CenterDialog;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferCancelDialog extends CenterDialog implements View.OnClickListener {

	private static final String TAG = Thread.currentThread().getStackTrace()[1].getClassName();

	EditText passwordEditText;
	EditText reasonEditText;

	Claims claims;

	TopNavigator topNav;
	
	ClaimsAssignmentActivity activity;

	public TransferCancelDialog(Context context) {
		super(context);
		activity = (ClaimsAssignmentActivity)context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The activity's topNav is borrowed here, so onPreExecute and onCancelled drive the
		// activity's indicator. onCreate runs before the dialog first shows, so it is set before
		// any task can start.
		topNav = activity.topNav;
		
		passwordEditText = (EditText) view.findViewById(R.id.password);
		reasonEditText = (EditText) view.findViewById(R.id.reason);

		view.findViewById(R.id.cancel).setOnClickListener(this);
		view.findViewById(R.id.confirm).setOnClickListener(this);
	}

	@Override
	protected int getViewRsid() {
		return R.layout.dialog_transfer_cancel;
	}

	/**
	 * Call this instead of show, so claims is non-null when transferClaims reads claims.id.
	 */
	public void showItem(Claims item) {
		claims = item;
		show();
	}

	/**
	 * An empty password stops the method before the reason is checked. The dialog closes only once
	 * both fields are filled.
	 */
	private void transferClaims() {
		String password = CustomUtils.editTextNotEmpty(passwordEditText, "未填写交易密码");
		if (password == null) {
			return;
		}
		String reason = CustomUtils.editTextNotEmpty(reasonEditText, "未填写撤销理由");
		if (reason == null) {
			return;
		}
		// The dialog is dismissed before the request, so after a server error the user has to
		// reopen it to try again.
		this.dismiss();
		// 提交数据
		Map<String, String> params = new HashMap<String, String>();
		params.put("cancel_id", claims.id);
		params.put("paypassword", password);
		params.put("cancel_remark", reason);
		new DataAsyncTask().execute(params);
	}

	/**
	 * On success, both lists are reloaded and the pager switches to the negotiable page.
	 */
	private void processData(JSONObject res) {
		activity.toast("债权转让撤销成功");
		activity.refreshNegotiating();
		activity.refreshNegotiable();
		activity.setCurrentViewPager(ClaimsAssignmentActivity.VIEWPAGER_NEGOTIABLE);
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
			// The map is built on the UI thread, and the token is added here in the background. A
			// null result skips processing, but the loading indicator is still cleared.
			Map<String, String> params = input[0];
			params.put("token", MyApplication.getInstance().getToken());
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
