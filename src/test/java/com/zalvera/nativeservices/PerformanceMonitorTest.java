/*
 * Feeds fixed memory and battery readings to the shadows and checks the JSON that
 * gatherPerformanceInfo returns.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;

public class PerformanceMonitorTest extends GameTest {
    @Test
    public void gathersMemoryBatteryAndCpu() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        // Used memory is total minus available: 4000 - 1500 = 2500.
        memory.availMem = 1500;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Sent sticky so the battery state can be read back without waiting for a broadcast;
        // plugged 0 means not charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 365).putExtra(BatteryManager.EXTRA_PLUGGED, 0));

        JSONObject info = new JSONObject(PerformanceMonitor.gatherPerformanceInfo());
        assertEquals(2500, info.getLong("MemUsed"));
        assertEquals(80, info.getInt("BatteryLevel"));
        // Battery temperature comes in tenths of a degree, so 365 becomes 36.
        assertEquals(36, info.getInt("BatteryTemperature"));
        assertEquals(false, info.getBoolean("BatteryCharging"));
        assertEquals(Runtime.getRuntime().availableProcessors(), info.getInt("CpuCores"));
        // Only presence is checked, as the maximum frequency depends on the machine running the
        // test.
        assertTrue(info.has("CpuFreqMax"));
    }
}
