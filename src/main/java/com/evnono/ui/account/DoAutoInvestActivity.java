/*
 * Edits a user's automatic bidding rules. onCreate reads an AutoInvestSetting from the launching
 * intent and fills radio buttons, checkboxes, spinners and text fields from it. submit reads the
 * widgets back into a map of string form fields. Each rule group sends an enable flag, plus its
 * bounds only when enabled, and the first invalid group stops submit with a toast before anything
 * is sent. DataAsyncTask adds the login token and posts the map off the main thread. Its result
 * goes either to error, with the server's error code, or to processData, which raises the
 * application refresh flag and closes the screen.
 */
package com.evnono.ui.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.evnono.model.AutoInvestSetting;
import com.evnono.model.DurationSpinnerData;
import com.evnono.model.RepayTypeSpinnerData;
import com.evnono.model.SpinnerData;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;
import com.evnono.widget.TopNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoAutoInvestActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DoAutoInvesActivity";

    /**
     * Intent extra key under which the caller must put a Serializable AutoInvestSetting; onCreate
     * leaves the screen when it is absent.
     */
    public static final String EXTRA_KEY_AUTO_INVEST_SETTING = "extra_key_auto_invest_setting";

    TopNavigator topNav;

    RadioButton autoBidOnRadioButton;
    RadioButton autoBidOffRadioButton;
    RadioButton investByNumberRadioButton;
    EditText investByNumberEditText;
    RadioButton investRemainRadioButton;

    RadioButton byMonthRadioButton;
    RadioButton unlimitRadioButton;
    Spinner monthSpinner1;
    Spinner monthSpinner2;

    CheckBox repayMethodCheckBox;
    Spinner repaySpinner;

    CheckBox returnRateCheckBox;
    Spinner interestSpinner1;
    Spinner interestSpinner2;

    CheckBox overdueCheckBox;
    Spinner countSpinner;

    CheckBox creditCheckBox;
    EditText creditFromEditText;
    EditText creditToEditText;

    AutoInvestSetting autoInvestSetting;

    /**
     * Spinner positions and server values are translated through these objects. getLabels fills
     * the adapters, indexOfValue turns a stored value into a selection, and getValueAt turns a
     * selection back into the value that is sent.
     */
    SpinnerData<Integer, String> durationSpinnerData = new DurationSpinnerData();
    SpinnerData<Integer, String> repayTypeSpinnerData = new RepayTypeSpinnerData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.activity_do_auto_invest, null);
        setContentView(contentView);

        Intent intent = getIntent();
        autoInvestSetting = (AutoInvestSetting) intent.getSerializableExtra(EXTRA_KEY_AUTO_INVEST_SETTING);

        // Without a setting no widget can be filled, so the activity leaves after a toast; the
        // return stops the view lookups below from running on a closing screen.
        if(autoInvestSetting == null) {
            toast("数据错误");
            onBackPressed();
            return;
        }

        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);
        autoBidOnRadioButton = (RadioButton) findViewById(R.id.radiobutton_on);
        autoBidOffRadioButton = (RadioButton) findViewById(R.id.radiobutton_off);

        // Both buttons of the pair are set explicitly, so exactly one of them shows as checked
        // whichever value arrives.
        if(autoInvestSetting.enableAutoBid == 1) {
            autoBidOnRadioButton.setChecked(true);
            autoBidOffRadioButton.setChecked(false);
        } else {
            autoBidOnRadioButton.setChecked(false);
            autoBidOffRadioButton.setChecked(true);
        }

        investByNumberRadioButton = (RadioButton) findViewById(R.id.invest_by_number);
        investByNumberEditText = (EditText) findViewById(R.id.invest_by_number_edittext);
        investRemainRadioButton = (RadioButton) findViewById(R.id.invest_remain);

        // These two pairs, and the month pair below, get click listeners so that onClick can clear
        // the partner button and leave one choice per pair.
        investByNumberRadioButton.setOnClickListener(this);
        investRemainRadioButton.setOnClickListener(this);

        // bidType 1 means a fixed amount per bid, shown with two decimals; any other value checks
        // the remaining-balance option and leaves the amount field as it is.
        if(autoInvestSetting.bidType == 1) {
            investByNumberRadioButton.setChecked(true);
            investByNumberEditText.setText(
                    MoneyUtil.formatWithTwoDecimalOrEmpty(
                            autoInvestSetting.bidAmount));
            investRemainRadioButton.setChecked(false);
        } else {
            investByNumberRadioButton.setChecked(false);
            investRemainRadioButton.setChecked(true);
        }

        byMonthRadioButton = (RadioButton) findViewById(R.id.radiobutton_by_month);
        unlimitRadioButton = (RadioButton) findViewById(R.id.radiobutton_unlimit);

        byMonthRadioButton.setOnClickListener(this);
        unlimitRadioButton.setOnClickListener(this);

        monthSpinner1 = (Spinner) contentView.findViewById(R.id.spinner_month_1);
        // The minimum and maximum term spinners use the same labels, so a position means the same
        // term in both, which lets submit compare positions directly.
        ArrayAdapter<String> monthAdapter1 = new ArrayAdapter<String>(
                this, R.layout.spinner, durationSpinnerData.getLabels());
        monthAdapter1
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        monthSpinner1.setAdapter(monthAdapter1);

        monthSpinner2 = (Spinner) contentView.findViewById(R.id.spinner_month_2);
        ArrayAdapter<String> monthAdapter2 = new ArrayAdapter<String>(
                this, R.layout.spinner, durationSpinnerData.getLabels());
        monthAdapter2
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        monthSpinner2.setAdapter(monthAdapter2);

        // loanTermType 1 restores the saved month range by looking up the position of each stored
        // term; otherwise unlimited is checked and both spinners keep their first entry.
        if(autoInvestSetting.loanTermType == 1) {
            byMonthRadioButton.setChecked(true);
            unlimitRadioButton.setChecked(false);
            monthSpinner1.setSelection(durationSpinnerData.indexOfValue(autoInvestSetting.minLoanTerm));
            monthSpinner2.setSelection(durationSpinnerData.indexOfValue(autoInvestSetting.maxLoanTerm));
        } else {
            byMonthRadioButton.setChecked(false);
            unlimitRadioButton.setChecked(true);
        }

        repayMethodCheckBox = (CheckBox) findViewById(R.id.repay_method_checkbox);

        repaySpinner = (Spinner) contentView.findViewById(R.id.spinner_repay);
        ArrayAdapter<String> repayAdapter = new ArrayAdapter<String>(
                this, R.layout.spinner, repayTypeSpinnerData.getLabels());
        repayAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        repaySpinner.setAdapter(repayAdapter);

        // The repay spinner is moved to the stored method only when the rule is enabled; a
        // disabled rule leaves the spinner at its first entry.
        if(autoInvestSetting.enableRepayMethod == 0) {
            repayMethodCheckBox.setChecked(false);
        } else {
            repayMethodCheckBox.setChecked(true);

            repaySpinner.setSelection(
                    repayTypeSpinnerData.indexOfValue(autoInvestSetting.repayMethod));
        }

        returnRateCheckBox = (CheckBox) findViewById(R.id.return_rate_checkboxs);

        // Spinner position i stands for a rate of (i + 1) percent
        List<String> interests = new ArrayList<String>();
        for(int i=1;i<=25;i++) {
            interests.add(i+"%");
        }

        interestSpinner1 = (Spinner) contentView.findViewById(R.id.spinner_interest_1);
        ArrayAdapter<String> interestAdapter1 = new ArrayAdapter<String>(
                this, R.layout.spinner, interests);
        interestAdapter1
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        interestSpinner1.setAdapter(interestAdapter1);

        interestSpinner2 = (Spinner) contentView.findViewById(R.id.spinner_interest_2);
        ArrayAdapter<String> interestAdapter2 = new ArrayAdapter<String>(
                this, R.layout.spinner, interests);
        interestAdapter2
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        interestSpinner2.setAdapter(interestAdapter2);

        if(autoInvestSetting.enableReturnRate == 0) {
            returnRateCheckBox.setChecked(false);
        } else {
            returnRateCheckBox.setChecked(true);

            // A stored rate r selects position r - 1, so a minimum of 8 selects position 7, the 8%
            // label. A rate above the 25 entries is shown in a toast instead, and that spinner
            // keeps its default.
            if(autoInvestSetting.minReturnRate > interestSpinner1.getCount()) {
                toast("年化利率下限不对: " + autoInvestSetting.minReturnRate);
            } else {
                interestSpinner1.setSelection(autoInvestSetting.minReturnRate - 1);
            }

            if(autoInvestSetting.maxReturnRate > interestSpinner2.getCount()) {
                toast("年化利率上限不对: " + autoInvestSetting.maxReturnRate);
            } else {
                interestSpinner2.setSelection(autoInvestSetting.maxReturnRate - 1);
            }
        }

        overdueCheckBox = (CheckBox) findViewById(R.id.overdue_checkbox);

        // The overdue choices run from 0 to 10, so each position equals its count: restoring
        // selects position maxOverdueCount, and submit sends the position back unchanged.
        List<String> counts = new ArrayList<String>();
        for(int i=0;i<11;i++) {
            counts.add(String.valueOf(i));
        }

        countSpinner = (Spinner) contentView.findViewById(R.id.spinner_count);
        ArrayAdapter<String> countAdapter = new ArrayAdapter<String>(
                this, R.layout.spinner, counts);
        countAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        countSpinner.setAdapter(countAdapter);

        if(autoInvestSetting.enableOverdueCount == 0) {
            overdueCheckBox.setChecked(false);
        } else {
            overdueCheckBox.setChecked(true);
            countSpinner.setSelection(autoInvestSetting.maxOverdueCount);
        }

        creditCheckBox = (CheckBox) findViewById(R.id.credit_checkbox);
        creditFromEditText = (EditText) findViewById(R.id.edittext_credit_from);
        creditToEditText = (EditText) findViewById(R.id.edittext_credit_to);

        if(autoInvestSetting.enableCreditScore == 0) {
            creditCheckBox.setChecked(false);
        } else {
            creditCheckBox.setChecked(true);
            // Credit bounds are written as plain integers and are filled only when the rule is
            // enabled, so a disabled rule shows empty fields.
            creditFromEditText.setText(String.valueOf(autoInvestSetting.minCreditScore));
            creditToEditText.setText(String.valueOf(autoInvestSetting.maxCreditScore));
        }

        findViewById(R.id.submit).setOnClickListener(this);
    }

    /**
     * The four paired radio buttons each clear their partner, and the submit button starts
     * validation and sending; other views are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radiobutton_by_month:
                unlimitRadioButton.setChecked(false);
                break;
            case R.id.radiobutton_unlimit:
                byMonthRadioButton.setChecked(false);
                break;
            case R.id.invest_by_number:
                investRemainRadioButton.setChecked(false);
                break;
            case R.id.invest_remain:
                investByNumberRadioButton.setChecked(false);
                break;
            case R.id.submit:
                submit();
                break;
        }
    }


    /**
     * Form fields are collected from the current widget state, group by group. Every validation
     * failure returns before the task is created, so a partly filled map is never posted.
     */
    private void submit() {
        Map<String, String> params = new HashMap<String, String>();

        String enableAutoBid = "0";

        if(autoBidOnRadioButton.isChecked()) {
            enableAutoBid = "1";
        }

        params.put("enable_auto_bid", enableAutoBid);

        // 2 is sent for the remaining-balance option; 1 is sent for a fixed amount and also adds
        // bid_amount.
        int bidType = 2;

        if(investByNumberRadioButton.isChecked()) {
            bidType = 1;

            // A null result from the helper ends submit here, so an empty amount sends nothing.
            String bidAmountString = CustomUtils.editTextNotEmpty(investByNumberEditText, "按金额投标需要确认金额");

            if(bidAmountString == null) {
                return;
            } else {
                try {
                    // Parsing only checks that the text is a number. The text itself, not a
                    // reformatted value, goes into bid_amount, so "50.5" is sent as typed.
                    Double.valueOf(bidAmountString);
                    params.put("bid_amount", bidAmountString);
                } catch (Exception e) {
                    toast("金额格式不对");
                    investByNumberEditText.requestFocus();
                    return;
                }
            }
        }

        params.put("bid_type", String.valueOf(bidType));

        int loanTermType = 0;

        if(byMonthRadioButton.isChecked()) {
            loanTermType = 1;

            int minLoanTermIndex = monthSpinner1.getSelectedItemPosition();
            int maxLoanTermIndex = monthSpinner2.getSelectedItemPosition();

            // A minimum position after the maximum position is rejected. Equal positions are
            // accepted and give a single-term range.
            if(minLoanTermIndex > maxLoanTermIndex ) {
                toast("借款期限最小月份不能大于最大月份");
                return;
            } else {
                int minLoanTerm = durationSpinnerData.getValueAt(minLoanTermIndex);
                int maxLoanTerm = durationSpinnerData.getValueAt(maxLoanTermIndex);

                params.put("min_loan_term", String.valueOf(minLoanTerm));
                params.put("max_loan_term", String.valueOf(maxLoanTerm));
            }
        }

        // enable_term carries the term type: 1 when a month range was added above, 0 for unlimited
        // with no range fields.
        params.put("enable_term", String.valueOf(loanTermType));

        int enableRepayMethod = 0;

        if(repayMethodCheckBox.isChecked()) {
            enableRepayMethod = 1;

            int repayMethodIndex = repaySpinner.getSelectedItemPosition();

            // The selected position is turned back into the repay method value that indexOfValue
            // used when the screen was restored.
            params.put("repay_method", String.valueOf(repayTypeSpinnerData.getValueAt(repayMethodIndex).intValue()));
        }

        params.put("enable_repay_method", String.valueOf(enableRepayMethod));

        int enableReturnRate = 0;

        if(returnRateCheckBox.isChecked()) {
            enableReturnRate = 1;

            int minReturnRateIndex = interestSpinner1.getSelectedItemPosition();
            int maxReturnRateIndex = interestSpinner2.getSelectedItemPosition();

            if(minReturnRateIndex > maxReturnRateIndex) {
                toast("年化利率范围不正确");
                return;
            } else {
                // Positions convert back to whole percents, so positions 4 and 11 send 5 and 12.
                int minReturnRate = minReturnRateIndex + 1;
                int maxReturnRate = maxReturnRateIndex + 1;

                params.put("min_return_rate", String.valueOf(minReturnRate));
                params.put("max_return_rate", String.valueOf(maxReturnRate));
            }
        }

        params.put("enable_return_rate", String.valueOf(enableReturnRate));

        int enableOverdue = 0;

        if(overdueCheckBox.isChecked()) {
            enableOverdue = 1;

            int maxOverdueCountIndex = countSpinner.getSelectedItemPosition();

            params.put("max_overdue_count", String.valueOf(maxOverdueCountIndex));
        }

        params.put("enable_overdue_count", String.valueOf(enableOverdue));

        int enableCredit = 0;

        if(creditCheckBox.isChecked()) {
            enableCredit = 1;

            String minCreditString = creditFromEditText.getText().toString();
            String maxCreditString = creditToEditText.getText().toString();

            // Each bound must parse as an int, and the first bound that fails gets focus. On
            // success the typed text, not the parsed number, is what gets sent.
            try {
                Integer.valueOf(minCreditString);
            } catch (Exception e) {
                toast("信用积分范围不正确");
                creditFromEditText.requestFocus();
                return;
            }

            try {
                Integer.valueOf(maxCreditString);
            } catch (Exception e) {
                toast("信用积分范围不正确");
                creditToEditText.requestFocus();
                return;
            }

            params.put("min_credit_score", minCreditString);
            params.put("max_credit_score", maxCreditString);
        }

        params.put("enable_credit_score", String.valueOf(enableCredit));

        // The map goes to the task, which adds the token on its background thread before posting.
        new DataAsyncTask().execute(params);
    }

    /**
     * Handles codes from the server response; code 1 is also used locally when no response
     * arrives. Code 2 goes to tokenInvalid, and unlisted codes fall back to the base activity's
     * handling.
     */
    @Override
    public void error(int error) {
        switch (error) {
            case 1:
                toast("服务器内部错误");
                break;
            case 2:
                tokenInvalid();
                break;
            case 3:
                toast("投标金额设置不能低于50元");
                break;

            default:
                super.error(error);
                break;
        }
    }

    /**
     * The response body is not read. On success the application-wide autoInvestActivityRefresh
     * flag is raised for other code to read, and the screen closes.
     */
    private void processData(JSONObject res) {
        toast("设置成功");
        MyApplication.getInstance().autoInvestActivityRefresh = true;
        onBackPressed();
    }

    /**
     * Posts one params map. onPreExecute shows the navigator's loading indicator, doInBackground
     * adds the token and posts, and onPostExecute dispatches the result and hides the indicator.
     */
    private class DataAsyncTask extends AsyncTask<Map<String, String>, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Map<String, String>... input) {
            Map<String, String> params = input[0];

            MyApplication application = MyApplication.getInstance();
            // The token is put into the caller's map itself, so every request from this screen
            // carries the application's current token.
            params.put("token", application.getToken());

            JSONObject res = DataService.postData(DataService.DO_AUTO_INVEST, params);

            // A missing response is reported as code 1. onPostExecute then skips dispatch, because
            // res is null.
            if(res == null) {
                error(1);
            }

            return res;
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            if(res != null) {
                try {
                    // When has_error is true, error_code goes to error. A response missing either
                    // key throws JSONException, which is only logged here.
                    if(res.getBoolean("has_error")) {
                        error(res.getInt("error_code"));
                    } else {
                        processData(res);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }


            // The indicator is hidden on every path, including null and malformed responses.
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
}
