/*
 * Collects a one-off snapshot of CPU, memory and battery readings into a single JSON object and
 * returns it as a string. UnityPlayer.currentActivity supplies the context for the memory and
 * battery queries. Every value is written through putSafe, so a failed put is logged and skipped
 * without stopping the other readings. Sysfs values that cannot be read or parsed come out as 0.
 */
package com.zalvera.nativeservices;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class PerformanceMonitor {

    private static final String TAG = "NSPerformanceMonitor";

    /**
     * Keys are added in CPU, memory, battery order; the battery keys are absent when the battery
     * intent is unavailable.
     */
    public static String gatherPerformanceInfo() {
        JSONObject info = new JSONObject();

        gatherCpuInfo(info);
        gatherMemoryInfo(info);
        gatherBatteryInfo(info);

        return info.toString();
    }

    private static void gatherCpuInfo(JSONObject info) {
        // Frequencies come only from the first core's cpufreq files, in whatever units the kernel
        // writes there.
        putSafe(info, "CpuFreqCurrent", readFileInt("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"));
        putSafe(info, "CpuFreqMin", readFileInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"));
        putSafe(info, "CpuFreqMax", readFileInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
        putSafe(info, "CpuCores", Runtime.getRuntime().availableProcessors());
    }

    private static void gatherMemoryInfo(JSONObject info) {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(
                Context.ACTIVITY_SERVICE);
        MemoryInfo memoryInfo = new MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        putSafe(info, "MemTotal", memoryInfo.totalMem);
        putSafe(info, "MemAvailable", memoryInfo.availMem);
        // MemoryInfo values are in bytes; for example, a total of 4000 and 1500 available give
        // 2500 used.
        putSafe(info, "MemUsed", memoryInfo.totalMem - memoryInfo.availMem);
    }

    private static void gatherBatteryInfo(JSONObject info) {
        // Registering with a null receiver returns the current sticky battery broadcast without
        // subscribing to future ones.
        Intent batteryStatus = UnityPlayer.currentActivity.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null || batteryStatus.getAction() == null
                || !batteryStatus.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            Log.e(TAG, "Failed to get battery info intent");
        } else {
            putSafe(info, "BatteryLevel", batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
            // The extra is in tenths of a degree Celsius, and integer division truncates it; for
            // example, 367 becomes 36.
            putSafe(info, "BatteryTemperature", batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10);
            // Any non-zero plugged source (AC, USB or wireless) counts as charging.
            putSafe(info, "BatteryCharging", batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
    }

    private static <T> void putSafe(JSONObject info, String key, T value) {
        try {
            info.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to put data " + key, e);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static int readFileInt(String path) {
        // A null, empty or non-numeric first line yields 0.
        String line = readFileFirstLine(path);
        if (!TextUtils.isEmpty(line)) {
            try {
                return Integer.parseInt(line);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Value not a number " + line);
            }
        }
        return 0;
    }

    private static String readFileFirstLine(String path) {
        // Returns the trimmed first line, or null when the file cannot be opened or read.
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String text = bufferedReader.readLine();
            fileReader.close();
            bufferedReader.close();
            return text.trim();
        } catch (Exception e) {
            Log.e(TAG, "Failed to read file " + path, e);
        }
        return null;
    }
}
