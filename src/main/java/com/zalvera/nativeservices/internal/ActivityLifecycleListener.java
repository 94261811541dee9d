/*
 * Tracks the launch activity's lifecycle and keeps process-wide static state: start and pause
 * times, an active flag, window and display size, density, keyboard, multi-window mode and the
 * cutout safe area. When the launch activity is created it records the start time, hooks
 * configuration and layout changes, subscribes a runtime receiver and reads the initial display
 * metrics. Resume and pause flip the active flag and wake threads blocked in
 * waitForActiveApplication. Configuration or layout changes recompute the state and send an
 * "OnConfigurationChanged" JSON message to Unity only when some value changed. As an init listener
 * it also sets up notification channels, shortcuts and ANR handling from the settings object.
 */
package com.zalvera.nativeservices.internal;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.anr.ANRController;
import com.zalvera.nativeservices.core.ApplicationInitListener;
import com.zalvera.nativeservices.core.CoreUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as permanent application activity lifecycle listener. Holds current display and window state.
 */


public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks,
        ComponentCallbacks, View.OnLayoutChangeListener, ApplicationInitListener {
    private final static String TAG = "NativeLifecycleListener";

    /**
     * A pause longer than this minute makes the next resume replace the activity intent with a
     * fresh launch intent.
     */
    private final static long MINIMUM_SESSION_PERIOD_MS = 60000;

    // time in milliseconds when launch activity was created
    private static long mApplicationStartTime;

    // time in milliseconds when launch activity was last paused
    private static long mApplicationPauseTime;
    /**
     * Written only under notifyMutex and read in the waitForActiveApplication loop.
     */
    private static boolean mApplicationActive;

    private static int mDisplayWidth;
    private static int mDisplayHeight;
    private static int mWindowWidth;
    private static int mWindowHeight;
    private static int mDisplayDensity;
    private static int mDisplayPhysicalDpi;

    /**
     * Safe area as fractions of the window, left and top plus right and bottom; the default (0, 0,
     * 1, 1) covers the whole window.
     */
    private static RectF mSafeInset;

    /**
     * Kept per instance and compared with each new configuration to detect changes.
     */
    private boolean mHasQwertyKeyboard;
    private boolean mIsInMultiWindowMode;

    /**
     * Created in onActivityCreated; resume and pause use it without a null check, so they rely on
     * creation having run first for the launch activity.
     */
    private NativeServicesRuntimeReceiver mRuntimeReceiver;

    private static final Object notifyMutex = new Object();

    /**
     * Seeds the static fields from system resources so the getters return values before the launch
     * activity exists. Display width and height are not set here and stay 0 until the launch
     * activity is created. Each new instance overwrites these statics.
     */
    public ActivityLifecycleListener() {
        Resources resources = Resources.getSystem();
        DisplayMetrics dm = resources.getDisplayMetrics();
        mWindowWidth = dm.widthPixels;
        mWindowHeight = dm.heightPixels;
        mDisplayDensity = dm.densityDpi;
        // Physical dpi is the rounded mean of x and y dpi: 400.5 and 401.3 give 801.8 / 2 = 400.9,
        // which rounds to 401.
        mDisplayPhysicalDpi = Math.round((dm.xdpi + dm.ydpi) / 2.0f);
        mSafeInset = new RectF(0, 0, 1, 1);
    }

    /**
     * Gets application start time.
     *
     * @return start time in milliseconds or 0 if application is not started yet
     */
    public static long getApplicationStartTime() {
        return mApplicationStartTime;
    }

    /**
     * Gets application lifetime.
     *
     * @return lifetime in milliseconds or 0 if application is not started yet
     */
    public static long getApplicationLifeTime() {
        // A start at 1000 ms with the clock now at 61000 ms gives 60000; before the start time is
        // set, the result is 0.
        return mApplicationStartTime > 0 ? System.currentTimeMillis() - mApplicationStartTime : 0;
    }

    /**
     * Gets current window width.
     *
     * @return window width in pixels
     */
    public static int getWindowWidth() {
        return mWindowWidth;
    }

    /**
     * Gets current window height.
     *
     * @return window height in pixels
     */
    public static int getWindowHeight() {
        return mWindowHeight;
    }

    /**
     * Gets current physical display width.
     *
     * @return display width in pixels
     */
    public static int getDisplayWidth() {
        return mDisplayWidth;
    }

    /**
     * Gets current physical display height.
     *
     * @return display height in pixels
     */
    public static int getDisplayHeight() {
        return mDisplayHeight;
    }

    public static int getDisplayDensity() {
        return mDisplayDensity;
    }

    public static int getDisplayPhysicalDpi() {
        return mDisplayPhysicalDpi;
    }

    public static boolean isApplicationActive() {
        return mApplicationActive;
    }

    public static RectF getSafeInset() {
        // Returns the shared RectF itself; onConfigurationChanged replaces this reference rather
        // than changing the object.
        return mSafeInset;
    }

    /**
     * Waits for application activation.
     */
    public static void waitForActiveApplication() {
        synchronized (notifyMutex) {
            // The flag is rechecked after every wake because pause also calls notifyAll. An
            // interrupt is logged and waiting continues, so calling this on the main thread would
            // block the very callback that sets the flag.
            while (!isApplicationActive()) {
                try {
                    notifyMutex.wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "Failed to wait application activate", ex);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        if (CoreUtils.isLaunchActivity(activity)) {
            // Both times start at now, so the first resume never counts as coming back from a long
            // pause.
            mApplicationPauseTime = mApplicationStartTime = System.currentTimeMillis();
            // Registering this object routes onConfigurationChanged and onLowMemory to it.
            activity.registerComponentCallbacks(this);

            View layoutView = activity.findViewById(android.R.id.content);
            if (layoutView != null) {
                // Layout changes trigger a recheck even when the configuration does not change,
                // for example when the window is resized.
                layoutView.addOnLayoutChangeListener(this);
            }

            mRuntimeReceiver = new NativeServicesRuntimeReceiver();
            mRuntimeReceiver.subscribe(activity);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Multi-window mode is queried only on API 24 and above; below that it stays
                // false.
                mIsInMultiWindowMode = activity.isInMultiWindowMode();
            }

            final Configuration configuration = activity.getResources()
                    .getConfiguration();
            // A QWERTY keyboard counts only when a hardware keyboard is present and not hidden.
            mHasQwertyKeyboard = configuration.keyboard ==
                    Configuration.KEYBOARD_QWERTY &&
                    configuration.hardKeyboardHidden ==
                            Configuration.HARDKEYBOARDHIDDEN_NO;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (manager != null) {
                    Display display = manager.getDefaultDisplay();
                    DisplayMetrics dm = new DisplayMetrics();
                    // Real metrics and size cover the full display including system bars, unlike
                    // the Resources metrics read in the constructor.
                    display.getRealMetrics(dm);
                    Point point = new Point();
                    display.getRealSize(point);

                    mDisplayDensity = dm.densityDpi;
                    mDisplayWidth = point.x;
                    mDisplayHeight = point.y;
                    mDisplayPhysicalDpi = Math.round((dm.xdpi + dm.ydpi) / 2f);
                }
            }

            Utils.tryEnableStrictMode(activity);

            // Pass Unity command line arguments through the activity intent
            String cmdLine = UnitySettingsInitializer.getUnityCmdArguments(activity.getApplicationContext());
            if (!TextUtils.isEmpty(cmdLine)) {
                Log.d(TAG, "Unity command line arguments: " + cmdLine);
                // The arguments are added to the activity intent as the "unity" extra, and only
                // when non-empty.
                activity.getIntent().putExtra("unity", cmdLine);
            }

            // Update Unity settings
            UnitySettingsInitializer.update(activity);

            // Send saved ANR reports
            ANRController.sendSavedAnrs(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (CoreUtils.isLaunchActivity(activity)) {
            // On API 28 and above, SHORT_EDGES lets the window draw into the cutout area along the
            // short edges.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                if (attributes == null) attributes = new WindowManager.LayoutParams();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(attributes);
            }

            // Subscribes again on every resume because pause unsubscribes.
            mRuntimeReceiver.subscribe(activity);

            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Clears every notification this app has posted once the launch activity returns
                // to the foreground.
                manager.cancelAll();
            }

            synchronized (notifyMutex) {
                // Setting the flag and waking waiters under the same monitor means a waiter cannot
                // check the flag between the two steps and miss the change.
                mApplicationActive = true;
                notifyMutex.notifyAll();
            }

            // Forces a recheck of state that may have changed while paused; a message is sent only
            // if some value differs.
            onConfigurationChanged(activity.getResources().getConfiguration());

            // reset activity intent after a long pause
            if (System.currentTimeMillis() - mApplicationPauseTime > MINIMUM_SESSION_PERIOD_MS) {
                // Paused at 0 ms and resumed at 61000 ms: 61000 > 60000, so the intent is replaced
                // by a new launch intent and the extras of the earlier launch are dropped.
                activity.setIntent(activity.getPackageManager().
                        getLaunchIntentForPackage(activity.getPackageName()));
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (CoreUtils.isLaunchActivity(activity)) {
            // Mirrors the subscribe call in onActivityResumed.
            mRuntimeReceiver.unsubscribe(activity);
            synchronized (notifyMutex) {
                mApplicationActive = false;
                notifyMutex.notifyAll();
            }

            // The next resume compares against this time to decide whether to reset the intent.
            mApplicationPauseTime = System.currentTimeMillis();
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
        if (CoreUtils.isLaunchActivity(activity)) {
            // Undoes the registrations made in onActivityCreated; the runtime receiver is left as
            // it is.
            activity.unregisterComponentCallbacks(this);
            View layoutView = activity.findViewById(android.R.id.content);
            if (layoutView != null) {
                layoutView.removeOnLayoutChangeListener(this);
            }
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout changes reuse the configuration path with the view's current configuration.
        onConfigurationChanged(view.getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads Unity's current activity rather than the activity that raised the event. With no
        // Unity activity, nothing is checked, changed or sent.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        // Collects whether any tracked value changed during this pass.
        boolean display = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                mIsInMultiWindowMode != activity.isInMultiWindowMode()) {
            mIsInMultiWindowMode = activity.isInMultiWindowMode();
            display = true;
        }

        boolean hasQwertyKeyboard = newConfig.keyboard ==
                Configuration.KEYBOARD_QWERTY &&
                newConfig.hardKeyboardHidden ==
                        Configuration.HARDKEYBOARDHIDDEN_NO;
        if (hasQwertyKeyboard != mHasQwertyKeyboard) {
            mHasQwertyKeyboard = hasQwertyKeyboard;
            display = true;
        }

        View decorView = activity.getWindow().getDecorView();
        // The decor view size is used as the window size and is 0 before the first layout.
        if (mWindowWidth != decorView.getWidth() || mWindowHeight != decorView.getHeight()) {
            mWindowWidth = decorView.getWidth();
            mWindowHeight = decorView.getHeight();
            display = true;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            RectF safeInset = new RectF(0, 0, 1, 1);
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout cutout = windowInsets.getDisplayCutout();
                if (cutout != null) {
                    // Window 1080 x 2340 with top inset 80 and other insets 0 gives (0, 0, 1, 1 -
                    // 80 / 2340 ≈ 0.966). The top value comes from the bottom inset and the bottom
                    // value from the top inset.
                    safeInset = new RectF((float) cutout.getSafeInsetLeft() / decorView.getWidth(),
                            (float) cutout.getSafeInsetBottom() / decorView.getHeight(),
                            1f - (float) cutout.getSafeInsetRight() / decorView.getWidth(),
                            1f - (float) cutout.getSafeInsetTop() / decorView.getHeight());
                }
            }

            // RectF.equals compares all four coordinates, so any inset change counts as a change.
            if (!safeInset.equals(mSafeInset)) {
                mSafeInset = safeInset;
                display = true;
            }
        }

        // Uses the same real-size reading as creation, so a change of display size, density or dpi
        // is detected here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                Display screenDisplay = manager.getDefaultDisplay();
                Point point = new Point();
                DisplayMetrics metrics = new DisplayMetrics();
                screenDisplay.getRealSize(point);
                screenDisplay.getRealMetrics(metrics);

                if (point.x != mDisplayWidth || point.y != mDisplayHeight) {
                    mDisplayWidth = point.x;
                    mDisplayHeight = point.y;
                    display = true;
                }

                if (mDisplayDensity != metrics.densityDpi) {
                    mDisplayDensity = metrics.densityDpi;
                    display = true;
                }

                int dpi = Math.round((metrics.xdpi + metrics.ydpi) / 2.0f);
                if (mDisplayPhysicalDpi != dpi) {
                    mDisplayPhysicalDpi = dpi;
                    display = true;
                }
            }
        }

        // The message carries every current value, not only the ones that changed; the safe inset
        // is sent as left, top, width and height.
        if (display) {
            try {
                final JSONObject configuration = new JSONObject();
                final JSONObject metrics = new JSONObject();
                final JSONObject safeInset = new JSONObject();

                safeInset
                        .put("left", mSafeInset.left)
                        .put("top", mSafeInset.top)
                        .put("width", mSafeInset.width())
                        .put("height", mSafeInset.height());

                metrics
                        .put("width", mWindowWidth)
                        .put("height", mWindowHeight)
                        .put("density", mDisplayDensity)
                        .put("physicalDpi", mDisplayPhysicalDpi)
                        .put("displayWidth", mDisplayWidth)
                        .put("displayHeight", mDisplayHeight)
                        .put("safeInset", safeInset);

                configuration
                        .put("inMultiWindowMode", mIsInMultiWindowMode)
                        .put("hasQwertyKeyboard", mHasQwertyKeyboard)
                        .put("displayMetrics", metrics);

                // sendUnityMessage queues the message when Unity is not active or has no handler
                // yet.
                CoreUtils.sendUnityMessage("OnConfigurationChanged", configuration.toString());
            } catch (JSONException ex) {
                Log.w(TAG, "Failed to serialize configuration", ex);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // The warning carries no payload.
        CoreUtils.sendUnityMessage("OnMemoryWarning", null);
    }

    @Override
    public void onInitialized(Application application) {
        // initialize notification channels
        Context context = application.getBaseContext();

        // One settings object is passed to all three setup steps.
        JSONObject settings = Utils.getSettingsObject(context);
        NotificationChannels.setup(context, settings);

        ApplicationShortcuts.setup(context, settings);
        ANRController.setup(context, settings);
    }
}
