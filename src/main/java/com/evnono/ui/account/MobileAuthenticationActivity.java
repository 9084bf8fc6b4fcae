/*
 * Lets the user bind a phone number to the account by SMS code, or only shows the bound number
 * when AccountInfo already marks the phone verified. Requesting a code runs MobileCodeAsyncTask.
 * If that succeeds, processGetCodeData disables the code button and starts a one-second countdown
 * on a shared Timer. The Timer's tasks post messages to verifyBtnRefreshHandler, so the button
 * changes on the main thread. Submitting runs DataAsyncTask with the phone and code, and on
 * success processData stores the number in AccountInfo and leaves.
 */
package com.evnono.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAuthenticationActivity extends BaseActivity implements View.OnClickListener {
    private static final int MOBILE_CODE_VALID_TIME = 60;
    
    private static final String TAG = "MobileAuthentication";
    
    private static final int MSG_RESET = 1;
    private static final int MSG_WAIT = 2;
    
    TopNavigator topNav;

    EditText phoneEditText;
    EditText checkCodeEditText;
    Button mobileCodeBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Verified accounts get a read-only layout: the input fields and code button are never
        // looked up and no click listener is set, so submit and getMobileCode can only be reached
        // from the unverified layout.
        if (AccountInfo.getInstance().hasMobileVerification) {
            setContentView(R.layout.activity_mobile_authentication_yes);
            TextView content = (TextView) findViewById(R.id.content);
            content.setText("您的手机已经通过认证\n认证的手机号码为:" + AccountInfo.getInstance().phone);
        } else {
            setContentView(R.layout.activity_mobile_authentication);
            mobileCodeBtn = (Button) findViewById(R.id.btn_mobile_code);
            mobileCodeBtn.setOnClickListener(this);
            findViewById(R.id.submit).setOnClickListener(this);
            phoneEditText = (EditText) findViewById(R.id.phone);
            checkCodeEditText = (EditText) findViewById(R.id.check_code);
        }
        // Both layouts must contain top_nav, since the back button is wired in either branch.
        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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

    private void submit() {
        // The code is checked before the phone number; a null from editTextNotEmpty means that
        // field failed the check with the given message, and nothing is sent.
        String code = CustomUtils.editTextNotEmpty(checkCodeEditText, "请填写验证码");
        if (code == null) {
            return;
        }
        String phoneNumber = CustomUtils.editTextNotEmpty(phoneEditText, "请填写手机号");
        if (phoneNumber == null) {
            return;
        }
        new DataAsyncTask().execute(phoneNumber, code);
    }

    private void getMobileCode() {
        String phoneNumber = CustomUtils.editTextNotEmpty(phoneEditText, "请填写手机号");
        if (phoneNumber == null) {
            return;
        }
        new MobileCodeAsyncTask().execute(phoneNumber);
    }
    
    /**
     * Runs only after the server accepted the code request. It blocks the button, sets remainTime
     * to 60 and creates the timer once as a daemon, so the timer's thread does not keep the
     * process alive.
     */
    private void processGetCodeData(JSONObject res){
        mobileCodeBtn.setClickable(false);
        mobileCodeBtn.setBackgroundColor(getResources().getColor(R.color.grey_font));
        remainTime = MOBILE_CODE_VALID_TIME;
        if (timer == null) {
            timer = new Timer(true);
        }
        // A TimerTask can only be scheduled once, so each countdown gets a fresh one
        validTimerTask = newValidTimerTask();
        // First tick at once, then every 1000 ms. If each message is handled before the next tick,
        // ticks 0 to 59 show 60 down to 1, and the tick at 60 seconds sees zero and resets the
        // button.
        timer.schedule(validTimerTask, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        // The countdown ends with the screen.
        if (timer != null) {
            // Timer.cancel stops the timer thread and drops any scheduled task, so no new messages
            // are posted to verifyBtnRefreshHandler.
            timer.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Asks the server to send an SMS code to input[0], the phone number, with the user's token.
     */
    private class MobileCodeAsyncTask extends AsyncTask<String, Void, JSONObject>{        
        @Override
        protected JSONObject doInBackground(String... input) {
            Map<String,String> params = new HashMap<String,String>();
            params.put("token", MyApplication.getInstance().getToken());
            params.put("mobile", input[0]);
            return DataService.postData(DataService.MOBILE_AUTHENTICATION_CODE, params, DataService.BASE_URL + "&sms=1");
        }
        @Override
        protected void onPostExecute(JSONObject res) {
            try {
                // A null response is reported as code 1, and an error flag reports the server's
                // code, for example 7 when codes are requested too often. Only a clean response
                // starts the countdown. Loading is hidden afterwards in every case, including a
                // JSONException.
                if (res == null) {
                    error(1);
                } else {
                    if(res.getBoolean("has_error")){
                        error(res.getInt("error_code"));
                    }else {
                        processGetCodeData(res);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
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
    
    /**
     * Sends the phone (input[0]) and code (input[1]) with the token; this order must match the
     * execute call in submit.
     */
    private class DataAsyncTask extends AsyncTask<String, Void, JSONObject>{        
        @Override
        protected JSONObject doInBackground(String... input) {
            Map<String,String> params = new HashMap<String,String>();
            params.put("mobile", input[0]);
            params.put("verification_code", input[1]);
            params.put("token", MyApplication.getInstance().getToken());
            JSONObject res = DataService.postData(DataService.MOBILE_AUTHENTICATION, params, DataService.BASE_URL + "&type=1");
            if (res == null) {
                error(1);
            }
            return res;
        }
        @Override
        protected void onPostExecute(JSONObject res) {
            try {
                if (res != null) {
                    if (res.getBoolean("has_error")) {
                        int code = res.getInt("error_code");
                        error(code);
                        // Code 2 means an invalid phone number, so after its message focus moves
                        // back to the phone field.
                        switch (code) {
                        case 2:
                            phoneEditText.requestFocus();
                            break;

                        default:
                            break;
                        }
                    } else {
                        processData(res);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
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
    
    private int remainTime;
    Timer timer = null;
    TimerTask validTimerTask = newValidTimerTask();

    /**
     * Each task only reads remainTime on the timer thread and posts a message; the handler changes
     * the button and decrements the counter on the main thread.
     */
    private TimerTask newValidTimerTask() {
        return new TimerTask() {
            public void run() {
                if (remainTime <= 0) {
                    verifyBtnRefreshHandler.sendEmptyMessage(MSG_RESET);
                    // Stop only this countdown so the timer can be reused for the next one
                    cancel();
                } else {
                    verifyBtnRefreshHandler.sendEmptyMessage(MSG_WAIT);
                }
            }
        };
    }
    
    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread, so button views can be changed here.
     */
    Handler verifyBtnRefreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RESET:
                mobileCodeBtn.setClickable(true);
                mobileCodeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_theme_color));
                mobileCodeBtn.setText(getResources().getString(R.string.get_mobile_code));
                break;
            case MSG_WAIT:
                // The text uses the value before the decrement, so the first tick shows 60.
                mobileCodeBtn.setText(remainTime + "秒后重发");
                remainTime--;
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Marks the account verified with the number sent and persists it before leaving the screen.
     */
    private void processData(JSONObject res) {
        AccountInfo.getInstance().hasMobileVerification = true;
        AccountInfo.getInstance().phone = phoneEditText.getText().toString();
        AccountInfo.getInstance().save();
        toast("手机验证成功");
        onBackPressed();
    }
    
    @Override
    public void error(int code) {
        switch (code) {
        case 1:
            toast("服务器内部错误");
            break;
        case 2:
            toast("手机号不合法");
            break;
        case 3:
            tokenInvalid();
            break;
        case 4:
            toast("验证失败");
            break;
        case 5:
            toast("已通过手机认证");
            break;
        case 6:
            toast("该手机号已绑定其它账号");
            break;
        case 7:
            toast("验证码获取太频繁（1分钟）");
            break;
        case 8:
            toast("短信发送失败");
            break;
        default:
            super.error(code);
            break;
        }
    }
}
