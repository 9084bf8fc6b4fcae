/*
 * Holds one auto-invest setting as numbers and builds the display strings from them; being
 * Serializable with a fixed serialVersionUID, it can be written out and read back as a whole.
 */
package com.evnono.model;

import com.evnono.util.MoneyUtil;

import java.io.Serializable;

/**
 * The user's auto-invest setting. A range applies only when its enable flag (loanTermType for
 * the term) is 1; otherwise its label reads "不限".
 */
public class AutoInvestSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    public int enableAutoBid;
    public int curPersonCount;
    public String queuingId;
    public double queuingAmount;
    public int bidType;                 // 1 按金额投标, 2 按余额投标
    public double bidAmount;
    public int enableReturnRate;
    public int minReturnRate;           // percent
    public int maxReturnRate;
    public int loanTermType;
    public int minLoanTerm;             // months
    public int maxLoanTerm;
    public int enableRepayMethod;
    public int repayMethod;             // RepayTypeSpinnerData values
    public int enableCreditScore;
    public int minCreditScore;
    public int maxCreditScore;
    public int enableOverdueCount;
    public int maxOverdueCount;

    public String getBidTypeLabel() {
        // Only 1 means by amount; any other value, 0 included, reads as 按余额投标.
        return bidType == 1 ? "按金额投标" : "按余额投标";
    }

    public String getBidAmountLabel() {
        return "￥" + MoneyUtil.formatWithTwoDecimalOrEmpty(bidAmount);
    }

    public String getReturnRateRangeLabel() {
        // With enableReturnRate 1, min 8 and max 12 this gives "8%-12%".
        return enableReturnRate == 1 ? minReturnRate + "%-" + maxReturnRate + "%" : "不限";
    }

    public String getLoanTermRangeLabel() {
        // With loanTermType 1, min 3 and max 6 this gives "3-6个月".
        return loanTermType == 1 ? minLoanTerm + "-" + maxLoanTerm + "个月" : "不限";
    }

    public String getRepayMethodLabel() {
        // Builds a new RepayTypeSpinnerData on each call to map repayMethod to its label.
        return enableRepayMethod == 1 ? new RepayTypeSpinnerData().getLabelOfValue(repayMethod) : "不限";
    }

    public String getCreditScoreLabel() {
        return enableCreditScore == 1 ? minCreditScore + "-" + maxCreditScore : "不限";
    }

    public String getOverdueCountLabel() {
        // With enableOverdueCount 1 and max 2 this gives "不超过2次".
        return enableOverdueCount == 1 ? "不超过" + maxOverdueCount + "次" : "不限";
    }
}
