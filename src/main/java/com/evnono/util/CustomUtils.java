/*
 * Small helpers for checking form input and for turning numbers from the server into display text.
 */
package com.evnono.util;

import android.widget.EditText;
import android.widget.Toast;

import java.text.DecimalFormat;

public class CustomUtils {

    /** The field's text, or null after toasting msg when it is empty. */
    public static String editTextNotEmpty(EditText editText, String msg) {
        String text = editText.getText().toString();
        // Only an empty string fails the check, so spaces alone count as text.
        if (text.length() == 0) {
            Toast.makeText(editText.getContext(), msg, Toast.LENGTH_SHORT).show();
            return null;
        }
        return text;
    }

    /** A rate given as a fraction: 0.12 gives "12%", 0.125 gives "12.5%". */
    public static String decimal2Percent(double value) {
        return new DecimalFormat("0.##%").format(value);
    }

    /** A duration in months; below 1 it is a day loan, counted as 30 days a month. */
    public static String parseMonth(double months) {
        // For example, 0.5 becomes Math.round(15.0) = 15, giving "15天". 1.5 gives "1.5个月" and 3
        // gives "3个月", because the pattern drops trailing zeros.
        if (months < 1) {
            return Math.round(months * 30) + "天";
        }
        return new DecimalFormat("0.##").format(months) + "个月";
    }

    /** Turns the server's line breaks (&lt;br&gt;, \r\n) into '\n'. null stays null. */
    public static String repalceEnter(String text) {
        if (text == null) {
            return null;
        }
        // The first replace matches br tags with or without a slash, in any case. Each \r\n is
        // then reduced to one \n so it counts as a single break.
        return text.replaceAll("(?i)<br\\s*/?>", "\n").replace("\r\n", "\n");
    }
}
