package com.zalvera.nativeservices.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Built-in lifecycle listener: Unity is active while the launch activity is resumed, and what was
 * queued for Unity meanwhile is delivered when it resumes.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile so that threads other than the one running lifecycle callbacks see the latest
     * value.
     */
    static volatile boolean isUnityActive;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (CoreUtils.isLaunchActivity(activity)) {
            isUnityActive = true;
            // The flag is set before queued items are delivered, so work run during delivery
            // already sees Unity as active.
            CoreUtils.unityResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (CoreUtils.isLaunchActivity(activity)) {
            // Other activities of the app never change the flag; only pausing the launch activity
            // clears it.
            isUnityActive = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
