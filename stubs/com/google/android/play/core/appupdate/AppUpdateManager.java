// Stand-in for Google Play's in-app update (the Play store service is not rebuilt). The store has
// nothing new for this app: no update is available unless a test's own call makes one available.
// The update flow of an available update completes with RESULT_OK.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private static boolean updateAvailable;

    AppUpdateManager() {
    }

    /**
     * For tests only: makes the stand-in store offer an update, or stop offering it.
     */
    public static void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(updateAvailable
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE), null);
    }

    /**
     * Ignores its arguments and returns RESULT_OK at once; Play shows its update screen first.
     */
    public Task<Integer> startUpdateFlow(AppUpdateInfo appUpdateInfo, Activity activity, AppUpdateOptions options) {
        return new Task<>(Activity.RESULT_OK, null);
    }
}
