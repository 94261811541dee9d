/*
 * Builds Android notifications from an HTML body and an optional JSON options object, then either
 * posts them at once or schedules them as AlarmManager broadcasts to BackgroundReceiver. Scheduled
 * entries live as one JSON array in the default SharedPreferences, each holding id, extras and
 * content. saveNotificationData adds or replaces an entry, removeNotificationData drops one,
 * restoreNotificationData re-shows those still in the future, and cancelFutureNotifications clears
 * them all. BackgroundReceiver is enabled when an entry is saved and disabled when the list is
 * emptied or reset. The Unity-facing entry points do their work on the current activity's UI
 * thread.
 */
package com.zalvera.nativeservices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NotificationChannels;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helper. All persistent state is the scheduled-notification list and the last
 * show time, both kept in default SharedPreferences.
 */
public class NotificationManager {
    private static final String TAG = "NotificationManager";

    /**
     * Unity entry point. It does nothing when no activity is current. Null or empty data gives a
     * notification with no options, while malformed JSON makes it return silently without showing
     * anything. Parsing happens on the caller's thread, and building and posting run on the UI
     * thread, always as a local notification.
     */
    public static void showNotification(final String notification, final String data) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        JSONObject dataJson = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                dataJson = new JSONObject(data);
            } catch (JSONException e) {
                // ignore
                return;
            }
        }

        // The anonymous Runnable can capture only an effectively final local, so the parsed object
        // is copied here.
        final JSONObject finalDataJson = dataJson;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotification(activity, notification, finalDataJson, true);
            }
        });
    }

    /**
     * Builds the notification in this order: tap intent, title, text, icons, custom layouts,
     * channel, group, timestamp, id and actions. It then posts it now or schedules it. It returns
     * without doing either when a pre-O channel check fails or when the computed time is past
     * "expires". isLocal only selects the extra key under which data reaches RedirectActivity.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(final Context context, final String notificationBody, final JSONObject data, boolean isLocal) {
        // The displayed text is parsed from HTML, but the raw notificationBody is what gets saved
        // for scheduled entries, so it can be parsed again on restore.
        final CharSequence notification = Html.fromHtml(notificationBody);

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        final Intent intent = new Intent(context, RedirectActivity.class);
        final String intentExtraKey = isLocal ? "localNotificationData" : "notificationData";
        // PendingIntents are matched by action, data and component but not by extras. With request
        // code 0 and FLAG_UPDATE_CURRENT, a fixed action would make every notification share one
        // PendingIntent and overwrite the others' extras. The timestamp keeps each tap intent
        // distinct.
        intent.setAction("com.zalvera.nativeservices.LAUNCH_FROM_NOTIFICATION." + System.currentTimeMillis());
        if (data != null) {
            intent.putExtra(intentExtraKey, data.toString());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int contentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added from M on. The same flags are reused below for the action
        // intents and the alarm broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, contentFlags));
        builder.setAutoCancel(true);

        CharSequence appName = "";
        int titleString = 0;
        // Below N the fallback title is the app label. From N on the fallback stays empty, so no
        // title is set unless a resource or the data supplies one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        // A "title" starting with a letter is first tried as a string resource name, for example
        // "promo_title" becomes R.string.promo_title if it exists. Otherwise the text itself is
        // the title, so "5 coins" is shown literally. Without "title", the resource named
        // notificationTitle is used if present.
        if (data != null && data.has("title")) {
            appName = data.optString("title");
            if (!TextUtils.isEmpty(appName) && Character.isLetter(appName.charAt(0))) {
                titleString = context.getResources().getIdentifier(appName.toString(), "string", context.getPackageName());
            }
        } else {
            titleString = context.getResources().getIdentifier("notificationTitle", "string", context.getPackageName());
        }

        Spanned spannedTitle;
        if (titleString != 0)
            spannedTitle = Html.fromHtml(context.getString(titleString));
        else
            spannedTitle = Html.fromHtml(appName.toString());
        // If the title ends up empty, no content title is set.
        if (!TextUtils.isEmpty(spannedTitle)) {
            builder.setContentTitle(spannedTitle);
        }
        builder.setContentText(notification);
        // BigTextStyle is applied only when the text is longer than 12 characters, so short
        // messages keep the plain one-line style.
        if (notification.length() > 12 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new Notification.BigTextStyle().bigText(notification));
        }

        // The small icon is the drawable in the Firebase default_notification_icon manifest
        // meta-data, or the app icon when that is missing. getInt gives 0 when the key is absent,
        // and lookup failures are ignored the same way.
        int iconResource = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                iconResource = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
            }
        } catch (Exception e) {
            // ignore
        }
        builder.setSmallIcon(iconResource != 0 ? iconResource : context.getApplicationInfo().icon);
        // "icon" names a drawable that is decoded to a Bitmap for the large icon. An unknown name
        // leaves no large icon.
        if (data != null && data.has("icon")) {
            String iconName = data.optString("icon");
            if (!TextUtils.isEmpty(iconName) && Character.isLetter(iconName.charAt(0))) {
                int icon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                if (icon != 0) {
                    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
                    builder.setLargeIcon(largeIcon);
                }
            }
        }
        // "layout" is a comma-separated list of layout names, and the first one that resolves is
        // used. Names are not trimmed, so with "missing, push" the second name " push" starts with
        // a space and is skipped. "layout_big" is searched the same way for the expanded view and
        // defaults to the collapsed one. Both are bound with the same "layout_args".
        if (data != null && data.has("layout")) {
            String layoutsStr = data.optString("layout");
            if (!TextUtils.isEmpty(layoutsStr)) {
                String[] layouts = layoutsStr.split(",");
                for (String layoutName : layouts) {
                    if (!TextUtils.isEmpty(layoutName) && Character.isLetter(layoutName.charAt(0))) {
                        int layoutId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
                        if (layoutId != 0) {
                            RemoteViews remote = bindRemoteView(context, layoutId, spannedTitle, notification, data.optJSONObject("layout_args"));
                            RemoteViews bigRemote = remote;
                            if (data.has("layout_big")) {
                                layoutsStr = data.optString("layout_big");
                                if (!TextUtils.isEmpty(layoutsStr)) {
                                    layouts = layoutsStr.split(",");
                                    for (String bigLayoutName : layouts) {
                                        if (!TextUtils.isEmpty(bigLayoutName) && Character.isLetter(bigLayoutName.charAt(0))) {
                                            int bigLayoutId = context.getResources().getIdentifier(bigLayoutName, "layout", context.getPackageName());
                                            if (bigLayoutId != 0) {
                                                bigRemote = bindRemoteView(context, bigLayoutId, spannedTitle, notification, data.optJSONObject("layout_args"));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // From N on the collapsed layout also serves as the heads-up view.
                            // Older versions get only the collapsed content view.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                builder.setCustomContentView(remote);
                                builder.setCustomBigContentView(bigRemote);
                                builder.setCustomHeadsUpContentView(remote);
                            } else {
                                builder.setContent(remote);
                            }
                            // Stops at the first layout that resolved, so later names in the list
                            // act only as fallbacks.
                            break;
                        }
                    }
                }
            }
        }
        // "channel" wins whenever the key is present. "origin" is consulted only when "channel" is
        // absent, so an unknown "channel" falls back to "main" rather than to "origin". A name is
        // accepted only if NotificationChannels reports it exists.
        String notificationChannel = "main";
        if (data != null && data.has("channel")) {
            final String channelName = data.optString("channel");
            if (!TextUtils.isEmpty(channelName) && NotificationChannels.isChannelExists(channelName)) {
                notificationChannel = channelName;
            }
        } else if (data != null && data.has("origin")) {
            final String channelName = data.optString("origin");
            if (!TextUtils.isEmpty(channelName) && NotificationChannels.isChannelExists(channelName)) {
                notificationChannel = channelName;
            }
        }
        // On O and later the channel id and an optional positive "timeout" in milliseconds are set
        // on the builder. Before O, NotificationChannels is given the builder, and a false result
        // returns before anything is posted, scheduled or saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationChannel);
            if (data != null && data.has("timeout")) {
                final long timeout = data.optLong("timeout");
                if (timeout > 0) {
                    builder.setTimeoutAfter(timeout);
                }
            }
        } else {
            if (!NotificationChannels.notificationDataForChannel(context, notificationChannel, builder)) {
                Log.d(TAG, "This notification channel was muted by user");
                return;
            }
        }
        // The group defaults to "default". GROUP_ALERT_CHILDREN makes only the child alert, not
        // the summary copy that notify posts under the group's hash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String group = "default";
            if (data != null && data.has("group") && !TextUtils.isEmpty(data.optString("group"))) {
                group = data.optString("group");
            }
            builder.setGroup(group);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
            }
        }
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // show_when defaults to true when the key is absent.
            builder.setShowWhen(data == null || !data.has("show_when") || data.optBoolean("show_when"));
        }
        // The id is the hash of the plain text, so a notification with the same text replaces an
        // earlier one. A non-empty "notification_id" string is hashed instead; for example "42"
        // gives 52*31+50 = 1662.
        int id = notification.toString().hashCode();
        if (data != null && !TextUtils.isEmpty(data.optString("notification_id"))) {
            id = data.optString("notification_id").hashCode();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each "actions" item needs an "action" string or a "uri", otherwise it is skipped. An
            // "action" with an optional "uri" builds an intent with that action, and a bare "uri"
            // opens it with ACTION_VIEW.
            if (data != null && data.has("actions")) {
                JSONArray actionArray = data.optJSONArray("actions");
                if (actionArray != null && actionArray.length() > 0) {
                    for (int i = 0; i < actionArray.length(); i++) {
                        JSONObject action = actionArray.optJSONObject(i);
                        if (action != null) {
                            Intent actionIntent;
                            if (action.has("action")) {
                                actionIntent = new Intent(action.optString("action"), action.has("uri") ? Uri.parse(action.optString("uri")) : null);
                            } else if (action.has("uri")) {
                                actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.optString("uri")));
                            } else {
                                continue;
                            }
                            String actionName = null;
                            if (action.has("icon")) {
                                actionName = action.optString("icon");
                            }
                            int actionIcon = 0;
                            // The literal text "null" counts as absent. An icon name that fails to
                            // resolve falls back to the platform default button drawable.
                            if (!TextUtils.isEmpty(actionName) && !"null".equals(actionName) && Character.isLetter(actionName.charAt(0))) {
                                actionIcon = context.getResources().getIdentifier(actionName, "drawable", context.getPackageName());
                            }
                            if (actionIcon == 0) {
                                actionIcon = android.R.drawable.btn_default;
                            }
                            actionName = null;
                            int actionTitle = 0;
                            if (action.has("title")) {
                                actionName = action.optString("title");
                                if (!TextUtils.isEmpty(actionName) && !"null".equals(actionName)) {
                                    if (Character.isLetter(actionName.charAt(0))) {
                                        actionTitle = context.getResources().getIdentifier(actionName, "string", context.getPackageName());
                                    }
                                }
                            }
                            // A title that resolves to a string resource uses that string, and an
                            // empty, missing or "null" title uses the platform "untitled" string.
                            // Any other text is shown as-is, so "Open" appears literally when
                            // R.string.Open does not exist.
                            if (actionTitle != 0 || (TextUtils.isEmpty(actionName) || "null".equals(actionName))) {
                                if (actionTitle == 0) {
                                    actionTitle = android.R.string.untitled;
                                }
                                actionName = context.getString(actionTitle);
                            }
                            builder.addAction(new Notification.Action.Builder(actionIcon, actionName, PendingIntent.getActivity(context, 0, actionIntent, contentFlags)).build());
                        }
                    }
                }
            }
        }

        // Scheduling needs data. Without it the notification is posted at once. "when" is an
        // absolute epoch time in milliseconds and defaults to now.
        if (data != null) {
            long nextRunSchedule = System.currentTimeMillis();
            if (data.has("when")) {
                nextRunSchedule = data.optLong("when");
            }
            if (data.has("whenCondition")) {
                final JSONObject whenCondition = data.optJSONObject("whenCondition");
                if (whenCondition != null) {
                    // With "local" set, "when" is read as wall-clock time and shifted to UTC by
                    // the zone's offset at that time, daylight time included only when it is in
                    // effect then. If that lands in the past it moves forward one day (86400000
                    // ms), so a time of day that has already passed fires tomorrow.
                    if (whenCondition.has("local") && whenCondition.optBoolean("local") && data.has("when")) {
                        final TimeZone timeZone = TimeZone.getDefault();
                        // For example, with a default zone at UTC+2 this subtracts 7,200,000 ms
                        // from "when".
                        nextRunSchedule -= timeZone.getOffset(nextRunSchedule);
                        nextRunSchedule = nextRunSchedule < System.currentTimeMillis() ? nextRunSchedule + DateUtils.DAY_IN_MILLIS : nextRunSchedule;
                    }
                    // "period" is "start-end" in 24-hour hours and uses the default-zone calendar.
                    // An hour outside the window moves to start:00 that day, with seconds kept. If
                    // that is earlier than the original time, a day is added. With "9-18", 20:30
                    // becomes 9:00, which is earlier, so it fires at 9:00 tomorrow; 7:15 becomes
                    // 9:00 today; 12:00 stays unchanged.
                    if (whenCondition.has("period")) {
                        final String period = whenCondition.optString("period");
                        final String[] hourRange = period.split("-");
                        if (hourRange.length == 2) {
                            final int start = Integer.parseInt(hourRange[0]);
                            final int end = Integer.parseInt(hourRange[1]);
                            // Hours must be 0..23 and differ from each other. Otherwise the error
                            // is logged and the time is left unchanged.
                            if (start < 0 || start >= 24 || end < 0 || end >= 24 || start == end) {
                                Log.e(TAG, "Wrong whenCondition period format: out of bounds");
                            } else {
                                final Calendar scheduleTime = Calendar.getInstance();
                                scheduleTime.setTimeInMillis(nextRunSchedule);
                                int scheduleHour = scheduleTime.get(Calendar.HOUR_OF_DAY);
                                if (start < end) {
                                    if (scheduleHour < start || scheduleHour >= end) {
                                        scheduleTime.set(Calendar.HOUR_OF_DAY, start);
                                        scheduleTime.set(Calendar.MINUTE, 0);
                                    }
                                } else {
                                    // When start > end the window wraps past midnight. For "22-6",
                                    // hours 6 to 21 are outside, so 14:00 moves to 22:00 and 3:00
                                    // stays.
                                    if (scheduleHour < start && scheduleHour >= end) {
                                        scheduleTime.set(Calendar.HOUR_OF_DAY, start);
                                        scheduleTime.set(Calendar.MINUTE, 0);
                                    }
                                }
                                nextRunSchedule = nextRunSchedule > scheduleTime.getTimeInMillis() ?
                                        scheduleTime.getTimeInMillis() + DateUtils.DAY_IN_MILLIS : scheduleTime.getTimeInMillis();
                            }
                        } else {
                            Log.e(TAG, "Wrong whenCondition period format: must be int range");
                        }
                    }
                    // If the final time is past a positive "expires" epoch time, nothing is shown
                    // or saved. A value of 0 or no key means no limit.
                    if (whenCondition.has("expires")) {
                        final long expires = whenCondition.optLong("expires");
                        if (expires > 0 && nextRunSchedule > expires) {
                            return;
                        }
                    }
                } else {
                    Log.e(TAG, "whenCondition must be json object");
                }
            }
            // Times in the past or within the next 2 seconds are posted now rather than scheduled.
            if (nextRunSchedule <= System.currentTimeMillis() + 2000L) {
                notify(context, id, builder.build());
            } else {
                // The action includes the id, so each id gets its own broadcast PendingIntent, and
                // rescheduling an id replaces its alarm through FLAG_UPDATE_CURRENT. The built
                // Notification travels in the intent extras. The raw body and data are saved so
                // restoreNotificationData can rebuild the notification later.
                builder.setWhen(nextRunSchedule);
                final Intent scheduleIntent = new Intent(context, BackgroundReceiver.class);
                scheduleIntent.setAction("com.zalvera.nativeservices.NOTIFY." + id);
                scheduleIntent.putExtra("notification_id", id);
                scheduleIntent.putExtra("notification", builder.build());
                final PendingIntent sendIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, scheduleIntent, contentFlags);
                final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (manager != null) {
                    // From KitKat on, AlarmManager.set is inexact, so delivery may be deferred.
                    manager.set(AlarmManager.RTC_WAKEUP, nextRunSchedule, sendIntent);
                }
                saveNotificationData(context, id, notificationBody, data);
            }
        } else {
            notify(context, id, builder.build());
        }
    }

    /**
     * Removes every notification this app currently shows. Scheduled alarms and the stored list
     * are not touched.
     */
    public static void clearAllNotifications() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final android.app.NotificationManager nm = (android.app.NotificationManager)
                        activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancelAll();
                }
            }
        });
    }

    /**
     * Rebuilds each stored alarm intent with the same component and action, so getBroadcast finds
     * the matching PendingIntent, and cancels both the alarm and the PendingIntent. The list is
     * then reset to "[]" and the receiver disabled, even if parsing failed.
     */
    public static void cancelFutureNotifications() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                final String notificationData = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
                try {
                    final JSONArray storedData = new JSONArray(notificationData);
                    for (int index = 0, stopIndex = storedData.length(); index < stopIndex; ++index) {
                        JSONObject entry = storedData.optJSONObject(index);
                        if (entry != null && entry.has("id")) {
                            final Intent alarmIntent = new Intent(activity, BackgroundReceiver.class);
                            alarmIntent.setAction("com.zalvera.nativeservices.NOTIFY." + entry.optInt("id"));
                            final PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, alarmIntent, 0);
                            final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            if (alarmManager != null) {
                                alarmManager.cancel(pendingIntent);
                            }
                            pendingIntent.cancel();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to cancel scheduled notifications due to json exception", e);
                }
                preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", "[]").apply();
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity, BackgroundReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        });
    }

    /**
     * Keeps every object entry whose id differs. An entry without "id" reads as 0, so it is
     * dropped only when notificationId is 0. Non-object items are dropped. When nothing remains,
     * the receiver is disabled.
     */
    static void removeNotificationData(final Context context, final int notificationId) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String notificationData = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
        try {
            final JSONArray storedData = new JSONArray(notificationData);
            JSONArray finalData = new JSONArray();
            for (int index = 0, stopIndex = storedData.length(); index < stopIndex; ++index) {
                JSONObject entry = storedData.optJSONObject(index);
                if (entry != null && entry.optInt("id") != notificationId) {
                    finalData.put(entry);
                }
            }
            preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", finalData.toString()).apply();
            if (finalData.length() == 0) {
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, BackgroundReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to remove scheduled notifications due to json exception", e);
        }
    }

    /**
     * Takes a copy of the list, then clears it and disables the receiver before re-showing
     * entries. Each still-future entry re-saves itself through showNotification, which enables the
     * receiver again. Entries whose stored "when" is not in the future are discarded. Restored
     * entries are always treated as local.
     */
    static void restoreNotificationData(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String notificationData = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
        try {
            final JSONArray storedData = new JSONArray(notificationData);
            preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", "[]").apply();
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, BackgroundReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            for (int index = 0, stopIndex = storedData.length(); index < stopIndex; ++index) {
                JSONObject entry = storedData.optJSONObject(index);
                if (entry != null && entry.has("id") && entry.has("content")) {
                    JSONObject entryData = entry.optJSONObject("extras");
                    if (entryData != null && entryData.has("when") && entryData.optLong("when") > System.currentTimeMillis()) {
                        showNotification(context, entry.optString("content"), entry.optJSONObject("extras"), true);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to restore scheduled notifications due to json exception", e);
        }
    }

    /**
     * Posts only when the manager exists and the app is not active. On N and later, the same
     * Notification object is then changed into a group summary with defaults cleared and posted
     * under the group name's hash. The show time is recorded only when something was posted.
     */
    static void notify(Context context, int id, Notification notification) {
        final android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && !ActivityLifecycleListener.isApplicationActive()) {
            manager.notify(id, notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notification.flags |= Notification.FLAG_GROUP_SUMMARY;
                notification.defaults = 0;
                manager.notify(notification.getGroup().hashCode(), notification);
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.zalvera.nativeservices.notification_show_time", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Replaces the entry with the same id in place, or appends when none matches, because putting
     * at index length appends. Saving enables the receiver so the alarm broadcast can be
     * delivered.
     */
    private static void saveNotificationData(final Context context, final int id, final String notification, final JSONObject data) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String notificationData = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
        try {
            final JSONArray storedData = new JSONArray(notificationData);
            int notificationIndex = storedData.length();
            for (int index = 0, stopIndex = storedData.length(); index < stopIndex; ++index) {
                JSONObject entry = storedData.optJSONObject(index);
                if (entry != null && entry.optInt("id") == id) {
                    notificationIndex = index;
                    break;
                }
            }

            JSONObject finalEntry = new JSONObject();
            finalEntry.put("id", id);
            finalEntry.put("extras", data);
            finalEntry.put("content", notification);

            storedData.put(notificationIndex, finalEntry);
            preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", storedData.toString()).apply();
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, BackgroundReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize scheduled notifications due to json exception", e);
        }
    }

    /**
     * RemoteViews cannot be queried for view types, so the layout is also inflated locally to find
     * out which view each id refers to. android.R.id.text1 and text2 receive the title and body if
     * the layout contains them. When there is no inflater, the blank View finds no ids and
     * layout_args are ignored.
     */
    @SuppressLint("InflateParams")
    private static RemoteViews bindRemoteView(Context context, int layoutId, CharSequence title, CharSequence notification, JSONObject layoutArgs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = (inflater != null) ? inflater.inflate(layoutId, null) : new View(context);
        RemoteViews remote = new RemoteViews(context.getPackageName(), layoutId);
        remote.setTextViewText(android.R.id.text1, title);
        remote.setTextViewText(android.R.id.text2, notification);
        if (layoutArgs != null) {
            final Iterator<String> keys = layoutArgs.keys();
            while (keys.hasNext()) {
                final String viewName = keys.next();
                // Each key of layout_args names a view id in the layout, and its value supplies
                // the content for that view.
                if (!TextUtils.isEmpty(viewName) && Character.isLetter(viewName.charAt(0))) {
                    int viewId = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
                    if (viewId != 0) {
                        View v = view.findViewById(viewId);
                        if (v != null) {
                            final String value = layoutArgs.optString(viewName);
                            if (v instanceof ImageView) {
                                // An image value must be a drawable name without spaces that
                                // starts with a letter. An unresolved name leaves the layout's own
                                // image.
                                if (!TextUtils.isEmpty(value) && !value.contains(" ") && Character.isLetter(value.charAt(0))) {
                                    int icon = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
                                    if (icon != 0) {
                                        remote.setImageViewResource(viewId, icon);
                                    }
                                }
                            } else if (v instanceof TextView) {
                                remote.setTextViewText(viewId, value == null ? "" : Html.fromHtml(value));
                            } else {
                                Log.w(TAG, "Push layout view with id " + viewName + " not TextView or ImageView");
                            }
                            // Any matched view is made visible, including unsupported types and
                            // images whose drawable did not resolve.
                            remote.setViewVisibility(viewId, View.VISIBLE);
                        }
                    }
                }
            }
        }

        return remote;
    }
}
