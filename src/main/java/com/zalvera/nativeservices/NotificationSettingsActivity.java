/*
 * Builds a per-channel notification settings screen from the channel list returned by
 * NotificationChannels.getChannelsData(), for Android versions below 8.0. The activity hosts one
 * fragment. For each channel object with a usable id, the fragment creates a preference category
 * holding a block switch, an importance list (4.1+ only), a sound picker and a vibrate switch, all
 * keyed under one per-channel prefix. Turning the block switch on disables the other three through
 * preference dependencies. The fragment's change handler keeps the importance and sound summaries
 * showing the chosen label or ringtone title, and it is also called directly once at creation to
 * fill in the first summary.
 */
package com.zalvera.nativeservices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.zalvera.nativeservices.internal.NotificationChannels;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSettingsActivity extends PreferenceActivity {

    private static final String TAG = NotificationSettingsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Starting from android 8.0 use system notification settings as
            // channels API exist
            finish();
        }

        // Shows the settings fragment as the whole content of the activity.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new NotificationSettingsFragment())
                .commit();
    }

    /**
     * PreferenceActivity asks this before creating a fragment named in an intent, so only this
     * activity's own fragment class is accepted and any other name is rejected.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return NotificationSettingsFragment.class.getName().equals(fragmentName);
    }

    public static class NotificationSettingsFragment extends PreferenceFragment
                    implements Preference.OnPreferenceChangeListener {

        /**
         * Maps importance value strings, "2" down to "-1", to their localized labels. Insertion
         * order is kept so that list entries and entry values line up index by index. The map
         * stays empty below Android 4.1.
         */
        private Map<String, String> priorityEntriesMap;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            priorityEntriesMap = new LinkedHashMap<String, String>() {{
                // Importance levels available only on android 4.1+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    put(String.valueOf(2),
                            getString(R.string.com_zalvera_nativeservices_priority_urgent));
                    put(String.valueOf(1),
                            getString(R.string.com_zalvera_nativeservices_priority_high));
                    put(String.valueOf(0),
                            getString(R.string.com_zalvera_nativeservices_priority_medium));
                    put(String.valueOf(-1),
                            getString(R.string.com_zalvera_nativeservices_priority_low));
                }
            }};

            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(root);

            // Channel data is read again each time the fragment is created, so the screen reflects
            // the current channel list.
            JSONArray data = NotificationChannels.getChannelsData();
            if (data.length() == 0) {
                getActivity().finish();
            }

            for (int i = 0; i < data.length(); ++i) {
                JSONObject item = data.optJSONObject(i);
                // Array slots that are not JSON objects are skipped.
                if (item == null) {
                    continue;
                }
                String id = item.optString("id");
                // optString gives the text "null" for a JSON null and an empty string for a
                // missing key, so both count as no id and that channel gets no category.
                if (TextUtils.isEmpty(id) || "null".equals(id)) {
                    continue;
                }

                PreferenceCategory category = new PreferenceCategory(getActivity());
                root.addPreference(category);

                String categoryTitle = item.optString("name");
                int nameKeyId = 0;
                if ("null".equals(categoryTitle)) {
                    categoryTitle = "";
                }
                // The name is treated as a string resource name only when it starts with a letter.
                // For example, "news_title" shows that resource's text if the app defines it;
                // otherwise the raw name is shown.
                if (!TextUtils.isEmpty(categoryTitle) && Character.isLetter(categoryTitle.charAt(0))) {
                    nameKeyId = getResources().getIdentifier(categoryTitle, "string", getActivity().getPackageName());
                }

                if (nameKeyId != 0) {
                    categoryTitle = getString(nameKeyId);
                }

                // An empty or null name falls back to the platform's "untitled" text.
                if (TextUtils.isEmpty(categoryTitle)) {
                    categoryTitle = getString(android.R.string.untitled);
                }
                category.setTitle(categoryTitle);

                // Every preference key in this category extends this prefix, for example
                // "com.zalvera.nativeservices.notifications.channels.news.sound".
                category.setKey("com.zalvera.nativeservices.notifications.channels." + id);
                String categoryDescription = item.optString("description");
                int descriptionKeyId = 0;
                if ("null".equals(categoryDescription)) {
                    categoryDescription = "";
                }

                // Unlike the name, a non-empty description is looked up as a resource name without
                // the first-letter check, and unresolved text is shown as it is.
                if (TextUtils.isEmpty(categoryDescription)) {
                    descriptionKeyId = 0;
                } else {
                    descriptionKeyId = getResources().getIdentifier(categoryDescription,
                            "string",
                            getActivity().getPackageName());
                }
                if (descriptionKeyId != 0) {
                    categoryDescription = getString(descriptionKeyId);
                }
                // The description appears only as a summary-only row, and only when it ends up
                // non-empty.
                if (!TextUtils.isEmpty(categoryDescription)) {
                    Preference summary = new Preference(getActivity());
                    summary.setSummary(categoryDescription);
                    category.addPreference(summary);
                }


                SwitchPreference block = new SwitchPreference(getActivity());
                // With this flag, dependents are disabled while the switch is on, so blocking a
                // channel greys out importance, sound and vibrate.
                block.setDisableDependentsState(true);
                block.setKey(category.getKey() + ".disabled");
                block.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_block);
                block.setDefaultValue(Boolean.FALSE);
                category.addPreference(block);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ListPreference importance = new ListPreference(getActivity()) {
                        @Override
                        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                            final ListPreference preference = this;
                            // Uses the app's single-choice row layout and preselects the stored
                            // value's index; findIndexOfValue gives -1 when nothing matches, which
                            // leaves no row checked.
                            builder.setSingleChoiceItems(new ArrayAdapter<>(getContext(),
                                    R.layout.list_item_single_choice, getEntries()),
                                    findIndexOfValue(getValue()),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String newValue = getEntryValues()[which].toString();
                                            // callChangeListener runs onPreferenceChange, which
                                            // updates the summary and returns true, so the tapped
                                            // value is stored.
                                            if (callChangeListener(newValue)) {
                                                setValue(newValue);
                                            }
                                            // Reports the close as a neutral click, so
                                            // ListPreference does not treat it as a positive
                                            // result and does not apply a selection of its own on
                                            // top of the value set above.
                                            preference.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                            dialog.dismiss();
                                        }
                                    });
                            // With no positive button, a single tap both selects and closes.
                            builder.setPositiveButton(null, null);
                        }
                    };

                    importance.setKey(category.getKey() + ".importance");
                    importance.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_importance);
                    importance.setEntries(priorityEntriesMap.values().toArray(new String[0]));
                    importance.setEntryValues(priorityEntriesMap.keySet().toArray(new String[0]));
                    // Worked example: a missing importance defaults to 3, which becomes 0
                    // (medium); 5 becomes 2 (urgent); 1 becomes -2, which is clamped to -1 (low).
                    int oldImportance = item.optInt("importance", 3);
                    // channel importance 1..5 is shifted to -2..2
                    oldImportance = oldImportance - 3;
                    // valid values for importance entries are from -1 to 2
                    oldImportance = Math.max(-1, Math.min(oldImportance, 2));
                    importance.setDefaultValue(String.valueOf(oldImportance));
                    SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                    // Fills the first summary from the stored value, or from the channel default
                    // when nothing is stored yet.
                    onPreferenceChange(importance, sp.getString(importance.getKey(), String.valueOf(oldImportance)));
                    // The listener is registered after the direct call, so only later user changes
                    // go through it.
                    importance.setOnPreferenceChangeListener(this);
                    category.addPreference(importance);
                    // Links enablement to the block switch added earlier in the same category.
                    importance.setDependency(block.getKey());
                }

                RingtonePreference sound = new RingtonePreference(getActivity());
                sound.setKey(category.getKey() + ".sound");
                sound.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
                sound.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_sound);
                // When no sound has been chosen, the system default notification sound is used.
                sound.setDefaultValue(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                onPreferenceChange(sound, sp.getString(sound.getKey(), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                sound.setOnPreferenceChangeListener(this);
                category.addPreference(sound);
                sound.setDependency(block.getKey());

                SwitchPreference vibrate = new SwitchPreference(getActivity());
                vibrate.setKey(category.getKey() + ".vibrate");
                vibrate.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_vibrate);
                // Vibration starts from the channel's "vibration" flag and is true when that flag
                // is absent.
                vibrate.setDefaultValue(item.optBoolean("vibration", true));
                vibrate.setOnPreferenceChangeListener(this);
                category.addPreference(vibrate);
                vibrate.setDependency(block.getKey());
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returns true for every preference so the new value is always saved; only the summary
            // update differs by type.
            if (preference instanceof RingtonePreference) {
                try {
                    // If resolving the ringtone title throws any exception, it is logged and the
                    // summary shows the platform "unknown" text.
                    Uri uri = Uri.parse(newValue.toString());
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                    preference.setSummary(ringtone.getTitle(getActivity()));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse notification sound uri " + newValue, e);
                    preference.setSummary(android.R.string.unknownName);
                }
            } else if (preference instanceof ListPreference) {
                // Turns the stored value back into its label; for example, "1" gives the
                // high-priority text, and any value outside "-1".."2" gives the unknown text.
                preference.setSummary(priorityEntriesMap.containsKey(newValue.toString()) ?
                        priorityEntriesMap.get(newValue.toString()) :
                        getString(android.R.string.unknownName));
            }
            return true;
        }
    }
}
