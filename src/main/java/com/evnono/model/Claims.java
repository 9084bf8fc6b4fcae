/*
 * Maps one claim object, with the server's snake_case keys, onto camelCase public fields;
 * generateModel is the only builder and never lets a JSONException out.
 */
package com.evnono.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A claim (债权) as the "debting" lists send it. Each key is read on its own; a missing one keeps
 * the default.
 */
public class Claims {
    public String id;                           // 债权（转让）记录号
    public String investId;                     // 借款标号 borrow_nid
    public String borrowName;
    public String name;
    public String username;
    public String buyUserName;
    public double account;                      // 债权金额
    public double loanDuration;                 // 月，小于 1 为天标
    public double borrowApr;
    public int borrowStyle;
    public int borrowPeriod;
    public int waitTimes;
    public String norepayNumBorrowPeriod;       // 未还期数/总期数
    public double recoverAccountAll;
    public double recoverAccountYes;
    public double recoverAccountWait;
    public double recoverAccountYesAll;
    public double recoverAccountCapitalWait;
    public double recoverAccountInterestWait;
    public double changeAccount;
    public String repayLastTime;
    public String borrowSuccessTime;
    public String buyTime;
    public String addTime;

    /**
     * jo must not be null: that raises a NullPointerException, which the per-key catches do not
     * cover. A key present with the wrong type, such as text that is not a number for a double
     * field, also throws JSONException and leaves the default, 0 or null.
     */
    public static Claims generateModel(JSONObject jo) {
        Claims one = new Claims();
        try { one.id = jo.getString("id"); } catch (JSONException e) {}
        try { one.investId = jo.getString("borrow_nid"); } catch (JSONException e) {}
        try { one.borrowName = jo.getString("borrow_name"); } catch (JSONException e) {}
        try { one.name = jo.getString("name"); } catch (JSONException e) {}
        try { one.username = jo.getString("username"); } catch (JSONException e) {}
        try { one.buyUserName = jo.getString("buy_username"); } catch (JSONException e) {}
        // Amounts are read as double, so a missing amount and a real zero look alike: both end as
        // 0.0.
        try { one.account = jo.getDouble("account"); } catch (JSONException e) {}
        try { one.loanDuration = jo.getDouble("loan_duration"); } catch (JSONException e) {}
        try { one.borrowApr = jo.getDouble("borrow_apr"); } catch (JSONException e) {}
        // getInt accepts a number with a fraction and cuts it, so 3.7 becomes 3 instead of
        // failing.
        try { one.borrowStyle = jo.getInt("borrow_style"); } catch (JSONException e) {}
        try { one.borrowPeriod = jo.getInt("borrow_period"); } catch (JSONException e) {}
        try { one.waitTimes = jo.getInt("wait_times"); } catch (JSONException e) {}
        try { one.norepayNumBorrowPeriod = jo.getString("norepay_num_borrow_period"); } catch (JSONException e) {}
        // Each recover_account_* figure is taken as sent; none is derived from the others here.
        try { one.recoverAccountAll = jo.getDouble("recover_account_all"); } catch (JSONException e) {}
        try { one.recoverAccountYes = jo.getDouble("recover_account_yes"); } catch (JSONException e) {}
        try { one.recoverAccountWait = jo.getDouble("recover_account_wait"); } catch (JSONException e) {}
        try { one.recoverAccountYesAll = jo.getDouble("recover_account_yes_all"); } catch (JSONException e) {}
        try { one.recoverAccountCapitalWait = jo.getDouble("recover_account_capital_wait"); } catch (JSONException e) {}
        try { one.recoverAccountInterestWait = jo.getDouble("recover_account_interest_wait"); } catch (JSONException e) {}
        try { one.changeAccount = jo.getDouble("change_account"); } catch (JSONException e) {}
        // Dates and times stay plain strings with no parsing, so their format is whatever the JSON
        // holds.
        try { one.repayLastTime = jo.getString("repay_last_time"); } catch (JSONException e) {}
        try { one.borrowSuccessTime = jo.getString("borrow_success_time"); } catch (JSONException e) {}
        try { one.buyTime = jo.getString("buy_time"); } catch (JSONException e) {}
        try { one.addTime = jo.getString("add_time"); } catch (JSONException e) {}
        // Returned even when every read failed, in which case all fields hold their defaults.
        return one;
    }
}
