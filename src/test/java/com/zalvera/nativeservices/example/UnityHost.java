/*
 * Runs a scripted session against the plug-in. startProcess prepares Robolectric's package
 * manager, network, WorkManager and content provider, launch creates GameActivity, and run then
 * reads the calls file line by line. Each line pauses or resumes the game controller, or goes to
 * call, which picks a static method by name and argument count, converts the JSON arguments with
 * convert and prints the result. A Changes snapshot taken before each line prints what Android
 * showed afterwards. Other tests reuse startProcess, launch, launchIntent and GameActivity.
 */
package com.zalvera.nativeservices.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.widget.Toast;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.unity3d.player.UnityPlayer;
import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.NativeServicesProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Example host: a game that loads the plug-in, with Robolectric standing in for Android and this
 * class doing Unity's part. Each line of the calls file is
 * {@code <fully qualified class>.<static method> <JSON array of arguments>}; the lines
 * {@code pause} and {@code resume} send the game to the background and back.
 * <p>Run: {@code mvn -q test -Dtest=UnityHost -Dcalls=src/test/java/com/zalvera/nativeservices/example/sample-calls.txt}
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * startProcess registers the provider under this constant and tests build their content URIs
     * from it, so the two match.
     */
    public static final String AUTHORITY = "com.zalvera.nativeservices.provider";

    /**
     * The game's launch activity. Like Unity's own activity, it becomes UnityPlayer.currentActivity
     * when created.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // startProcess resets this to null, so a newly started process sees no activity until
            // launch runs.
            UnityPlayer.currentActivity = this;
        }
    }

    /**
     * The player's choice from an earlier run: ANR watchdog off. The game's settings turn it on in
     * kill mode, which would end this JVM at the first pause of the main thread.
     */
    public static void storeWatchDogOff() {
        // commit writes synchronously, so the choice is stored before anything started afterwards
        // can read it.
        Utils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.zalvera.nativeservices.anr_detect", false).commit();
    }

    /**
     * Android's part at process start: the game's package (version and launcher activity), a
     * validated network, WorkManager as the app initialises it, and the manifest's provider.
     */
    public static void startProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the activity of a previous launch in this JVM, because a new process starts with
        // none.
        UnityPlayer.currentActivity = null;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo packageInfo = packageManager.getInternalMutablePackageInfo(app.getPackageName());
        // Version 1 / 1.0 by default; tests may later change versionCode through the same mutable
        // PackageInfo.
        packageInfo.versionCode = 1;
        packageInfo.versionName = "1.0";
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        // Registering GameActivity with a MAIN/LAUNCHER filter lets getLaunchIntentForPackage in
        // launchIntent resolve to it. addActivityIfNotPresent keeps repeated starts from adding it
        // twice.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network reports the INTERNET and VALIDATED capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        Configuration configuration = new Configuration.Builder().build();
        // Installing this instance as the delegate makes WorkManager.getInstance return it, built
        // with a default Configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));

        // Robolectric creates the provider and runs its onCreate, so this happens again at every
        // simulated process start.
        Robolectric.setupContentProvider(NativeServicesProvider.class, AUTHORITY);
    }

    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Without startProcess, no launcher activity is registered and Android returns null here.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Android starts the game: the launch activity is created and resumed.
     */
    public static ActivityController<GameActivity> launch() {
        // setup drives the activity through create, start and resume, so the returned controller
        // is resumed; callers pause, stop and destroy it through that same controller.
        return Robolectric.buildActivity(GameActivity.class, launchIntent()).setup();
    }

    @Test
    public void run() throws Exception {
        // The choice is stored before startProcess, so it is already in place when the process
        // starts.
        storeWatchDogOff();
        startProcess();
        CoreUtils.registerUnityMessageListener((method, message) ->
                System.out.println("  Unity <- " + method + " " + message));
        ActivityController<GameActivity> game = launch();
        // Runs the main-looper tasks posted during launch, so their messages print before the
        // first scripted line.
        shadowOf(getMainLooper()).idle();

        // Without -Dcalls the sample file is used; the path is resolved against the working
        // directory.
        String calls = System.getProperty("calls", "src/test/java/com/zalvera/nativeservices/example/sample-calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and get no snapshot.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The snapshot is taken before the action, so print reports only what this line
            // caused.
            Changes changes = new Changes();
            if (line.equals("pause")) {
                game.pause();
            } else if (line.equals("resume")) {
                game.resume();
            } else {
                call(line);
            }
            changes.print();
        }
        game.pause().stop().destroy();
    }

    private static void call(String line) throws Exception {
        // Splits at the first space: the class and method come before it and the JSON array after
        // it. For example, a.b.C.show ["x",3] gives class a.b.C, method show and two arguments. A
        // line without a space gets an empty array.
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        int dot = target.lastIndexOf('.');
        String name = target.substring(dot + 1);
        Method method = null;
        // Only public methods are searched; among overloads with the same name and argument count,
        // the last in getMethods' order is used.
        for (Method candidate : Class.forName(target.substring(0, dot)).getMethods()) {
            if (candidate.getName().equals(name) && Modifier.isStatic(candidate.getModifiers())
                    && candidate.getParameterCount() == args.length()) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println("  no static method " + name + " with " + args.length() + " arguments");
            return;
        }
        try {
            // Object arrays print with deepToString, so nested arrays show their contents.
            Object result = method.invoke(null, convert(method.getParameterTypes(), args));
            System.out.println("  returned " + (result instanceof Object[] ? Arrays.deepToString((Object[]) result) : result));
        } catch (InvocationTargetException e) {
            // An exception thrown by the called method is unwrapped and printed, and the script
            // goes on.
            System.out.println("  threw " + e.getCause());
        }
        try {
            // Runs whatever the call posted to the main thread; an exception there is printed
            // instead of ending the run.
            shadowOf(getMainLooper()).idle();
        } catch (RuntimeException e) {
            System.out.println("  the main thread threw " + e);
        }
    }

    /**
     * Converts the JSON arguments as Unity's AndroidJavaClass.CallStatic would pass them; an
     * interface parameter (UnityAction, Runnable) gets a proxy that prints its calls, as Unity's
     * AndroidJavaProxy would, and a Context parameter gets the current activity.
     */
    private static Object[] convert(Class<?>[] types, JSONArray args) throws JSONException {
        // A parameter type matched by none of the branches below stays null.
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == int.class) {
                values[i] = args.getInt(i);
            } else if (type == long.class) {
                values[i] = args.getLong(i);
            } else if (type == boolean.class) {
                values[i] = args.getBoolean(i);
            } else if (type == String.class) {
                // A JSON null is passed as a Java null.
                values[i] = args.isNull(i) ? null : args.getString(i);
            } else if (type == Object[].class) {
                JSONArray array = args.getJSONArray(i);
                Object[] items = new Object[array.length()];
                for (int j = 0; j < items.length; j++) {
                    // Items keep org.json's own types (numbers, strings, JSONObject) and are not
                    // converted further.
                    items[j] = array.get(j);
                }
                values[i] = items;
            } else if (Context.class.isAssignableFrom(type)) {
                // The JSON value at this index is never read, yet the method lookup compares
                // argument counts, so the script must still give a placeholder here. The same
                // holds for interface parameters.
                values[i] = UnityPlayer.currentActivity;
            } else if (type.isInterface()) {
                // Each call on the proxy is printed with its interface, method and arguments, and
                // answered with null.
                values[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                    System.out.println("  " + type.getSimpleName() + "." + m.getName()
                            + (a == null ? "()" : Arrays.toString(a)));
                    return null;
                });
            }
        }
        return values;
    }

    /**
     * What Android shows after a call that it did not show before it.
     */
    private static class Changes {
        /**
         * The fields initialise when Changes is constructed, so every before-value is captured
         * before the scripted action.
         */
        private final Application app = RuntimeEnvironment.getApplication();
        private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
        /**
         * Copied, so the snapshot is a list separate from the one the shadow returns.
         */
        private final List<Notification> notificationsBefore = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        private final List<ShadowAlarmManager.ScheduledAlarm> alarmsBefore = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        /**
         * Only the latest toast is kept, so the check below compares by identity: a new toast is a
         * different object.
         */
        private final Toast toastBefore = ShadowToast.getLatestToast();
        /**
         * The count of Crashlytics log entries so far; print lists only the entries from this
         * index on.
         */
        private final int reportsBefore = ShadowLog.getLogsForTag("FirebaseCrashlytics").size();

        void print() {
            // Starts from the earlier notifications, and adds each new one as it is printed, so an
            // object listed twice prints once.
            List<Notification> shown = new ArrayList<>(notificationsBefore);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                // the group summary is the same object again
                if (!shown.contains(notification)) {
                    shown.add(notification);
                    System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // getNextStartedActivity consumes the queue of started intents, so each intent prints
            // once, including any started before this snapshot and not yet consumed.
            for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                System.out.println("  started activity: " + intent.toUri(0));
            }
            // When several toasts appear, only the text of the latest is printed.
            if (ShadowToast.getLatestToast() != toastBefore) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (!alarmsBefore.contains(alarm)) {
                    // The trigger time prints in the JVM's default time zone, next to the action
                    // of the intent held by the alarm's PendingIntent.
                    System.out.println("  alarm at " + new java.util.Date(alarm.getTriggerAtMs()) + ": "
                            + shadowOf(alarm.operation).getSavedIntent().getAction());
                }
            }
            List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("FirebaseCrashlytics");
            for (ShadowLog.LogItem report : reports.subList(reportsBefore, reports.size())) {
                System.out.println("  reported to Crashlytics: " + report.throwable);
            }
        }
    }
}
