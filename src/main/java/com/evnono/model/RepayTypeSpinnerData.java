/*
 * Supplies the fixed repayment choices for SpinnerData, with codes and labels held as two parallel
 * static lists.
 */
package com.evnono.model;

import java.util.ArrayList;
import java.util.List;

public class RepayTypeSpinnerData extends SpinnerData<Integer, String> {
	private static List<Integer> values = new ArrayList<Integer>();
	private static List<String> labels = new ArrayList<String>();
	
	static {
		// Each value and its label must be added together, because SpinnerData matches them by
		// index: 1 sits at index 0 and 2 at index 1.
		values.add(1);
		labels.add("按月等额本息");
		values.add(2);
		labels.add("按月还息到期还本");
	}
		
	@Override
	public List<String> getLabels() {
		// The static lists are returned directly and are shared by every instance.
		return labels;
	}

	@Override
	public List<Integer> getValues() {
		return values;
	}
}
