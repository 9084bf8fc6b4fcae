/*
 * Keeps one process-wide list of registered activities and finishes them together. add and killAll
 * synchronize on the single instance, so a registration and a shutdown never interleave.
 */
package com.evnono.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Every activity that registers itself, so the app can close them all on exit.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    /**
     * Weak references let an activity be collected once it is destroyed. killAll skips entries
     * that have already been cleared.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void add(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    public synchronized void killAll() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is emptied after every killAll, so a later killAll only affects activities
        // added since then.
        activities.clear();
    }
}
