/*
 * Month choices 1 to 12 are built once in a static block and shared by every instance; value and
 * label lists line up by index, so index 0 is 1 and "1个月".
 */
package com.evnono.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Loan terms for the auto-invest screen, in months: 1 to 12.
 */
public class DurationSpinnerData extends SpinnerData<Integer, String> {
    private static List<Integer> values = new ArrayList<Integer>();
    private static List<String> labels = new ArrayList<String>();

    static {
        for (int i = 1; i <= 12; i++) {
            values.add(i);
            labels.add(i + "个月");
        }
    }

    @Override
    public List<String> getLabels() {
        return labels;
    }

    @Override
    public List<Integer> getValues() {
        return values;
    }
}
