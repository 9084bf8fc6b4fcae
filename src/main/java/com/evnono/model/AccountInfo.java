/*
 * Keeps one lazily built AccountInfo whose public fields mirror the "account_info" preferences
 * file: getInstance loads them once, callers change fields and call save to write them all back,
 * and clear empties the file and reloads the defaults. Loading needs the MyApplication instance,
 * so the first call must come after the application's onCreate.
 */
package com.evnono.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnono.ui.MyApplication;

/**
 * The logged-in user and the gesture lock settings, kept in SharedPreferences.
 * backgroundTimestamp lives in memory only.
 */
public class AccountInfo {
    private static AccountInfo instance;

    public String token;
    public String nickname;
    public String userType;
    public double totalAmount;
    public double availableAmount;
    public double frozenAmount;
    public double unreceivedAmount;
    public String email;
    public String phone;
    public boolean hasRealNameVerification;
    public boolean hasMobileVerification;
    public boolean hasSetTradePassword;
    public boolean hasSetPasswordProtectionQuestion;
    public boolean hasBindBankCard;
    public String lastLoginTime;
    public String gesture;
    public long lockTime;
    /**
     * Never read by load or written by save, so it survives clear and starts at 0 in each process.
     */
    public long backgroundTimestamp;

    /**
     * Synchronized so two threads calling at once for the first time cannot build two instances or
     * load twice.
     */
    public static synchronized AccountInfo getInstance() {
        if (instance == null) {
            instance = new AccountInfo();
            instance.load();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences("account_info", Context.MODE_PRIVATE);
    }

    private void load() {
        SharedPreferences p = prefs();
        token = p.getString("token", null);
        nickname = p.getString("nickname", null);
        userType = p.getString("userType", null);
        // SharedPreferences has no double type, so amounts are kept as their raw IEEE bits, which
        // round-trips exactly; a missing key gives 0L, whose bits mean 0.0.
        totalAmount = Double.longBitsToDouble(p.getLong("totalAmount", 0));
        availableAmount = Double.longBitsToDouble(p.getLong("availableAmount", 0));
        frozenAmount = Double.longBitsToDouble(p.getLong("frozenAmount", 0));
        unreceivedAmount = Double.longBitsToDouble(p.getLong("unreceivedAmount", 0));
        email = p.getString("email", null);
        phone = p.getString("phone", null);
        hasRealNameVerification = p.getBoolean("hasRealNameVerification", false);
        hasMobileVerification = p.getBoolean("hasMobileVerification", false);
        hasSetTradePassword = p.getBoolean("hasSetTradePassword", false);
        hasSetPasswordProtectionQuestion = p.getBoolean("hasSetPasswordProtectionQuestion", false);
        hasBindBankCard = p.getBoolean("hasBindBankCard", false);
        lastLoginTime = p.getString("lastLoginTime", null);
        gesture = p.getString("gesture", null);
        lockTime = p.getLong("lockTime", 0);
    }

    public synchronized void save() {
        // All fields go into one editor, and commit writes them synchronously on the calling
        // thread; its boolean result is not checked, and a null string is passed as is, which load
        // reads back as null.
        prefs().edit()
                .putString("token", token)
                .putString("nickname", nickname)
                .putString("userType", userType)
                .putLong("totalAmount", Double.doubleToLongBits(totalAmount))
                .putLong("availableAmount", Double.doubleToLongBits(availableAmount))
                .putLong("frozenAmount", Double.doubleToLongBits(frozenAmount))
                .putLong("unreceivedAmount", Double.doubleToLongBits(unreceivedAmount))
                .putString("email", email)
                .putString("phone", phone)
                .putBoolean("hasRealNameVerification", hasRealNameVerification)
                .putBoolean("hasMobileVerification", hasMobileVerification)
                .putBoolean("hasSetTradePassword", hasSetTradePassword)
                .putBoolean("hasSetPasswordProtectionQuestion", hasSetPasswordProtectionQuestion)
                .putBoolean("hasBindBankCard", hasBindBankCard)
                .putString("lastLoginTime", lastLoginTime)
                .putString("gesture", gesture)
                .putLong("lockTime", lockTime)
                .commit();
    }

    /** Drops the account data and the gesture lock, here and in storage. */
    public synchronized void clear() {
        // The whole file is wiped, gesture and lockTime included, before load runs, so every field
        // then takes load's default: null, 0, 0.0 or false.
        prefs().edit().clear().commit();
        load();
    }

    /**
     * Does nothing beyond clear, so logging out also removes the gesture lock.
     */
    public void logout() {
        clear();
    }
}
