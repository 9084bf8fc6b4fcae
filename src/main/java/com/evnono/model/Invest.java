/*
 * Holds one investment or loan listing as plain public fields and builds it from a JSON object in
 * one of two key layouts. generateModel reads the snake_case keys of the fuller record.
 * generateModel2 reads a listing layout in which the title comes from name, the rate from
 * borrow_apr, and the repayment text from a numeric borrow_style looked up in InvestRepayType. The
 * label getters then turn the parsed numbers into display strings through CustomUtils and
 * MoneyUtil. Fields a layout does not carry keep Java defaults, 0 for numbers and null for
 * strings.
 */
package com.evnono.model;

import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Invest implements Serializable  {
	public static final String TAG = "Invest";
	
	private static final long serialVersionUID = 1L;
	
	public String id;								//序号
	public String arrivalDate;
	public String borrowTime;
	public double currentPhase;							//当前期数
	public String imageUrl;
	public double incomeRate;
	public double interest;								//利息
	public double investmentAmount;
	public double investorIncome;
	public double loanAmount;
	public double loanDuration;							//借款期限
	public String loanInfo;
	public double loanLeftAmount;
	public String loanPurpose;							//标的名
	/**
	 * Read with getInt, so a fractional numeric value in the JSON is truncated rather than
	 * rejected.
	 */
	public int order;

	public double principal;							//我的剩余本金
	public double progressRate;
	public String repayArrivalDate;						//期待回款日期
	public double repaymentAmount;
	public String repaymentMethod;
	public double returnRate;							//年化收益
	public String status;

	public double totalArrivalAmount;					//期待回款
	public double totalPhase;							//总期数
	
	
    /**
     * Each key is read in its own try block, so a missing or unconvertible value leaves only that
     * field at its default and the rest are still filled. For example,
     * {"id":"7","principal":"abc"} gives id "7" and principal 0, because getDouble fails on "abc"
     * and the exception is swallowed. A numeric string such as "12.5" is accepted by getDouble and
     * parsed. No JSONException ever escapes, and a new object is always returned.
     */
    public static Invest generateModel(JSONObject jo) {
    	Invest one = new Invest();
        try { one.id = jo.getString("id"); 							} catch (JSONException e) {};
        try { one.totalArrivalAmount = jo.getDouble("total_arrival_amount");} catch (JSONException e) {};
        try { one.principal = jo.getDouble("principal"); 			} catch (JSONException e) {};
        try { one.interest = jo.getDouble("interest"); 				} catch (JSONException e) {};
        try { one.arrivalDate = jo.getString("arrival_date"); 		} catch (JSONException e) {};
        try { one.currentPhase = jo.getDouble("current_phase"); 	} catch (JSONException e) {};
        try { one.totalPhase = jo.getDouble("total_phase"); 		} catch (JSONException e) {};
        try { one.loanDuration = jo.getDouble("loan_duration"); 	} catch (JSONException e) {};
        try { one.investorIncome = jo.getDouble("investor_income"); } catch (JSONException e) {};
        try { one.returnRate = jo.getDouble("return_rate"); 		} catch (JSONException e) {};
        try { one.progressRate = jo.getDouble("progress_rate");		} catch (JSONException e) {};
        
        try { one.loanLeftAmount = jo.getDouble("loan_left_amount");} catch (JSONException e) {};
        try { one.loanAmount = jo.getDouble("loan_amount"); 		} catch (JSONException e) {};
        try { one.incomeRate = jo.getDouble("income_rate"); 		} catch (JSONException e) {};
        try { one.loanInfo = jo.getString("loan_info"); 			} catch (JSONException e) {};
        try { one.repaymentMethod = jo.getString("repayment_method");} catch (JSONException e) {};
        try { one.status = jo.getString("status"); 					} catch (JSONException e) {};
        try { one.imageUrl = jo.getString("image_url"); 			} catch (JSONException e) {};
        try { one.loanPurpose = jo.getString("loan_purpose"); 		} catch (JSONException e) {};
        try { one.repaymentAmount = jo.getDouble("repayment_amount");} catch (JSONException e) {};
        try { one.investmentAmount = jo.getDouble("investment_amount");} catch (JSONException e) {};
        try { one.borrowTime = jo.getString("borrow_time");			} catch (JSONException e) {};
        try { one.order = jo.getInt("order");						} catch (JSONException e) {};
        return one;
    }
    
    /**
     * 第二种格式，name 字段作为标的名
     */
    public static Invest generateModel2(JSONObject jo) {
    	// Only the listing keys are read here, so interest, principal, both phase counts and all
    	// dates stay at their defaults.
    	Invest one = new Invest();
        try { one.id = jo.getString("id"); 							} catch (JSONException e) {};
        try { one.loanPurpose = jo.getString("name");		 		} catch (JSONException e) {};
        try { one.imageUrl = jo.getString("image_url"); 			} catch (JSONException e) {};
        try { one.loanAmount = jo.getDouble("loan_amount"); 		} catch (JSONException e) {};
        try { one.loanLeftAmount = jo.getDouble("loan_left_amount");} catch (JSONException e) {};
        try { one.progressRate = jo.getDouble("progress_rate");		} catch (JSONException e) {};
        try { one.returnRate = jo.getDouble("borrow_apr"); 			} catch (JSONException e) {};
        try { one.loanDuration = jo.getDouble("loan_duration"); 	} catch (JSONException e) {};
        // borrow_style must be an integer. A code InvestRepayType does not hold, such as 1, comes
        // back as null without any exception. A missing or non-numeric key also leaves
        // repaymentMethod null, through the catch.
        try { one.repaymentMethod = InvestRepayType.getString(jo.getInt("borrow_style"));
        														 	} catch (JSONException e) {};
        try { one.repaymentAmount = jo.getDouble("repayment_amount");} catch (JSONException e) {};
        try { one.incomeRate = jo.getDouble("income_rate"); 		} catch (JSONException e) {};
        try { one.loanInfo = jo.getString("loan_info"); 			} catch (JSONException e) {};
        return one;
    }
    
    /**
     * returnRate is passed to CustomUtils.decimal2Percent exactly as parsed, with no scaling here.
     */
    public String getReturnRateLabel(){
    	return CustomUtils.decimal2Percent(returnRate);
    }
    
    /**
     * Despite the getter name, this returns the text from CustomUtils.parseMonth, not the stored
     * double.
     */
    public String getLoanDuration(){
    	return CustomUtils.parseMonth(loanDuration);
    }
    public String getTotalArrivalAmountLabel(){
    	return "￥"+MoneyUtil.formatWithTwoDecimalOrEmpty(totalArrivalAmount);
    }
    public String getPrincipalLabel(){
    	return "￥"+MoneyUtil.formatWithTwoDecimalOrEmpty(principal);
    }
    public String getInterestLabel(){
    	return "￥"+MoneyUtil.formatWithTwoDecimalOrEmpty(interest);
    }
    /**
     * Both phase counts are doubles, so they go through the money formatter and come out as
     * current/total.
     */
    public String getPhaseLabel(){
    	return MoneyUtil.formatWithTwoDecimalOrEmpty(currentPhase) + "/" + MoneyUtil.formatWithTwoDecimalOrEmpty(totalPhase);
    }
    
    /**
     * Unlike the other amount labels, this one calls formatWithTwoDecimal instead of the OrEmpty
     * variant.
     */
    public String getInvestmentAStringLabel(){
    	return "￥"+MoneyUtil.formatWithTwoDecimal(investmentAmount);
    }
    
}
