/*
 * A fund record; FundListAdapter shows its type, amount, balance and date.
 */
package com.evnono.model;

public class Fund {
    public String id;
    public String type;
    public double availableAmount;
    public String recordDate;
    public double amount;
}
