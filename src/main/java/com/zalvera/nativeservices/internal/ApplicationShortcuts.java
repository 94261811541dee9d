/*
 * Builds the app's dynamic launcher shortcuts from the settings' shortcuts array and replaces the
 * current set with them in one call. Each shortcut reuses the launch activity's intent with the
 * item's uri as its data, and its label and icon are looked up through the resource helpers of
 * NotificationChannels.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's dynamic shortcuts from the game's settings (key "shortcuts"); each opens the launch
 * activity with its uri as the intent data.
 */
public final class ApplicationShortcuts {
    private ApplicationShortcuts() {
        throw new UnsupportedOperationException("Only static usage");
    }

    public static void setup(Context context, JSONObject settings) {
        JSONArray items = settings.optJSONArray("shortcuts");
        // Shortcuts need Android 7.1 (API 25); older systems and settings without the array leave
        // the shortcuts untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || items == null) {
            return;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (manager == null || launchIntent == null) {
            return;
        }

        List<ShortcutInfo> shortcuts = new ArrayList<>();
        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects are skipped; an object without an id gets the empty id
            // from optString.
            if (item == null) {
                continue;
            }
            // Copying the launch intent gives each shortcut its own data uri; the label is the
            // string resource named by the title, or the title as written.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, item.optString("id"))
                    .setShortLabel(NotificationChannels.getText(context, item.optString("title")))
                    .setIntent(new Intent(launchIntent).setData(Uri.parse(item.optString("uri"))));
            int icon = NotificationChannels.getResourceId(context, item.optString("icon"), "drawable");
            if (icon != 0) {
                builder.setIcon(Icon.createWithResource(context, icon));
            }
            shortcuts.add(builder.build());
        }
        manager.setDynamicShortcuts(shortcuts);
    }
}
