/*
 * Tests that the session info's networkType follows connectivity broadcasts only while the game is
 * in the foreground, catching up on resume. It also tests that the dynamic shortcut set up from
 * the game's settings relaunches GameActivity with its URI as launchUri. connect sets a connected
 * network of the given type, broadcasts CONNECTIVITY_ACTION and idles so receivers run.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvera.nativeservices.GameTest;
import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.example.UnityHost.GameActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class RuntimeReceiverAndShortcutsTest extends GameTest {
    private int sessionNetworkType() throws Exception {
        return new JSONObject(Utils.getSessionInfo()).getInt("networkType");
    }

    private void connect(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void sessionInfoFollowsNetworkTypeWhileSubscribed() throws Exception {
        assertEquals(ConnectivityManager.TYPE_MOBILE, sessionNetworkType());
        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals(ConnectivityManager.TYPE_WIFI, sessionNetworkType());

        game.pause();
        connect(ConnectivityManager.TYPE_ETHERNET);
        // The broadcast while paused is not applied, so Wi-Fi stays. After resume, Ethernet is
        // read without a new broadcast.
        assertEquals(ConnectivityManager.TYPE_WIFI, sessionNetworkType());
        game.resume();
        assertEquals(ConnectivityManager.TYPE_ETHERNET, sessionNetworkType());
    }

    @Test
    public void shortcutsFromSettingsOpenTheGameWithTheirUri() {
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("daily", shortcuts.get(0).getId());
        assertEquals("Daily bonus", shortcuts.get(0).getShortLabel());

        game.pause().stop().destroy();
        Intent shortcut = shortcuts.get(0).getIntent();
        game = Robolectric.buildActivity(GameActivity.class, shortcut).setup();
        // The launch data is read as alternating keys and values, taking the entry right after
        // launchUri.
        List<Object> launch = Arrays.asList(Utils.getLaunchIntent());
        assertEquals("game://bonus/daily", launch.get(launch.indexOf("launchUri") + 1));
    }
}
