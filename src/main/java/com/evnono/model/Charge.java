/*
 * A charge record; ChargeListAdapter shows its type, amount and date.
 */
package com.evnono.model;

public class Charge {
    public String id;
    public String type;
    public String rechargeMethod;
    public double rechargeAmount;
    public String rechargeDate;
}
