/*
 * Static helpers that the Unity side calls to reach Android and Google Play services through
 * UnityPlayer.currentActivity, returning values directly, as JSON strings or through a UnityAction
 * callback. Most methods read the current activity first and return null, 0, false or an error
 * callback when it is absent. Work that touches views or starts activities is posted with
 * runOnUiThread, so the caller gets control back before it happens. Session and disk queries share
 * getDefaultStorage. The strict-mode methods store a bit mask in the activity's preferences and
 * then apply it, so setStrictMode must run before tryEnableStrictMode can see a new value.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.PointerIcon;
import android.view.View;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    /**
     * Log tag for Logcat output; only local logging uses it, while errors meant for Unity go
     * through logE.
     */
    private static final String TAG = Utils.class.getSimpleName();

    private static final int APP_UPDATE_REQUEST_CODE = 1001;

    /**
     * Throwing here, not only keeping the constructor private, also stops instances made by
     * reflection.
     */
    private Utils() {
        throw new UnsupportedOperationException("Only static usage");
    }

    /**
     * Logs parametrized error for unity
     * @param format text message in format {0} {1} {2}
     * @param args message args list
     * @see MessageFormat for more details
     */
    public static void logE(String format, Object... args) {
        // MessageFormat fills the numbered placeholders, so logE("Failed {0}", "io") sends "Failed
        // io" to the Unity "OnError" handler; a single quote in the format starts quoted text and
        // is not printed as is.
        CoreUtils.sendUnityMessage("OnError", MessageFormat.format(format, args));
    }

    /**
     * Shows android toast with string message
     * @param message text to show in toast
     */
    public static void showToast(final String message) {
        // The toast is posted to the activity's UI thread so this method can be called from any
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Receives launch intent object array with action, data (launchURI) and extras keys
     * @return launch intent object array with action, data (launchURI) and extras keys
     */
    public static Object[] getLaunchIntent() {
        // The result is a flat array of key, value pairs, so the caller reads keys at even indices
        // and values at the following odd ones; null means there is no activity or no intent.
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent == null) {
                return null;
            }

            // The fixed keys "action" and "launchUri" are added first, and then every extra under
            // its own name.
            final List<Object> result = new ArrayList<Object>();
            // Receive action value
            if (!TextUtils.isEmpty(intent.getAction())) {
                result.add("action");
                result.add(intent.getAction());
            }

            // Receive full data string (deeplink may put here any uri schema)
            Uri data = intent.getData();
            if (data != null) {
                result.add("launchUri");
                result.add(data.toString());
            }

            // Receive all extras values
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Extras with an empty key or a null value are skipped so that every key keeps a
                // value next to it.
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (!TextUtils.isEmpty(key) && value != null) {
                        result.add(key);
                        result.add(value);
                    }
                }
            }

            // An intent with no action, data or extras gives an empty array, not null.
            return result.toArray();
        }
        return null;
    }

    /**
     * Serializes current session info in json
     * @return json representation of session info
     */
    public static String getSessionInfo() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return null;
        }
        // A JSONException stops filling at the failing put, and the object built so far is still
        // returned.
        JSONObject json = new JSONObject();
        try {
            json.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("osVersion", Build.VERSION.RELEASE);
            // The operator name is added only when the telephony service exists; otherwise the key
            // is absent.
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                json.put("networkOperator", manager.getNetworkOperatorName());
            }

            // The inset rectangle is reported as left, top, width and height; for example, left 0,
            // top 80, right 1080 and bottom 2320 become width 1080 and height 2240.
            RectF safeInset = ActivityLifecycleListener.getSafeInset();

            json.put("startTime", ActivityLifecycleListener.getApplicationStartTime());
            json.put("lifeTime", ActivityLifecycleListener.getApplicationLifeTime());
            json.put("networkType", NativeServicesRuntimeReceiver.getNetworkType());
            json.put("libVersion", "4.4.0");

            // Window, display and density values come from ActivityLifecycleListener, not from the
            // activity, so they are whatever that listener last recorded.
            json.put("displayMetrics", new JSONObject()
                    .put("width", ActivityLifecycleListener.getWindowWidth())
                    .put("height", ActivityLifecycleListener.getWindowHeight())
                    .put("displayWidth", ActivityLifecycleListener.getDisplayWidth())
                    .put("displayHeight", ActivityLifecycleListener.getDisplayHeight())
                    .put("density", ActivityLifecycleListener.getDisplayDensity())
                    .put("physicalDpi", ActivityLifecycleListener.getDisplayPhysicalDpi())
                    .put("safeInset", new JSONObject()
                            .put("left", safeInset.left)
                            .put("top", safeInset.top)
                            .put("width", safeInset.width())
                            .put("height", safeInset.height())));

            // isInMultiWindowMode exists only from API 24, so older devices always report false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                json.put("inMultiWindowMode", activity.isInMultiWindowMode());
            } else {
                json.put("inMultiWindowMode", false);
            }

            Configuration configuration = activity.getResources().getConfiguration();
            // True only when the device has a QWERTY hardware keyboard and that keyboard is not
            // hidden.
            json.put("hasQwertyKeyboard", configuration.keyboard == Configuration.KEYBOARD_QWERTY &&
                    configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);

            // Pointer capture needs API 26 and the content view; without either the value is
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.findViewById(android.R.id.content) != null) {
                json.put("pointerCaptured", activity.findViewById(android.R.id.content).hasPointerCapture());
            } else {
                json.put("pointerCaptured", false);
            }

            // The storage fields are left out when no directory is available, so readers must
            // treat totalSpace and freeSpace as optional.
            File storage = getDefaultStorage(activity);
            if (storage != null) {
                StatFs statFs = new StatFs(storage.getAbsolutePath());
                json.put("totalSpace", statFs.getTotalBytes());
                json.put("freeSpace", statFs.getFreeBytes());
            }
        } catch (JSONException exc) {
            // Serialization errors are only logged, so the caller still gets a possibly partial
            // JSON string.
            Log.e(TAG, "Json serialization error on getting session info", exc);
        }
        return json.toString();
    }

    /**
     * Opens the notification settings for this app, on the UI thread, and does nothing when there
     * is no activity.
     */
    public static void showNotificationSettings() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // From API 26 the system's per-app notification page is used; older versions open
                // NotificationSettingsActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, NotificationSettingsActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Returns null for a null or empty string, and an empty bundle when the text is not valid
     * JSON, since the constructor throws before any key is copied.
     */
    public static Bundle jsonToBundle(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Bundle bundle = new Bundle();
        try {
            // Only top-level keys are copied, so nested objects, arrays and JSON null values are
            // dropped without a trace.
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.opt(key);
                // JSON numbers arrive as Integer, Long or Double depending on their size and form,
                // so each wrapper type maps to the matching bundle setter.
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    // Infinite and NaN doubles are stored as 0 so the bundle holds only finite
                    // numbers; a finite value like 2.5 is kept as it is.
                    bundle.putDouble(key, ((Double) value).isInfinite() || ((Double) value).isNaN() ? 0d : (Double) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, ((Float) value).isInfinite() || ((Float) value).isNaN() ? 0f : (Float) value);
                }
            }
        } catch (JSONException exc) {
            Log.e(TAG, "Json deserialization error on converting to bundle", exc);
        }
        return bundle;
    }

    /**
     * Returns false before API 26 or when there is no activity; true only means the request was
     * queued on the UI thread, not that capture succeeded.
     */
    public static boolean setPointerCapture(final boolean isCapture) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return false;
        }

        // The content view is looked up on the UI thread, and if it is missing nothing happens
        // while the method still returns true.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.findViewById(android.R.id.content);
                if (view != null) {
                    if (isCapture) {
                        view.requestPointerCapture();
                    } else {
                        view.releasePointerCapture();
                    }
                }
            }
        });
        // Capture may not be granted, so callers can check the actual state through the
        // "pointerCaptured" field of getSessionInfo.
        return true;
    }

    /**
     * The icon is a PointerIcon type constant, and any negative value hides the pointer; returns
     * false before API 24 or when there is no activity.
     */
    public static boolean setPointerIcon(final int icon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return false;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.findViewById(android.R.id.content);
                if (view != null) {
                    // A new ARGB_8888 bitmap starts fully transparent, so a 1 by 1 icon with
                    // hotspot 0, 0 makes the pointer invisible.
                    if (icon < 0) { // hide
                        view.setPointerIcon(PointerIcon.create(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0, 0));
                    } else {
                        view.setPointerIcon(PointerIcon.getSystemIcon(activity, icon));
                    }
                }
            }
        });

        return true;
    }

    /**
     * Opens a chooser of mail apps with the address, subject and body filled in; without an
     * activity it returns before anything is shown.
     */
    public static void sendEMail(final String toAddress, String subject, String message) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        // The address goes into a mailto URI, so a null address gives the text "mailto:null".
        emailIntent.setData(Uri.parse("mailto:" + toAddress));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }
        // The chooser is started on the UI thread, and its title is the system's generic
        // "untitled" string.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(Intent.createChooser(emailIntent, activity.getString(android.R.string.untitled)));
                } catch (ActivityNotFoundException ex) {
                    // When no app can handle the intent, Unity is told through its OnError message
                    // instead of the exception escaping the UI thread.
                    logE("No email clients installed");
                }
            }
        });
    }

    /**
     * Returns 0 when there is no activity or when no show time has been stored under the
     * notification key.
     */
    public static long getNotificationShowTime() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return 0;
        }
        // Reads the same default preferences file that getDefaultSharedPreferences below opens,
        // named after the package with "_preferences".
        return PreferenceManager.getDefaultSharedPreferences(activity).getLong("com.zalvera.nativeservices.notification_show_time", 0L);
    }

    /**
     * Returns right away; the exception is thrown later on the UI thread, where nothing catches
     * it, so the app process stops.
     */
    public static void crash() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Test exception");
            }
        });
    }

    /**
     * Performs unity action if request review completed, or completed with error status
     */
    public static void requestReview(final UnityAction action) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            // Errors found before any Play call invoke the action directly; results from the
            // review tasks go through CoreUtils.performUnityAction instead.
            action.invoke(CallbackData.createStatusError("Activity not found"));
            return;
        }
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        if (reviewManager == null) {
            action.invoke(CallbackData.createStatusError("Review manager can't be created"));
            return;
        }
        // The review flow needs two tasks in order: requestReviewFlow must succeed and give a
        // ReviewInfo before launchReviewFlow can be called with it.
        reviewManager.requestReviewFlow().addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                reviewManager.launchReviewFlow(activity, task.getResult()).addOnCompleteListener((taskResult) -> {
                    if (taskResult.isSuccessful()) {
                        CoreUtils.performUnityAction(action, CallbackData.createStatusSuccess());
                    } else {
                        CoreUtils.performUnityAction(action, CallbackData.createStatusError(taskResult.getException().getMessage()));
                    }
                });
            } else {
                CoreUtils.performUnityAction(action, CallbackData.createStatusError(task.getException().getMessage()));
            }
        });
    }

    /**
     * Reports one of four outcomes to the action: success, an error with a message, or a JSON
     * object with "Success" false when no update is available.
     */
    public static void requestUpdate(final UnityAction action) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            action.invoke(CallbackData.createStatusError("Activity not found"));
            return;
        }
        AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
        if (manager == null) {
            action.invoke(CallbackData.createStatusError("App update manager can't be created"));
            return;
        }

        // Only an immediate update is tried; a flexible update is never offered by this method.
        Task<AppUpdateInfo> updateInfoTask = manager.getAppUpdateInfo();
        updateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Any other availability state, including an update already running, counts as "no
            // update" and goes to the else branch.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    manager.startUpdateFlow(appUpdateInfo, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
                            .addOnSuccessListener((result) -> {
                                // The flow's result is an activity result code; RESULT_OK means
                                // the update was accepted, and any other code is reported as a
                                // number in the error text.
                                if (result == Activity.RESULT_OK) {
                                    CoreUtils.performUnityAction(action, CallbackData.createStatusSuccess());
                                } else {
                                    CoreUtils.performUnityAction(action, CallbackData.createStatusError("Update failed with status " + result));
                                }
                            })
                            .addOnFailureListener(ex -> CoreUtils.performUnityAction(action, CallbackData.createStatusError(ex.getMessage())));
                } else {
                    CoreUtils.performUnityAction(action, CallbackData.createStatusError("Update flow denied"));
                }
            } else {
                // The "no update" answer is a JSON object built here rather than a CallbackData
                // status, so the Unity side has to read its "Success" key.
                try {
                    CoreUtils.performUnityAction(action, new JSONObject().put("Success", false));
                } catch (JSONException e) {
                    logE("Request update json error " + e.getMessage());
                    CoreUtils.performUnityAction(action, CallbackData.createStatusError(e.getMessage()));
                }
            }
        })
        .addOnFailureListener(ex -> CoreUtils.performUnityAction(action, CallbackData.createStatusError(ex.getMessage())));
    }

    /**
     * Free bytes of the same directory that getSessionInfo reports; 0 means no activity or no
     * storage, not only a full disk.
     */
    public static long getFreeDiskSpace() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return 0;
        }

        File storage = getDefaultStorage(activity);
        if (storage == null) {
            return 0;
        }

        StatFs statFs = new StatFs(storage.getAbsolutePath());
        return statFs.getFreeBytes();
    }

    /**
     * Returns a JSON string with total, available and used bytes, or null when the activity or the
     * activity manager is missing.
     */
    public static String getMemoryInfo() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "Unity activity not found");
            return null;
        }
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            Log.e(TAG, "Activity manager not found");
            return null;
        }
        JSONObject json = new JSONObject();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        try {
            json.put("total", memoryInfo.totalMem);
            json.put("available", memoryInfo.availMem);
            // Used memory is derived here, for example a total of 4000000000 and 1500000000
            // available gives 2500000000 used.
            json.put("used", memoryInfo.totalMem - memoryInfo.availMem);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize memory info", e);
        }
        return null;
    }

    /**
     * Saves the mask in the activity's private preferences and then applies it right away, so the
     * setting also holds for later tryEnableStrictMode calls.
     */
    public static void setStrictMode(int strictMode) {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(activity.getString(R.string.com_zalvera_strict_mode_value), strictMode);
        editor.apply();
        // Applying needs the value that was just saved; apply writes to disk in the background,
        // but the in-memory preferences already return the new value.
        tryEnableStrictMode(activity);
    }

    /**
     * The mask defaults to 0, which turns on neither policy.
     */
    public static int getStrictMode(Activity activity) {
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getInt(activity.getString(R.string.com_zalvera_strict_mode_value), 0);
    }

    /**
     * Reads the saved mask and sets thread and VM policies by its bits; with a mask of 0x11, that
     * is 17, both are set, with 0x10 only the VM policy.
     */
    public static void tryEnableStrictMode(Activity activity) {
        // Policies are only set for debuggable builds, so release builds ignore the stored mask.
        boolean developerModeEnabled = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!developerModeEnabled) {
            return;
        }
        int strictMode = Utils.getStrictMode(activity);
        // Bit 0x01 turns on the thread policy, which logs and shows a dialog for each violation it
        // detects.
        if ((strictMode & 0x01) == 0x01) { // thread policy
            Log.e(TAG, "Run thread policy");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDialog()
                    .build());
        }
        // Bit 0x10 turns on the VM policy, which logs violations and also writes them to the
        // system DropBox.
        if ((strictMode & 0x10) == 0x10) { // vm policy
            Log.e(TAG, "Run vm policy");
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDropBox()
                    .build());
        }
    }

    /**
     * Loads the "native_data" asset as json.
     * <p>Returns an empty json object if the asset can't be loaded.
     * @see Context
     */
    public static JSONObject getSettingsObject(Context context) {
        JSONObject obj = getJsonObject(context, "native_data");
        return obj != null ? obj : new JSONObject();
    }

    /**
     * Loads the given asset file as json.
     * <p>Returns null if the file is empty, can't be read or isn't valid json.
     * @see Context
     */
    public static JSONObject getJsonObject(Context context, String fileName) {
        // The stream is closed in the finally block on every path, including the early return and
        // both caught errors.
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            // The buffer size comes from available() and the file is read in a single call, so the
            // result depends on that call returning the whole file.
            byte[] buffer = new byte[inputStream.available()];
            // An empty asset gives a read of 0 or less, which is treated as "no data" and returns
            // null.
            if (inputStream.read(buffer) <= 0) {
                return null;
            }

            String dataStr = new String(buffer, StandardCharsets.UTF_8);
            return new JSONObject(dataStr);
        } catch (IOException exc) {
            Log.e(TAG, "Failed to load embedded data due to I/O error", exc);
        } catch (JSONException exc) {
            Log.e(TAG, "Failed to load embedded data due to wrong json format", exc);
        } finally {
            // A failure while closing is only printed and does not change the value already
            // chosen.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Opens the file that PreferenceManager uses by default, so values are shared with the
     * PreferenceManager read in getNotificationShowTime.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Picks the app's external files directory while external storage is mounted and the internal
     * files directory otherwise; callers treat a null result as no storage.
     */
    private static File getDefaultStorage(Context context) {
        // Only MEDIA_MOUNTED counts as usable, so read-only or removed media fall back to internal
        // storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return context.getExternalFilesDir(null);
        } else {
            return context.getFilesDir();
        }
    }
}
