/*
 * Holds one withdrawal, parsed from JSON, with getters that give the bank, account, date and a
 * ￥-prefixed two-decimal amount.
 */
package com.evnono.model;

import com.evnono.util.MoneyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawRecord {
  
  public String id;
  
  public String bank;
  public String account;
  public double withdrawAmount;
  public String cashStatus;
  public String withdrawDate;
  
	public String getBank() {
		return bank;
	}

	public String getAccount() {
		return account;
	}

	public String getNumber() {
		return "￥"+MoneyUtil.formatWithTwoDecimalOrEmpty(withdrawAmount);
	}

	public String getDate() {
		return withdrawDate;
	}

	/**
	 * Unlike the other factories here, any missing or unconvertible key throws JSONException to
	 * the caller and no partial record is returned. All six keys must therefore be present and
	 * readable.
	 */
	public static WithdrawRecord generateModels(JSONObject jo) throws JSONException{
	    WithdrawRecord item = new WithdrawRecord();
	    item.id=jo.getString("id");
	    item.bank=jo.getString("bank");
	    item.account=jo.getString("account");
	    item.withdrawAmount=jo.getDouble("withdraw_amount");
	    item.cashStatus=jo.getString("cash_status");
	    item.withdrawDate=jo.getString("withdraw_date");
	    return item;
	}
  
}
