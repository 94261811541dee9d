package com.zalvera.nativeservices.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification channels from the game's settings (key "channels"). From Android 8 they are system
 * channels; before that NotificationSettingsActivity shows them and the user's choices are applied
 * to each notification.
 */
public final class NotificationChannels {
    private static final String TAG = "NotificationChannels";
    private static final String MAIN_CHANNEL_ID = "main";

    /**
     * Replaced as a whole by setup; until then it is empty and every lookup finds nothing.
     */
    private static JSONArray channelsData = new JSONArray();

    private NotificationChannels() {
        throw new UnsupportedOperationException("Only static usage");
    }

    /**
     * Reads the channel list; "main", the channel notifications fall back to, is added under the
     * app's name when the settings leave it out.
     */
    public static void setup(Context context, JSONObject settings) {
        JSONArray channels = new JSONArray();
        JSONArray items = settings.optJSONArray("channels");
        for (int i = 0; items != null && i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects or have no id are dropped.
            if (item != null && !TextUtils.isEmpty(item.optString("id"))) {
                channels.put(item);
            }
        }
        // Assigned before the check, which searches channelsData; the main entry is then appended
        // to this same array, so lookups see it too.
        channelsData = channels;
        if (!isChannelExists(MAIN_CHANNEL_ID)) {
            try {
                channels.put(new JSONObject().put("id", MAIN_CHANNEL_ID).put("name",
                        context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to add main channel", e);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            for (int i = 0; i < channels.length(); ++i) {
                JSONObject item = channels.optJSONObject(i);
                // Importance defaults to IMPORTANCE_DEFAULT and vibration to on. Creating a
                // channel that already exists does not change its importance, so later settings
                // changes reach only new installs.
                NotificationChannel channel = new NotificationChannel(item.optString("id"),
                        getText(context, item.optString("name")),
                        item.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT));
                // A missing description becomes an empty string, never null.
                channel.setDescription(getText(context, item.optString("description")).toString());
                channel.enableVibration(item.optBoolean("vibration", true));
                manager.createNotificationChannel(channel);
            }
        }
    }

    public static boolean isChannelExists(String id) {
        return getChannel(id) != null;
    }

    public static JSONArray getChannelsData() {
        return channelsData;
    }

    /**
     * Applies the user's choices for the channel (stored by NotificationSettingsActivity) to the
     * builder, before Android 8.
     *
     * @return false when the user blocked the channel
     */
    @SuppressWarnings("deprecation")
    public static boolean notificationDataForChannel(Context context, String id, Notification.Builder builder) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.zalvera.nativeservices.notifications.channels." + id;
        // A blocked channel returns before the builder is touched.
        if (preferences.getBoolean(key + ".disabled", false)) {
            return false;
        }
        JSONObject channel = getChannel(id);
        // An unknown id still gets defaults: priority 0, the default sound, vibration on.
        if (channel == null) {
            channel = new JSONObject();
        }
        // The same default as the settings screen: importance 1..5 shifted to priority -1..2
        int priority = Math.max(-1, Math.min(channel.optInt("importance", 3) - 3, 2));
        // Importance 4 gives priority 1, 5 gives 2, and 1 or 2 both give -1. A stored choice is a
        // string and replaces this default.
        builder.setPriority(Integer.parseInt(preferences.getString(key + ".importance", String.valueOf(priority))));
        String sound = preferences.getString(key + ".sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        // An empty stored sound means silent; no stored value means the system default sound.
        builder.setSound(TextUtils.isEmpty(sound) ? null : Uri.parse(sound));
        // setDefaults replaces every default flag, so only vibration can come from here; sound is
        // set above.
        builder.setDefaults(preferences.getBoolean(key + ".vibrate", channel.optBoolean("vibration", true)) ?
                Notification.DEFAULT_VIBRATE : 0);
        return true;
    }

    /**
     * The first entry with the id wins when ids repeat.
     */
    private static JSONObject getChannel(String id) {
        for (int i = 0; i < channelsData.length(); ++i) {
            JSONObject item = channelsData.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Id of the resource of the given type named by the text, 0 when the text names none.
     */
    static int getResourceId(Context context, String name, String type) {
        // Empty text and text not starting with a letter are never looked up, so such text is
        // always shown as written.
        if (TextUtils.isEmpty(name) || !Character.isLetter(name.charAt(0))) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The string resource named by the text, or else the text itself.
     */
    static CharSequence getText(Context context, String text) {
        int id = getResourceId(context, text, "string");
        // Text with no matching resource is returned unchanged.
        return id != 0 ? context.getText(id) : text;
    }
}
