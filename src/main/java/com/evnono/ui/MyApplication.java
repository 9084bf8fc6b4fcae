package com.evnono.ui;

import android.app.Application;

import com.evnono.model.AccountInfo;

/**
 * The application: a static handle used as Context, and flags shared between screens.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public MainActivity mainActivity;
    public boolean shouldCheckGesture;
    public boolean accountActivityRefresh;
    public boolean autoInvestActivityRefresh;
    public boolean cardActivityRefresh;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** null when not logged in. */
    public String getToken() {
        return AccountInfo.getInstance().token;
    }
}
