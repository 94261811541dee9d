/*
 * Tracks the active network's type in a static field that any thread can read through
 * getNetworkType. subscribe registers for connectivity broadcasts on the given activity and reads
 * the state at once; each broadcast rereads it, and unsubscribe stops the updates.
 */
package com.zalvera.nativeservices.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the active network's type while the launch activity is subscribed.
 */
public class NativeServicesRuntimeReceiver extends BroadcastReceiver {
    private static volatile int networkType = -1;

    /**
     * Guards register and unregister so repeated subscribe or unsubscribe calls do nothing;
     * unregistering a receiver that is not registered would throw.
     */
    private boolean mSubscribed;

    public void subscribe(Activity activity) {
        if (mSubscribed) {
            return;
        }
        activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mSubscribed = true;
        updateNetworkType(activity);
    }

    public void unsubscribe(Activity activity) {
        if (mSubscribed) {
            activity.unregisterReceiver(this);
            mSubscribed = false;
        }
    }

    /**
     * @return the active network's type (ConnectivityManager.TYPE_*), or -1 when there is none
     */
    public static int getNetworkType() {
        return networkType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateNetworkType(context);
    }

    @SuppressWarnings("deprecation")
    private static void updateNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No connectivity service and no active network both give -1.
        networkType = info != null ? info.getType() : -1;
    }
}
