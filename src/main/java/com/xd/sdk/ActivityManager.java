/*
 * Keeps a process-wide singleton list of activities, oldest first. Other SDK code adds to it, asks
 * it for the current activity, and finishes activities by class. Nothing here removes an activity
 * that finishes on its own, so currentActivity skips entries that are finishing.
 */
package com.xd.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that the SDK works on (the game's and its own screens), newest last.
 */
public class ActivityManager {

    private static final ActivityManager instance = new ActivityManager();

    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        // Removing first keeps one entry per activity and moves a re-added activity to the newest
        // end.
        activities.remove(activity);
        activities.add(activity);
    }

    /**
     * Finishes and drops every activity of that class.
     */
    public void finishActivity(Class<?> cls) {
        // This loops over a copy, because removing from the list while iterating it directly would
        // throw ConcurrentModificationException.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (cls.isInstance(activity)) {
                activities.remove(activity);
                activity.finish();
            }
        }
    }

    /**
     * The newest activity that is not finishing, or null.
     */
    public Activity currentActivity() {
        // The search walks from the newest end. With [game, screen] and the screen finishing, the
        // game is returned.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }
}
