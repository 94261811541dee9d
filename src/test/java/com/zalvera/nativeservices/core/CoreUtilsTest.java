/*
 * Checks how CoreUtils delivers Unity messages and runnables. Anything sent while the game is
 * paused waits until it resumes, with messages arriving ahead of runnables. A listener registered
 * later still receives messages queued before it, and they then no longer reach the inherited
 * messages list. Utils.logE is checked to send a formatted OnError message.
 */
package com.zalvera.nativeservices.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvera.nativeservices.GameTest;
import com.zalvera.nativeservices.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CoreUtilsTest extends GameTest {
    @Test
    public void messageQueuedBeforeRegistrationReachesListenerWhenUnityIsActive() {
        game.pause();
        CoreUtils.sendUnityMessage("OnEarly", "{}");
        List<String> received = new ArrayList<>();
        CoreUtils.registerUnityMessageListener((method, message) -> received.add(method + " " + message));
        idle();
        // Registering a listener does not release the queue while the game is paused; delivery
        // waits for resume.
        assertFalse(received.contains("OnEarly {}"));

        game.resume();
        idle();
        assertTrue(received.contains("OnEarly {}"));
        assertFalse(messages.contains("OnEarly {}"));
    }

    @Test
    public void whilePausedMessagesAndRunnablesWaitThenArriveMessagesFirst() {
        game.pause();
        CoreUtils.runOnUnityThread(() -> messages.add("runnable"));
        CoreUtils.sendUnityMessage("OnPaused", "queued");
        idle();
        assertFalse(messages.contains("runnable") || messages.contains("OnPaused queued"));

        game.resume();
        idle();
        assertTrue(messages.indexOf("OnPaused queued") >= 0);
        assertTrue(messages.indexOf("OnPaused queued") < messages.indexOf("runnable"));
    }

    @Test
    public void logESendsFormattedOnError() {
        messages.clear();
        // The numbered placeholders take the arguments in order, so {0} becomes forest and {1}
        // becomes 3.
        Utils.logE("Level {0} failed after {1} tries", "forest", 3);
        idle();
        assertEquals("OnError Level forest failed after 3 tries", messages.get(0));
    }
}
