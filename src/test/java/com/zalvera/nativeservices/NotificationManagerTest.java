/*
 * Checks posting, scheduling, restoring, tapping and cancelling of local notifications, and the
 * channels built from the game's settings, against Robolectric's shadow notification and alarm
 * managers. Most tests pause the game first so the notification is posted as if the player had
 * left. The helpers find a posted notification by the hash of its text and an alarm by the id at
 * the end of its intent action.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zalvera.nativeservices.example.UnityHost.GameActivity;
import com.zalvera.nativeservices.internal.NotificationChannels;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationManagerTest extends GameTest {
    /**
     * Preferences key holding the scheduled notifications as a JSON array; saved() reads it with
     * "[]" when it is absent, so an empty list and a missing key look the same.
     */
    private static final String SCHEDULED = "com.zalvera.nativeservices.scheduled_notifications";

    private android.app.NotificationManager system() {
        return app.getSystemService(android.app.NotificationManager.class);
    }

    /**
     * Without a notification_id the notification's id is its text's hashCode, so the text alone
     * finds it.
     */
    private Notification shown(String text) {
        return shadowOf(system()).getNotification(text.hashCode());
    }

    private ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Scheduled alarms send an intent whose action ends with NOTIFY. and the id, the
            // prefix BackgroundReceiver listens for.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("NOTIFY." + id)) {
                return alarm;
            }
        }
        return null;
    }

    private String saved() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(SCHEDULED, "[]");
    }

    @Test
    public void showNotificationPostsOnItsChannelWithTitleTextAndAction() {
        game.pause();
        NotificationManager.showNotification("The dragon is awake", "{\"title\":\"Quest\",\"channel\":\"news\","
                + "\"actions\":[{\"title\":\"Fight\",\"uri\":\"game://fight\"}]}");
        // A channel missing from the settings falls back to main.
        NotificationManager.showNotification("Unknown channel", "{\"channel\":\"nowhere\"}");

        Notification notification = shown("The dragon is awake");
        assertEquals("news", notification.getChannelId());
        assertEquals("Quest", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The dragon is awake", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Fight", notification.actions[0].title);
        // Each action opens its uri, carried as the data of the action's pending intent.
        assertEquals("game://fight", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("main", shown("Unknown channel").getChannelId());
    }

    @Test
    public void scheduledNotificationFiresFromItsAlarmAndIsRestoredAfterReboot() throws Exception {
        game.pause();
        long when = System.currentTimeMillis() + 3600000L;
        // With notification_id given, the alarm id is the hash of crops, not of the text; when
        // lies an hour ahead, so nothing is shown yet.
        NotificationManager.showNotification("Crops ready", "{\"title\":\"Farm\",\"when\":" + when + ",\"notification_id\":\"crops\"}");
        ScheduledAlarm alarm = alarmFor("crops".hashCode());
        assertEquals(when, alarm.triggerAtTime);
        assertTrue(saved().contains("Crops ready"));
        assertNull(shown("Crops ready"));

        // Firing the alarm delivers to BackgroundReceiver, which posts the notification and drops
        // its saved entry, leaving an empty list.
        alarm.operation.send();
        idle();
        assertNotNull(shadowOf(system()).getNotification("crops".hashCode()));
        assertEquals("[]", saved());

        NotificationManager.showNotification("Harvest", "{\"when\":" + when + "}");
        PendingIntent lost = alarmFor("Harvest".hashCode()).operation;
        // Cancelling the alarm mimics its loss on reboot; the boot broadcast must schedule it
        // again at the same time from the saved data.
        app.getSystemService(AlarmManager.class).cancel(lost);
        assertNull(alarmFor("Harvest".hashCode()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(when, alarmFor("Harvest".hashCode()).triggerAtTime);
        assertTrue(saved().contains("Harvest"));
    }

    @Test
    public void tapOpensLaunchActivityWithPayload() throws Exception {
        game.pause();
        NotificationManager.showNotification("A gift for you", "{\"title\":\"Gift\",\"reward\":\"gold\"}");
        // The tap's pending intent starts RedirectActivity, which is then built with that intent;
        // it finishes at once and starts the launch activity with the payload.
        shown("A gift for you").contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, tapped).create().get();
        assertTrue(redirect.isFinishing());

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), launched.getComponent().getClassName());
        game.stop().destroy();
        game = Robolectric.buildActivity(GameActivity.class, launched).setup();
        // getLaunchIntent lists keys and values in turn, so the payload is the element after
        // localNotificationData: the whole params JSON given when posting.
        Object[] launch = Utils.getLaunchIntent();
        int key = java.util.Arrays.asList(launch).indexOf("localNotificationData");
        assertEquals("{\"title\":\"Gift\",\"reward\":\"gold\"}", launch[key + 1]);
    }

    @Test
    public void clearAllAndCancelFuture() {
        game.pause();
        NotificationManager.showNotification("Shown", "{}");
        NotificationManager.clearAllNotifications();
        assertEquals(0, shadowOf(system()).size());

        NotificationManager.showNotification("Later", "{\"when\":" + (System.currentTimeMillis() + 60000L) + "}");
        assertNotNull(alarmFor("Later".hashCode()));
        // Cancelling future notifications removes the alarm and the saved list, and the test
        // expects BackgroundReceiver to be disabled as well.
        NotificationManager.cancelFutureNotifications();
        assertNull(alarmFor("Later".hashCode()));
        assertEquals("[]", saved());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BackgroundReceiver.class)));
    }

    @Test
    public void channelsFromSettings() {
        // news comes with importance 4 and vibration off from the settings, events has importance
        // 3, and main is added because the settings leave it out, giving 3 channels.
        assertEquals(4, system().getNotificationChannel("news").getImportance());
        assertFalse(system().getNotificationChannel("news").shouldVibrate());
        assertEquals(3, system().getNotificationChannel("events").getImportance());
        assertNotNull(system().getNotificationChannel("main"));
        JSONArray channels = NotificationChannels.getChannelsData();
        assertEquals(3, channels.length());

        // before Android 8: the user's choices from NotificationSettingsActivity
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        String key = "com.zalvera.nativeservices.notifications.channels.";
        Notification.Builder news = new Notification.Builder(app);
        assertTrue(NotificationChannels.notificationDataForChannel(app, "news", news));
        Notification defaults = news.build();
        // With no stored choices, importance 4 becomes priority 4 - 3 = 1 within -1..2, the sound
        // is the system default, and vibration follows the channel's off setting.
        assertEquals(1, defaults.priority);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, defaults.sound);
        assertEquals(0, defaults.defaults & Notification.DEFAULT_VIBRATE);

        // Stored choices win: priority -1 as written, an empty sound means silence, vibration on,
        // and a disabled news channel makes the call return false.
        preferences.edit().putString(key + "events.importance", "-1").putString(key + "events.sound", "")
                .putBoolean(key + "events.vibrate", true).putBoolean(key + "news.disabled", true).commit();
        assertFalse(NotificationChannels.notificationDataForChannel(app, "news", new Notification.Builder(app)));
        Notification.Builder events = new Notification.Builder(app);
        assertTrue(NotificationChannels.notificationDataForChannel(app, "events", events));
        Notification chosen = events.build();
        assertEquals(-1, chosen.priority);
        assertNull(chosen.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, chosen.defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void settingsActivityListsACategoryPerChannel() {
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        NotificationSettingsActivity.NotificationSettingsFragment fragment = (NotificationSettingsActivity.NotificationSettingsFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        // One category for each of the three channels, the first titled News.
        assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("News", fragment.getPreferenceScreen().getPreference(0).getTitle());
    }

    @Test
    public void localTimeLandsOnTheSameWallClockHourInWinterAndSummer() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // New York is UTC-5 in January and UTC-4 in July, so a fixed offset would miss 09:00
            // on one of the two dates.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            for (String date : new String[]{"2030-01-15T09:00", "2030-07-15T09:00"}) {
                // The wall-clock time is encoded as if it were UTC; the local flag must shift it
                // so the alarm fires at 09:00 in the default zone on both dates.
                long when = LocalDateTime.parse(date).toEpochSecond(ZoneOffset.UTC) * 1000L;
                NotificationManager.showNotification(date, "{\"when\":" + when + ",\"whenCondition\":{\"local\":true}}");
                Calendar fired = Calendar.getInstance();
                fired.setTimeInMillis(alarmFor(date.hashCode()).triggerAtTime);
                assertEquals(date, 9, fired.get(Calendar.HOUR_OF_DAY));
            }
        } finally {
            // Restoring the zone keeps the change from leaking into other tests.
            TimeZone.setDefault(zone);
        }
    }
}
