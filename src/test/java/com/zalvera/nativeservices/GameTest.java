/*
 * Base class for the Robolectric tests: before each test it starts the process and the game
 * through UnityHost and records every message sent to Unity; after each test it turns the watchdog
 * off and tears the game down.
 */
package com.zalvera.nativeservices;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zalvera.nativeservices.anr.ANRController;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.example.UnityHost;
import com.zalvera.nativeservices.example.UnityHost.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android and Unity do (see UnityHost): the process with the plug-in's
 * provider, Unity's message listener, then the launch activity, created and resumed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected Application app;
    protected final List<String> messages = new ArrayList<>();
    /**
     * Tests may replace this controller with a newly built activity, so teardown acts on whichever
     * one is current.
     */
    protected ActivityController<GameActivity> game;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        UnityHost.storeWatchDogOff();
        UnityHost.startProcess();
        // Each message is kept as method and message joined by a space, for example OnError
        // followed by its text.
        CoreUtils.registerUnityMessageListener((method, message) -> messages.add(method + " " + message));
        game = UnityHost.launch();
        idle();
    }

    @After
    public void endGame() {
        ANRController.disableWatchDog(false);
        game.pause().stop().destroy();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
