/*
 * Maps the numeric repayment-style codes from listing JSON to display text; a code with no entry,
 * such as 1, yields null.
 */
package com.evnono.model;

import java.util.HashMap;
import java.util.Map;

public class InvestRepayType {

	private static Map<Integer, String> map = new HashMap<Integer, String>(){{
		put(0,"按月等额");
		put(2,"到期还本还息");
		put(3,"按月还息到期还本");
	}};

	public static String getString(int code){
		return map.get(code);
	}
}
