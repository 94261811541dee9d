/*
 * Detects main-thread hangs with an ANRWatchDog thread and then either writes the error to disk
 * through ANRDumper and kills the process, or forwards it to Firebase Crashlytics, which is
 * located by reflection. setup reads the stored detection flag, or the JSON flag when none is
 * stored, and starts the watchdog. enableWatchDog and disableWatchDog save their choice in default
 * shared preferences so that the next setup repeats it. Errors dumped before a kill are read back
 * and reported by sendSavedAnrs on a later launch. All state is static: the watchdog instance, the
 * kill flag read on the listener thread, and a reporter built lazily.
 */
package com.zalvera.nativeservices.anr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.zalvera.nativeservices.Utils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ANRController {
    private static final String TAG = "ANRController";

    private interface IAnrReporter {
        void report(Error error);
    }

    /**
     * Built on the first successful Crashlytics lookup in reportAnr and then kept for the life of
     * the process; it stays null while Crashlytics is absent, so the lookup repeats on every
     * report.
     */
    private static IAnrReporter anrReporter;
    /**
     * Read by the listener when an ANR fires, so a later enableWatchDog or disableWatchDog changes
     * the mode of a watchdog that is already running.
     */
    private static boolean killOnAnr;
    private static ANRWatchDog anrWatchDog;

    private ANRController() {
        throw new UnsupportedOperationException("Only static usage");
    }

    public static void setup(final Context context, JSONObject jso) {
        final boolean anrDetection = jso.optBoolean("anr_detect");
        // A stored preference overrides the "anr_detect" flag from the JSON, so the last enable or
        // disable call wins across launches, in the mode it chose (kill mode when none was chosen).
        if (getInterruptAnr(context, anrDetection)) {
            enableWatchDog(Utils.getDefaultSharedPreferences(context).getBoolean("com.zalvera.nativeservices.anr_kill", true));
        }
    }

    /**
     * Saves the choice and its kill flag even when a watchdog already runs; only the first call
     * creates and starts the thread.
     */
    public static void enableWatchDog(boolean kill) {
        // Set before saveInterruptAnr because that method stores this field as the persisted kill
        // flag.
        killOnAnr = kill;

        saveInterruptAnr(true);

        if (anrWatchDog != null) {
            return;
        }

        // The prefix limits the extra thread stacks that the library adds to the ANRError to
        // threads whose names start with it.
        anrWatchDog = new ANRWatchDog().setReportThreadNamePrefix("UnityMain").setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                Log.e(TAG, "App not respond", error);
                // The process ends in this branch and cannot report now, so the error is dumped to
                // a file for sendSavedAnrs to report after a restart.
                if (killOnAnr) {
                    ANRDumper.saveAnr(UnityPlayer.currentActivity, error);
                    Log.w(TAG, "Killing process");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    Log.w(TAG, "Exiting application");
                    System.exit(0);
                    return;
                }
                reportAnr(error);
            }
        });
        anrWatchDog.start();
    }

    public static void disableWatchDog(boolean doNotKillOnAnr) {
        // Cleared first so that saveInterruptAnr stores false as the kill flag together with
        // detection off.
        killOnAnr = false;
        saveInterruptAnr(false);
        if (anrWatchDog != null) {
            // Stops the watchdog thread; nulling the field lets a later enableWatchDog create and
            // start a new one.
            anrWatchDog.interrupt();
            anrWatchDog = null;
        }
    }

    /**
     * Blocks the main thread for 9500 ms by posting a sleep to its looper, which makes the
     * watchdog fire on purpose; the same duration is returned so the caller knows how long the app
     * will hang.
     */
    public static long causeAnr() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(9500L);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Can't cause ANR", e);
                }
            }
        });
        return 9500L;
    }

    public static ANRWatchDog getWatchDog() {
        return anrWatchDog;
    }

    public static void sendSavedAnrs(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<ANRError> dumps = ANRDumper.loadAnrs(context);
                // loadAnrs returns null when nothing is stored and deletes each file as it reads
                // it, so each dump reaches this loop at most once.
                if (dumps != null && dumps.size() > 0) {
                    for (ANRError dump : dumps) {
                        // A false result means no reporter could be built, and the remaining dumps
                        // would fail the same way, so the loop stops; those dumps are already gone
                        // from disk.
                        if (!reportAnr(dump)) {
                            break;
                        }
                    }
                }
            }
        });
    }

    private static void saveInterruptAnr(boolean value) {
        // Without a current activity nothing is stored, so a later setup falls back to the JSON
        // flag or to the values saved earlier.
        if (UnityPlayer.currentActivity == null) {
            return;
        }
        SharedPreferences.Editor editor = Utils.getDefaultSharedPreferences(UnityPlayer.currentActivity).edit();
        editor.putBoolean("com.zalvera.nativeservices.anr_detect", value);
        editor.putBoolean("com.zalvera.nativeservices.anr_kill", killOnAnr);
        editor.apply();
    }

    private static boolean getInterruptAnr(final Context context, boolean defaultValue) {
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
        return prefs.getBoolean("com.zalvera.nativeservices.anr_detect", defaultValue);
    }

    private static boolean reportAnr(final ANRError error) {
        // Crashlytics is resolved by reflection, so the code compiles and runs without that
        // library; any lookup failure is only logged and leaves the reporter null.
        if (anrReporter == null) {
            Method crashlyticsLog = null;
            Object crashlyticsInstance = null;
            try {
                Class<?> cls = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
                crashlyticsInstance = cls.getMethod("getInstance").invoke(null);
                crashlyticsLog = cls.getMethod("recordException", Throwable.class);

            } catch (ClassNotFoundException ex) {
                Log.d(TAG, "Crashlytics package not found");
            } catch (NoSuchMethodException ex) {
                Log.d(TAG, "Crashlytics.recordException method not found");
            } catch (Exception ex) {
                Log.d(TAG, "Crashlytics instance not found");
            }
            if (crashlyticsLog != null && crashlyticsInstance != null) {
                final Method finalCrashlyticsLog = crashlyticsLog;
                final Object finalCrashlyticsInstance = crashlyticsInstance;

                anrReporter = new IAnrReporter() {
                    @Override
                    public void report(Error error) {
                        try {
                            finalCrashlyticsLog.invoke(finalCrashlyticsInstance, error);
                        } catch (IllegalAccessException e) {
                            Log.w(TAG, "Crashlytics.recordException not acceptable", e);
                        } catch (InvocationTargetException e) {
                            Log.w(TAG, "Crashlytics.recordException not available", e);
                        } catch (Throwable e) {
                            Log.w(TAG, "Crashlytics.recordException some error", e);
                        }
                    }
                };
            }
        }

        if (anrReporter != null) {
            anrReporter.report(error);
            // True means the error was handed to the reporter, even if the reflective call then
            // failed and was only logged.
            return true;
        }

        return false;
    }
}
