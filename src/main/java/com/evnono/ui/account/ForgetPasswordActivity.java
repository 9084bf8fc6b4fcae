/*
 * Asks the server to reset a password for a username and its registered email. submit checks the
 * two fields in order and focuses the first empty one. DataAsyncTask then posts both to the
 * forget-password endpoint while the navigator shows its loading indicator. A response with
 * has_error goes to error, which maps codes to messages; otherwise processData confirms with a
 * toast and leaves the screen.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    TopNavigator topNav;
    EditText usernameEditText;
    EditText emailEditText;

    private static final String TAG = "ForgetPasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);

        usernameEditText = (EditText) findViewById(R.id.username);
        emailEditText = (EditText) findViewById(R.id.email);

        findViewById(R.id.submit).setOnClickListener(this);
    }

    private void submit() {
        // The email is checked only after the username is filled, so one empty field is reported
        // at a time.
        String username = CustomUtils.editTextNotEmpty(usernameEditText, "请填写用户名");

        if(username == null) {
            usernameEditText.requestFocus();
        } else {
            String email = CustomUtils.editTextNotEmpty(emailEditText, "请填写邮箱");

            if(email == null) {
                emailEditText.requestFocus();
            } else {
                Map<String, String> params = new HashMap<String, String>();

                params.put("email", email);
                params.put("username", username);

                new DataAsyncTask().execute(params);
            }
        }
    }

    private class DataAsyncTask extends AsyncTask<Map<String, String>, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Map<String, String>... input) {
            Map<String, String> params = input[0];

            JSONObject res = DataService.postData
                    (DataService.FORGET_PASSWORD, params);

            // A missing response is reported as code 1, and onPostExecute then skips dispatch.
            if(res == null) {
                error(1);
            }

            return res;
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            if(res != null) {
                try {
                    if(res.getBoolean("has_error")) {
                        error(res.getInt("error_code"));
                    } else {
                        processData(res);
                    }
                } catch (JSONException e) {
                    // A response without has_error or error_code is logged and also reported as
                    // code 1, the same as a missing response.
                    Log.e(TAG, e.getMessage());
                    error(1);
                }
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
            super.onPreExecute();
        }
    }

    @Override
    public void error(int error) {
        switch (error) {
            case 1:
                toast("服务器内部错误");
                break;
            case 2:
                toast("用户名不存在");
                usernameEditText.requestFocus();
                break;
            case 3:
                toast("用户名和注册邮箱不一致");
                break;
            default:
                super.error(error);
                break;
        }
    }

    /**
     * The response body is not read; success only shows a confirmation and leaves the screen.
     */
    private void processData(JSONObject res) {
        toast("已登录邮箱重置密码");
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                submit();
                break;
        }
    }
}
