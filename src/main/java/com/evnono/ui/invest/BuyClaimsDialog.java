/*
 * Confirms the purchase of one claim in a dialog shown from InvestClaimsListActivity. showItem
 * puts the claim's amount on screen and keeps the claim. Pressing confirm checks that a trading
 * password was entered, closes the dialog and posts the claim id, password and session token. A
 * good reply shows a success toast and opens ClaimsBuyActivity on its buy page; a reply with
 * has_error goes to the activity's error handling. The activity's top navigator shows the loading
 * state during the request.
 */
package com.evnono.ui.invest;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnono.model.Claims;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.account.ClaimsBuyActivity;
import com.evnono.ui.common.CenterDialog;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyClaimsDialog extends CenterDialog implements View.OnClickListener {
    InvestClaimsListActivity activity;
    TopNavigator topNav;
    TextView accountTextView;
    EditText passwordEditText;
    Claims claims;
    private static final String TAG = "BuyClaimsDialog";


    public BuyClaimsDialog(Context context) {
        super(context);
        // The context must be an InvestClaimsListActivity; any other context fails this cast.
        activity = (InvestClaimsListActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the activity's navigator, so the loading indicator appears on the activity
        // screen, which stays visible after the dialog is dismissed.
        topNav = activity.topNav;
        accountTextView = (TextView) view.findViewById(R.id.account);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.confirm).setOnClickListener(this);
        passwordEditText = (EditText) view.findViewById(R.id.password);
    }

    @Override
    protected int getViewRsid() {
        return R.layout.dialog_buy_claims;
    }


    /**
     * Must run after onCreate, which looks up the views it writes to. The password is cleared so
     * an earlier entry is not reused for another claim.
     */
    public void showItem(Claims item) {
        passwordEditText.setText("");
        accountTextView.setText(String.valueOf(item.account));
        claims = item;
    }

    private void buyClaims() {
        String password = CustomUtils.editTextNotEmpty(passwordEditText, "未填写交易密码");
        // A null password means the field was empty, so nothing is sent and the dialog stays open.
        // Otherwise the dialog closes before the request starts.
        if (password != null) {
            dismiss();
            Map<String, String> params = new HashMap<String, String>();
            params.put("buy_id", claims.id);
            params.put("paypassword", password);
            new DataAsyncTask().execute(params);
        }
    }

    private void processData(JSONObject res) {
        activity.toast("债权购买成功");
        Intent intent = new Intent(activity, ClaimsBuyActivity.class);
        intent.putExtra("extra_current_index", ClaimsBuyActivity.VIEWPAGER_BUY);
        activity.transfer(ClaimsBuyActivity.class, intent);
    }

    private class DataAsyncTask extends AsyncTask<Map<String, String>, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Map<String, String>... input) {
            Map<String, String> params = input[0];
            // The token is added on the background thread to the same map that buyClaims built.
            params.put("token", MyApplication.getInstance().getToken());
            return DataService.postData(DataService.CLAIMS_BUY, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            // A null reply only hides the indicator; a JSON read failure is only logged.
            if (res != null) {
                try {
                    if (res.getBoolean("has_error")) {
                        activity.error(res.getInt("error_code"), true);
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                buyClaims();
                break;
            case R.id.cancel:
                dismiss();
                break;
            default:
                break;
        }
    }
}
