/*
 * Chooses a Unity graphics-API command-line argument, such as -force-vulkan, by matching JSON
 * rules against the device, the app version and the GPU, and stores it in shared preferences.
 * update schedules a background worker that downloads rule JSON from a URL taken from the settings
 * object and re-applies the rules when the server returns new content. getUnityCmdArguments
 * re-applies rules bundled with the app whenever the stored version code differs from the
 * installed one, then returns the stored argument. Both paths call setupApplicationVersion before
 * prepareSettings, because checkCondition reads the static version fields. On Android 8.1 and
 * lower nothing is scheduled and the argument is fixed to -force-gles30.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvera.glcheck.VulkanCheck;
import com.zalvera.glcheck.VulkanInfo;
import com.zalvera.nativeservices.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitySettingsInitializer {
    private static final String TAG = "UnitySettingsInitializer";
    private static final String DOWNLOAD_URL_PARAM = "downloadUrl";
    /**
     * Cached GPU details, filled lazily by getVulkanInfo only when a rule tests vendorId, deviceId
     * or gpuName; volatile so the double-checked lock in getVulkanInfo sees a fully set value from
     * other threads.
     */
    private static volatile VulkanInfo vulkanInfo = null;
    /**
     * Both fields are set by setupApplicationVersion and keep 0 until a lookup succeeds;
     * applicationVersionName holds the version name packed by convertVersionToInt, e.g. "1.2.3"
     * becomes 10203.
     */
    private static int applicationVersionCode;
    private static int applicationVersionName;

    public static void update(Context context) {
        if (isUnsupportedAndroid()) return;

        JSONObject settings = Utils.getSettingsObject(context);
        if (!settings.has("unityInitParamsUrl")) {
            return;
        }

        String unityInitParamsUrl = settings.optString("unityInitParamsUrl");
        // The literal text "null" is rejected as well as empty text.
        if (!TextUtils.isEmpty(unityInitParamsUrl) && !"null".equals(unityInitParamsUrl)) {
            WorkManager workManager = WorkManager.getInstance(context);
            // The worker runs only once a network is connected and gets the URL through input
            // data; enqueue has no unique name, so each call adds another request.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UnityInitSettingsWorker.class)
                    .setInputData(new Data.Builder()
                            .putString(DOWNLOAD_URL_PARAM, unityInitParamsUrl)
                            .build())
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .build();
            workManager.enqueue(workRequest);
        }
    }

    public static String getUnityCmdArguments(Context context) {
        if (isUnsupportedAndroid()) {
            return "-force-gles30";
        }

        // Must run before prepareSettings, since checkCondition compares against the static
        // version fields.
        setupApplicationVersion(context);
        SharedPreferences prefs = getSharedPreferences(context);
        // handle case when application is updated and we get embedded settings again
        if (prefs.getInt("com.zalvera.nativeservices.unity_settings_appver", 0)
                != applicationVersionCode) {
            // Clearing the etag makes the next download send no If-None-Match, so server rules are
            // fetched in full and applied over the embedded ones. Storing the version code stops
            // the embedded rules from being re-applied until the next app update. On a
            // JSONException the code is not stored, so the next call tries again.
            JSONObject embeddedSettings = Utils.getJsonObject(context, "initialization_data");
            if (embeddedSettings != null) {
                try {
                    prepareSettings(embeddedSettings, prefs);
                    prefs.edit()
                            .remove("com.zalvera.nativeservices.unity_settings_etag")
                            .putInt("com.zalvera.nativeservices.unity_settings_appver", applicationVersionCode)
                            .apply();
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse embedded settings", e);
                }
            }
        }
        // Returns "" when nothing has been stored, for example when embedded settings are absent.
        return getSharedPreferences(context).getString("com.zalvera.nativeservices.unity_cmd_arguments", "");
    }

    /**
     * Each key names an API and maps to an array of conditions. The first known key, in JSON
     * iteration order, whose array matches wins. Keys such as "default" and "fallback" are skipped
     * because prepareUnityParam gives them "". Example:
     * {"vulkan":[{"androidSdk":"29"}],"default":"gles30"} stores "-force-vulkan" on SDK 30 and
     * "-force-gles30" on SDK 28.
     */
    private static void prepareSettings(JSONObject params, SharedPreferences prefs) throws JSONException {
        String selected = null;
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String current = it.next();
            if (TextUtils.isEmpty(prepareUnityParam(current))) {
                continue;
            }
            try {
                JSONArray conditions = params.optJSONArray(current);
                if (checkCondition(conditions)) {
                    Log.d(TAG, "Settings applied for " + current);
                    selected = current;
                    break;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to get vulkan info", e);
                selected = params.has("fallback") ? params.optString("fallback", "") : null;
                Log.d(TAG, "Fallback settings " + selected + " applied due to error");
                break;

            }
        }

        if (selected == null) {
            selected = params.optString("default", "");
            Log.d(TAG, "Use default settings " + selected);
        }
        // A missing or unknown default stores "", so Unity gets no forced API.
        String unityParams = prepareUnityParam(selected);
        Log.d(TAG, "Apply unity arguments: " + unityParams);

        prefs.edit()
                .putString("com.zalvera.nativeservices.unity_cmd_arguments", unityParams)
                .apply();
        Log.d(TAG, "Unity command line arguments saved: " + unityParams);
    }

    /**
     * Only these seven names produce an argument; any other key yields "".
     */
    private static String prepareUnityParam(String key) {
        switch (key) {
            case "gles":
            case "gles20":
            case "gles30":
            case "gles31":
            case "gles31aep":
            case "gles32":
            case "vulkan":
                return "-force-" + key;
            default:
                return "";
        }
    }

    /**
     * Elements of the array are alternatives, and keys inside one element must all match. The
     * inner loop stops at the first failing key. Unknown keys leave hasMatch unchanged: an element
     * with only unknown keys, or {} itself, is false, while an unknown key after a matching one
     * keeps it true. A null or empty array is false.
     */
    private static boolean checkCondition(JSONArray conditions) {
        if (conditions == null || conditions.length() == 0) {
            return false;
        }
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.optJSONObject(i);
            if (condition == null) {
                continue;
            }
            boolean hasMatch = false;
            for (Iterator<String> it = condition.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = condition.optString(key);
                switch (key) {
                    case "androidSdk":
                        try {
                            // androidSdk is an inclusive minimum API level.
                            hasMatch = Build.VERSION.SDK_INT >= Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Wrong number in condition " + value, e);
                            hasMatch = false;
                        }
                        break;
                    case "versionMin":
                        try {
                            // Both sides are packed by convertVersionToInt, so app "2.5" (205)
                            // passes versionMin "2.4" (204). Values with different part counts
                            // pack to different scales, e.g. "2.5.0" is 20500.
                            hasMatch = applicationVersionName >= convertVersionToInt(value);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Wrong number in condition " + value, e);
                            hasMatch = false;
                        }
                        break;
                    case "versionMax":
                        try {
                            hasMatch = applicationVersionName <= convertVersionToInt(value);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Wrong number in condition " + value, e);
                            hasMatch = false;
                        }
                        break;
                    case "model":
                        // The value must be manufacturer and model joined by a comma with no
                        // space, with exact case.
                        hasMatch = (Build.MANUFACTURER + "," + Build.MODEL).equals(value);
                        break;
                    case "vendorId":
                        // IDs are compared as decimal strings.
                        hasMatch = Long.toString(getVulkanInfo().vendorId).equals(value);
                        break;
                    case "deviceId":
                        hasMatch = Long.toString(getVulkanInfo().deviceId).equals(value);
                        break;
                    case "gpuName":
                        // An empty gpuName never matches.
                        hasMatch = !TextUtils.isEmpty(value) && value.equals(getVulkanInfo().deviceName);
                        break;
                    default:
                }
                if (!hasMatch) {
                    break;
                }
            }
            if (hasMatch) {
                Log.d(TAG, "Condition is matched: " + condition);
                return true;
            }
        }
        return false;
    }

    /**
     * VulkanCheck.getInfo runs once per process unless it returns null, in which case a later call
     * tries again. A throwable from it propagates to prepareSettings.
     */
    private static VulkanInfo getVulkanInfo() {
        if (vulkanInfo == null) {
            synchronized (VulkanInfo.class) {
                if (vulkanInfo == null) {
                    vulkanInfo = VulkanCheck.getInfo();
                }
            }
        }
        return vulkanInfo;
    }

    private static void setupApplicationVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersionCode = pInfo.versionCode;
            // If the lookup fails, both fields keep their previous values.
            applicationVersionName = convertVersionToInt(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get application version", e);
        }
    }

    /**
     * Each dot-separated part shifts the result by two decimal digits. On a non-numeric part, the
     * value parsed so far is returned, e.g. "1.2-beta" gives 1. Null or empty input gives 0.
     */
    private static int convertVersionToInt(String versionName) {
        int result = 0;
        if (!TextUtils.isEmpty(versionName)) {
            String[] parts = versionName.split("\\.");
            try {
                for (String part : parts) {
                    int i = Integer.parseInt(part);
                    result = result * 100 + i;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed to parse version name " + versionName);
            }
        }
        return result;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // One preferences file holds the chosen argument, the applied version code and the etag,
        // for both embedded and downloaded rules.
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    private static boolean isUnsupportedAndroid() {
        // O_MR1 is API 27, so this covers Android 8.1 and below.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1;
    }

    @SuppressWarnings("WeakerAccess")
    public static class UnityInitSettingsWorker extends Worker {
        public UnityInitSettingsWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        /**
         * Only a missing or malformed URL returns failure; download, HTTP and parse errors are
         * logged and return success, so WorkManager does not retry them.
         */
        @Override
        public Result doWork() {
            String urlParam = getInputData().getString(DOWNLOAD_URL_PARAM);

            if (TextUtils.isEmpty(urlParam)) {
                Log.e(TAG, "Required unityInitParamsUrl is empty");
                return Result.failure();
            }

            URL url;
            try {
                url = new URL(urlParam);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Failed to parse unityInitParamsUrl", e);
                return Result.failure();
            }

            Context context = getApplicationContext();
            SharedPreferences prefs = getSharedPreferences(context);
            // Etag of the last applied download; null before the first one or after an app update
            // clears it.
            String etag = prefs.getString("com.zalvera.nativeservices.unity_settings_etag", null);

            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                if (!TextUtils.isEmpty(etag)) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                connection.setDoInput(true);
                connection.connect();

                int status = connection.getResponseCode();
                // 304 Not Modified falls through to success without changing anything.
                if (status == HttpURLConnection.HTTP_OK) {
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        while ((line = streamReader.readLine()) != null) {
                            // Line breaks are dropped, which JSON parsing tolerates between
                            // tokens.
                            stringBuilder.append(line);
                        }
                    }

                    String response = stringBuilder.toString();
                    if (!TextUtils.isEmpty(response)) {
                        String newEtag = connection.getHeaderField("Etag");
                        // Rules are applied when the server sends no etag or a different one; an
                        // equal etag means this body was already applied.
                        if (TextUtils.isEmpty(newEtag) || !newEtag.equals(etag)) {
                            JSONObject params = new JSONObject(response);
                            // Versions are reloaded because the worker may run in a process where
                            // getUnityCmdArguments has not set them.
                            setupApplicationVersion(context);
                            prepareSettings(params, prefs);

                            // The etag is stored only after the rules are applied, so a parse
                            // error leaves the previous etag in place.
                            if (!TextUtils.isEmpty(newEtag)) {
                                prefs.edit().putString("com.zalvera.nativeservices.unity_settings_etag", newEtag).apply();
                            } else {
                                prefs.edit().remove("com.zalvera.nativeservices.unity_settings_etag").apply();
                            }
                        }
                    } else {
                        // An empty 200 body is handled like a download error.
                        throw new DataFormatException("Empty response");
                    }
                } else if (status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    throw new IOException("Http status code " + status);
                }

                return Result.success();
            } catch (IOException | DataFormatException e) {
                Log.e(TAG, "Failed to download params from url " + url + ": " + e.getMessage(), e);
                return Result.success();
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse params from url " + url + ": " + e.getMessage(), e);
                return Result.success();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
