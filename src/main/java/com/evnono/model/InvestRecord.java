/*
 * Holds one bid on a listing, parsed from JSON, and exposes the bidder, a ￥-prefixed two-decimal
 * amount and the bid date for display.
 */
package com.evnono.model;

import com.evnono.util.MoneyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestRecord {
	
	public double bidAmount;
	public String bidDate;
	public String bidder;
	public String id;
	public String sort;
	
	public static InvestRecord generateModel(JSONObject jo) {
		InvestRecord item = new InvestRecord();
		try { item.id = jo.getString("id"); 					} catch (JSONException e) {};
		try { item.bidder = jo.getString("bidder"); 			} catch (JSONException e) {}
		try { item.bidAmount = jo.getDouble("bid_amount"); 		} catch (JSONException e) {}
		try { item.bidDate = jo.getString("bid_date"); 			} catch (JSONException e) {}
		// sort alone gets a fallback: when the key is absent or unreadable it becomes "无". Every
		// other missing field stays null or 0.
		try { item.sort = jo.getString("sort"); 				} catch (JSONException e) {item.sort = "无";}
	    return item;
	}
		
	public String getInvestor() {
		return bidder;
	}
	  
	public String getNumber() {
		return "￥"+MoneyUtil.formatWithTwoDecimalOrEmpty(bidAmount);
	}
	  
	public String getDate() {
		return bidDate;
	}
	  
}
