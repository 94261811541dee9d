/*
 * Tests the ANR watchdog in three ways: whether a process start runs it according to the stored
 * choice, how a saved ANR dump is reported and deleted at the next launch, and whether a blocked
 * main thread is reported in report mode. Reports are found by polling Robolectric's log for the
 * tag FirebaseCrashlytics. Tests that restart the process destroy the game, call
 * UnityHost.startProcess and launch it again, so a live game is left behind.
 */
package com.zalvera.nativeservices.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.anrwatchdog.ANRError;
import com.zalvera.nativeservices.GameTest;
import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.example.UnityHost;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ANRControllerTest extends GameTest {
    /**
     * Polls up to 100 times, 100 ms apart, which is about 10 seconds. Returns the throwable of the
     * first Crashlytics entry, or null if none appeared.
     */
    private static Throwable awaitCrashlyticsReport() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("FirebaseCrashlytics");
            if (!reports.isEmpty()) {
                return reports.get(0).throwable;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * The process dies: its watchdog thread ends with it, the stored choice stays.
     */
    private static void endProcess() throws Exception {
        ANRController.getWatchDog().interrupt();
        // The field is private and static, so reflection resets it; the stored preference is left
        // untouched.
        Field watchDog = ANRController.class.getDeclaredField("anrWatchDog");
        watchDog.setAccessible(true);
        watchDog.set(null, null);
    }

    @Test
    public void settingsStartTheWatchDogUnlessTheStoredChoiceSaysOtherwise() throws Exception {
        assertNull(ANRController.getWatchDog());
        game.pause().stop().destroy();
        // With the stored choice removed, only the game's settings decide, and the assertion below
        // expects them to start a watchdog.
        Utils.getDefaultSharedPreferences(app).edit().remove("com.zalvera.nativeservices.anr_detect").commit();
        UnityHost.startProcess();
        assertTrue(ANRController.getWatchDog().isAlive());
        // report mode at once: kill mode would end the test JVM at the first long pause
        ANRController.enableWatchDog(false);

        game = UnityHost.launch();
        // report mode chosen while the game runs holds at the next start
        ANRController.enableWatchDog(false);
        game.pause().stop().destroy();
        // endProcess runs before this restart, so the watchdog seen afterwards was created at
        // start-up, and the killOnAnr check shows that report mode came from the stored choice.
        endProcess();
        UnityHost.startProcess();
        assertTrue(ANRController.getWatchDog().isAlive());
        Field kill = ANRController.class.getDeclaredField("killOnAnr");
        kill.setAccessible(true);
        assertFalse(kill.getBoolean(null));

        game = UnityHost.launch();
        // Disabled while running, the watchdog is also absent after the next start, even though
        // endProcess is not called.
        ANRController.disableWatchDog(false);
        game.pause().stop().destroy();
        UnityHost.startProcess();
        assertNull(ANRController.getWatchDog());
        game = UnityHost.launch();
    }

    @Test
    public void savedAnrIsReportedAtNextLaunchAndDeleted() throws Exception {
        // NewMainOnly is not public, so reflection builds an ANRError with a duration of 5000 ms,
        // which is saved as one file under files/anrs.
        Method newError = ANRError.class.getDeclaredMethod("NewMainOnly", long.class);
        newError.setAccessible(true);
        ANRDumper.saveAnr(app, (ANRError) newError.invoke(null, 5000L));
        File dumps = new File(app.getFilesDir(), "anrs");
        assertEquals(1, dumps.list().length);

        game.pause().stop().destroy();
        game = UnityHost.launch();
        // After the relaunch, the dump reaches Crashlytics with its 5000 ms duration and the anrs
        // folder is empty again.
        ANRError reported = (ANRError) awaitCrashlyticsReport();
        assertEquals(5000L, reported.duration);
        assertEquals(0, dumps.list().length);
    }

    @Test
    public void blockedMainThreadIsReportedInReportMode() throws Exception {
        ANRController.enableWatchDog(false);
        // this test runs on the main thread: waiting here without running its looper blocks it
        assertNotNull(awaitCrashlyticsReport());
    }
}
