package com.zalvera.nativeservices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by a tap on a notification: opens the app's launch activity with the notification's
 * payload (the extras of the tapped intent) and finishes without showing anything.
 */
public class RedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The tapped intent's extras go onto the launch intent, so the game sees the
                // notification payload as its own launch extras.
                launchIntent.putExtras(extras);
            }
            startActivity(launchIntent);
        }
        // Finishes even without a launch activity, so nothing stays on screen.
        finish();
    }
}
