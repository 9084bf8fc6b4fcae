/*
 * Shows the details of one loan for investing. The Invest either arrives as a serializable extra
 * and is shown at once, or is fetched by id through DataAsyncTask; processData turns the JSON
 * reply into an Invest and passes it to the same showData. showData fills the views and wires the
 * calculator, bid-record, materials and invest buttons. Those handlers read the shared invest
 * field, so they only have data after a load has succeeded. Investing needs a login token; without
 * one, a dialog offers LoginActivity instead.
 */
package com.evnono.ui.invest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.model.Invest;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.account.LoginActivity;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.CustomUtils;
import com.evnono.util.ImageViewUtil;
import com.evnono.util.MoneyUtil;
import com.evnono.widget.RoundProgressBar;
import com.evnono.widget.TopNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投资详情页
 */
public class InvestDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Frame 1 of the stack trace during static initialisation is this class's initializer, so TAG
     * holds the fully qualified class name.
     */
    public static final String TAG = Thread.currentThread().getStackTrace()[1].getClassName();
    public static final String EXTRA_KEY_INVEST = "invest"; // Intent extra name: Invest 对象
    public static final String EXTRA_KEY_INVEST_ID = "invest_id"; // Intent extra name: 标id
    PopupWindow pop;
    InterestCalculatorPopup calculatorPopup;
    TopNavigator topNav;
    ImageView photoImageView;

    TextView summaryTextView;
    Invest invest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invest_detail);

        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);

        Intent intent = getIntent();
        // A passed Invest object takes priority over the id extra; with neither extra present, an
        // error toast is shown and the page closes.
        invest = (Invest) intent.getSerializableExtra(EXTRA_KEY_INVEST);

        if (invest != null) { // 已传递 Invest 对象
            showData(invest);
        } else if (intent.hasExtra(EXTRA_KEY_INVEST_ID)) {
            // The request carries borrow_nid from the id extra and query_type "detail";
            // DataAsyncTask adds the token before posting.
            Map<String, String> params = new HashMap<String, String>();
            params.put("borrow_nid", intent.getStringExtra(EXTRA_KEY_INVEST_ID));
            params.put("query_type", "detail");
            new DataAsyncTask().execute(params);
        } else {
            toast("数据错误");
            onBackPressed();
        }
    }

    /**
     * 显示数据
     *
     * @param invest 投资对象
     */
    protected void showData(Invest invest) {
        ((TextView) findViewById(R.id.purpose)).setText(invest.loanPurpose);
        ((TextView) findViewById(R.id.amount)).setText("￥"
                + MoneyUtil.formatWithTwoDecimalOrEmpty(invest.loanAmount));
        ((TextView) findViewById(R.id.left_amount)).setText("￥"
                + MoneyUtil.formatWithTwoDecimalOrEmpty(invest.loanLeftAmount));
        ((TextView) findViewById(R.id.return_rate)).setText(CustomUtils
                .decimal2Percent(invest.returnRate));
        ((TextView) findViewById(R.id.duration)).setText(CustomUtils
                .parseMonth(invest.loanDuration));
        ((TextView) findViewById(R.id.repayment_method))
                .setText(invest.repaymentMethod);
        ((TextView) findViewById(R.id.income_rate)).setText(CustomUtils
                .decimal2Percent(invest.incomeRate));
        ((TextView) findViewById(R.id.investor_income)).setText("￥"
                + MoneyUtil.formatWithTwoDecimalOrEmpty(invest.investorIncome));
        ((TextView) findViewById(R.id.repayment_amount)).setText("￥"
                + MoneyUtil.formatWithTwoDecimalOrEmpty(invest.repaymentAmount));

        // progressRate is read on a 0–100 scale and truncated to int, so 87.6 shows as 87.
        RoundProgressBar progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        progressBar.setMax(100);
        progressBar.setProgress((int) invest.progressRate);
        photoImageView = (ImageView) findViewById(R.id.photo);
        ImageViewUtil.setImageFromUrl(photoImageView, invest.imageUrl);
        summaryTextView = (TextView) findViewById(R.id.summary);
        // With a null loanInfo the summary keeps whatever text the layout gives it.
        if (invest.loanInfo != null) {
            summaryTextView
                    .setText(CustomUtils.repalceEnter(invest.loanInfo));
        }
        findViewById(R.id.btn_calculator).setOnClickListener(this);
        findViewById(R.id.tbjl).setOnClickListener(this);
        findViewById(R.id.jkcl).setOnClickListener(this);

        // Below 100 percent the invest button gets a click listener. A fully funded loan only
        // turns the button grey and adds no listener, so tapping it does nothing.
        if (invest.progressRate < 100) {
            findViewById(R.id.do_invest).setOnClickListener(this);
        } else {
            Button btn = (Button) findViewById(R.id.do_invest);
            btn.setBackgroundColor(getResources().getColor(R.color.grey_middle));
        }

        // The main view is made visible only here, after every field has been set.
        findViewById(R.id.main_view).setVisibility(View.VISIBLE);
    }

    /**
     * 处理数据
     *
     * @param data 数据
     */
    private void processData(JSONObject data) {

        // The reply must hold a non-empty "data" array, and only its first element is used. A
        // missing or empty array shows a toast and leaves the page unfilled.
        JSONArray datas;
        try {
            datas = data.getJSONArray("data");
        } catch (JSONException e) {
            toast("数据错误");
            return;
        }

        if (datas.length() < 1) {
            toast("数据错误 ");
            return;
        }
        try {
            JSONObject item = datas.getJSONObject(0);
            if (item == null) {
                return;
            }
            // The result is stored in the invest field so the click handlers and the calculator
            // use the loaded loan.
            invest = Invest.generateModel2(item);
            showData(invest);
        } catch (JSONException e) {
            toast("数据错误 ");
            return;
        }
    }

    /**
     * 弹出收益计算器
     */
    private void popupCalculator() {
        // The calculator is built with the invest value current at its first use; later calls
        // reuse that same popup.
        if (calculatorPopup == null) {
            calculatorPopup = new InterestCalculatorPopup(this, invest);
        }
        calculatorPopup.showAtLocation((View)findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 去执行投资
     */
    private void goToDoInvest() {
        // A null token is treated as not logged in; LoginActivity is started with request code 1.
        if (MyApplication.getInstance().getToken() == null) {
            new AlertDialog.Builder(this)
                    .setTitle("未登录")
                    .setMessage("您未登录，请先登录")
                    .setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // start LoginActivity
                            transferForResult(LoginActivity.class, 1);
                        }
                    }).setNegativeButton("取消", null).show();
        } else {
            // start DoInvestActivity
            Intent intent = new Intent(this, DoInvestActivity.class);
            // The same extra key that this activity reads is used here, so DoInvestActivity
            // receives the whole Invest object.
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_KEY_INVEST, invest);
            intent.putExtras(bundle);
            transfer(DoInvestActivity.class, intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_calculator:
                popupCalculator();
                break;
            case R.id.jkcl:
                if (invest != null) {
                    Intent intent = new Intent(this, MateriaActivity.class);
                    // The two target screens take the id under different extra names: "extra_id"
                    // here and "id" for InvestRecordActivity.
                    intent.putExtra("extra_id", invest.id);
                    transfer(MateriaActivity.class, intent);
                }
                break;
            case R.id.tbjl:
                if (invest != null) {
                    Intent intent = new Intent(this, InvestRecordActivity.class);
                    intent.putExtra("id", invest.id);
                    transfer(InvestRecordActivity.class, intent);

                }
                break;
            case R.id.do_invest:
                goToDoInvest();
                break;
        }
    }

    /**
     * 加载投资详情的异步任务
     */
    private class DataAsyncTask extends AsyncTask<Map<String, String>, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Map<String, String>... args) {
            Map<String, String> params = args[0];
            // The token is added on the background thread to the same map that onCreate built.
            params.put("token", AccountInfo.getInstance().token);
            return DataService.postData(DataService.DEBTING, params);
        }

        @Override
        protected void onPostExecute(JSONObject res) {

            try {
                // A null reply is reported as error 1, and has_error passes the server's
                // error_code to error(). A JSON exception is only logged. In every case the
                // loading indicator is hidden afterwards.
                if (res == null) {
                    error(1);
                } else if (res.getBoolean("has_error")) {
                    error(res.getInt("error_code"));
                } else {

                    processData(res);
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
}
