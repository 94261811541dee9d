// Stand-in for Google Play's in-app update options (see AppUpdateManager).
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    private AppUpdateOptions() {
    }

    /**
     * The update type is dropped here.
     */
    public static AppUpdateOptions defaultOptions(int appUpdateType) {
        return new AppUpdateOptions();
    }
}
