/*
 * Checks how ActivityLifecycleListener reacts to the game activity. A layout at a new window size
 * sends OnConfigurationChanged with the new display metrics. onLowMemory sends OnMemoryWarning
 * with an empty message, and resume cancels the notifications shown. waitForActiveApplication
 * blocks its thread until the game resumes.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;

import com.zalvera.nativeservices.GameTest;

import org.json.JSONObject;
import org.junit.Test;

public class ActivityLifecycleListenerTest extends GameTest {
    @Test
    public void windowSizeChangeSendsOnConfigurationChanged() throws Exception {
        messages.clear();
        View decor = game.get().getWindow().getDecorView();
        // The exact 200×300 measure and layout change the decor's size, which the message reports
        // as width and height under displayMetrics.
        decor.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 200, 300);
        idle();
        String message = messages.get(messages.size() - 1);
        assertTrue(message.startsWith("OnConfigurationChanged "));
        JSONObject metrics = new JSONObject(message.substring(message.indexOf(' ') + 1)).getJSONObject("displayMetrics");
        assertEquals(200, metrics.getInt("width"));
        assertEquals(300, metrics.getInt("height"));
    }

    @Test
    public void lowMemorySendsOnMemoryWarning() {
        game.get().onLowMemory();
        idle();
        assertEquals("OnMemoryWarning ", messages.get(messages.size() - 1));
    }

    @Test
    public void resumeClearsNotifications() {
        game.pause();
        com.zalvera.nativeservices.NotificationManager.showNotification("Hello", "{}");
        NotificationManager system = app.getSystemService(NotificationManager.class);
        // One showNotification call leaves two entries in the shadow; resume removes both.
        assertEquals(2, shadowOf(system).size());
        game.resume();
        assertEquals(0, shadowOf(system).size());
    }

    @Test
    public void waitForActiveApplicationReturnsOnResume() throws Exception {
        game.pause();
        Thread waiter = new Thread(ActivityLifecycleListener::waitForActiveApplication);
        waiter.start();
        // A 300 ms join that ends with the thread still alive shows the call blocks while the game
        // is paused; after resume, the 5 s join gives it time to return.
        waiter.join(300);
        assertTrue(waiter.isAlive());
        game.resume();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }
}
