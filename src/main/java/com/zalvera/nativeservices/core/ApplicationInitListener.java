package com.zalvera.nativeservices.core;

import android.app.Application;

/**
 * Implemented by an init class named in native_configs; called once when the provider starts.
 */
public interface ApplicationInitListener {
    /**
     * Receives the application once, when the provider starts.
     */
    void onInitialized(Application application);
}
