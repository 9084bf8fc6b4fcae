/*
 * Keeps the one Application object in a static field from onCreate on, so model code can reach a
 * Context and the shared flags without passing them around; registering itself for lifecycle
 * callbacks keeps startedActivities current.
 */
package com.evnono.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evnono.model.AccountInfo;

/**
 * The application: a static handle used as Context, flags shared between screens, and the count
 * of its activities that are started, which tells leaving the app from moving between its screens.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static MyApplication instance;

    public MainActivity mainActivity;
    public boolean shouldCheckGesture;
    public boolean accountActivityRefresh;
    public boolean autoInvestActivityRefresh;
    public boolean cardActivityRefresh;
    /**
     * Android starts the next activity before stopping the previous one, so moving from screen A
     * to screen B goes 1, 2, 1 and never reaches 0; only leaving the app brings it to 0.
     */
    public int startedActivities;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /** null when not logged in. */
    public String getToken() {
        // Reads through AccountInfo, which loads the stored account on first use.
        return AccountInfo.getInstance().token;
    }
}
