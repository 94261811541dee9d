/*
 * Calls the static entry points of Utils with the game running and checks their effects through
 * Robolectric shadows and the messages sent to Unity. Several tests change shared state, such as
 * the current Unity activity, the thread policy or the update flag of AppUpdateManager, and the
 * last two are reset in finally blocks.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.PointerIcon;
import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.unity3d.player.UnityPlayer;
import com.zalvera.nativeservices.core.UnityAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class UtilsTest extends GameTest {
    private final List<String> results = new ArrayList<>();
    /**
     * Records each callback: invoke() as its name, invoke(data) as the data's JSON text.
     */
    private final UnityAction action = new UnityAction() {
        @Override
        public void invoke() {
            results.add("invoke()");
        }

        @Override
        public void invoke(JSONObject data) {
            results.add(data.toString());
        }
    };

    @Test
    public void showToast() {
        Utils.showToast("Saved!");
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchIntentListsActionAndExtras() {
        // An extra with a null value is dropped from the list, which alternates keys and values
        // after the action.
        game.get().setIntent(new Intent("game.OPEN").putExtra("level", 3).putExtra("empty", (String) null));
        assertArrayEquals(new Object[]{"action", "game.OPEN", "level", 3}, Utils.getLaunchIntent());
        game.get().setIntent(new Intent());
        assertEquals(0, Utils.getLaunchIntent().length);
        UnityPlayer.currentActivity = null;
        // Without a current Unity activity there is no intent to read, so the result is null
        // rather than empty.
        assertNull(Utils.getLaunchIntent());
    }

    @Test
    public void sessionInfoHoldsLifecycleState() throws Exception {
        JSONObject info = new JSONObject(Utils.getSessionInfo());
        assertTrue(info.getLong("startTime") > 0);
        assertEquals("4.4.0", info.getString("libVersion"));
        JSONObject metrics = info.getJSONObject("displayMetrics");
        android.graphics.Point size = new android.graphics.Point();
        game.get().getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(size.x, metrics.getInt("displayWidth"));
        assertEquals(game.get().getWindow().getDecorView().getHeight(), metrics.getInt("height"));
        assertEquals(1.0, metrics.getJSONObject("safeInset").getDouble("width"), 0);
        assertFalse(info.getBoolean("pointerCaptured"));
    }

    @Test
    public void notificationSettingsOpenTheSystemScreenForThisPackage() {
        Utils.showNotificationSettings();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void jsonToBundleKeepsPlainValuesOnly() {
        Bundle bundle = Utils.jsonToBundle("{\"s\":\"a\",\"b\":true,\"i\":5,\"l\":12345678901,\"d\":1.5,"
                + "\"o\":{\"x\":1},\"a\":[1],\"n\":null}");
        assertEquals("a", bundle.getString("s"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(5, bundle.get("i"));
        assertEquals(12345678901L, bundle.get("l"));
        assertEquals(1.5, bundle.get("d"));
        assertEquals(5, bundle.size());
        // Unparsable JSON yields an empty bundle, while an empty string yields null.
        assertTrue(Utils.jsonToBundle("{broken").isEmpty());
        assertNull(Utils.jsonToBundle(""));
    }

    @Test
    public void pointerCaptureAndIcon() {
        View content = game.get().findViewById(android.R.id.content);
        assertTrue(Utils.setPointerIcon(PointerIcon.TYPE_HAND));
        assertEquals(PointerIcon.getSystemIcon(app, PointerIcon.TYPE_HAND), content.getPointerIcon());
        // -1 is not a pointer type; the icon must no longer be the hand.
        assertTrue(Utils.setPointerIcon(-1));
        assertNotSame(PointerIcon.getSystemIcon(app, PointerIcon.TYPE_HAND), content.getPointerIcon());
        assertTrue(Utils.setPointerCapture(true));
        UnityPlayer.currentActivity = null;
        // Pointer capture needs a current activity and reports false without one.
        assertFalse(Utils.setPointerCapture(true));
    }

    @Test
    public void sendEMailOffersMailAppsOrReportsNone() {
        Utils.sendEMail("support@example.com", "Feedback", "Hello");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@example.com", email.getDataString());
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // From here on, starting an unresolvable activity fails, so the second call finds no mail
        // app and reports OnError to Unity once the looper runs.
        shadowOf(app).checkActivities(true);
        messages.clear();
        Utils.sendEMail("support@example.com", "Feedback", "Hello");
        idle();
        assertEquals("OnError No email clients installed", messages.get(0));
    }

    @Test
    public void crashThrowsOnTheUiThread() {
        // crash throws its exception on the UI thread, which under Robolectric is the test's own
        // thread.
        assertEquals("Test exception", assertThrows(RuntimeException.class, Utils::crash).getMessage());
    }

    @Test
    public void reviewAndUpdateThroughPlay() {
        // Review succeeds; update fails while no update is available and succeeds once one is
        // reported, and the results arrive after the looper runs.
        Utils.requestReview(action);
        Utils.requestUpdate(action);
        AppUpdateManager.setUpdateAvailable(true);
        try {
            Utils.requestUpdate(action);
        } finally {
            // The flag is static, so it is reset even if the call throws.
            AppUpdateManager.setUpdateAvailable(false);
        }
        idle();
        assertEquals("[{\"Success\":true}, {\"Success\":false}, {\"Success\":true}]", results.toString());
    }

    @Test
    public void diskAndMemory() throws Exception {
        // Free space is the available blocks times the block size: 40 blocks, for both the files
        // directory and the external one.
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 40, 40);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 40, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, Utils.getFreeDiskSpace());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1500;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(2500, new JSONObject(Utils.getMemoryInfo()).getLong("used"));
    }

    @Test
    public void strictModeIsStoredAndAppliedInDebuggableBuilds() {
        // The mode is stored and read back as given, but outside a debuggable build the thread
        // policy stays LAX.
        Utils.setStrictMode(0x10);
        assertEquals(0x10, Utils.getStrictMode(game.get()));
        assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());

        game.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            // Marking the app debuggable makes setStrictMode apply a stricter thread policy;
            // finally puts LAX back for later tests.
            Utils.setStrictMode(0x01);
            assertFalse(StrictMode.ThreadPolicy.LAX.toString().equals(StrictMode.getThreadPolicy().toString()));
        } finally {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        }
    }

    @Test
    public void notificationShowTimeIsSetWhenPostedInBackground() {
        NotificationManager.showNotification("While playing", "{}");
        // While the game is resumed the show time stays 0; once paused, posting records a time no
        // earlier than the call.
        assertEquals(0, Utils.getNotificationShowTime());
        game.pause();
        long before = System.currentTimeMillis();
        NotificationManager.showNotification("While away", "{}");
        assertTrue(Utils.getNotificationShowTime() >= before);
    }
}
