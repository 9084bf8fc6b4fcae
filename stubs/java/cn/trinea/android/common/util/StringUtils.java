/*
 * A small working stand-in for cn.trinea.android.common.util.StringUtils of the trinea
 * android-common library, written from its one caller (NewsDetailActivity): only isBlank.
 */
package cn.trinea.android.common.util;

public class StringUtils {

    /** True for null, "" and text of spaces only. */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
