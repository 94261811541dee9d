/*
 * Tests how UnitySettingsInitializer chooses the Unity command-line flag that reaches the launch
 * activity as the extra unity. A local HttpServer serves /unity_settings.json with a body, status
 * and ETag that tests change between downloads. It answers 304 with no body when the request's
 * If-None-Match equals the current ETag. awaitDownloads waits until the download worker has
 * succeeded a given number of times, and updateApp sets versionCode before reading the flags
 * again.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;
import com.zalvera.nativeservices.GameTest;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class UnitySettingsInitializerTest extends GameTest {
    // native_data's unityInitParamsUrl
    private HttpServer server;
    /**
     * These fields are volatile because the server's handler thread reads them while the test
     * thread changes them, and it writes ifNoneMatch for the test to read.
     */
    private volatile int status = 200;
    private volatile String body = "{\"vulkan\":[{\"androidSdk\":\"99\"}],\"default\":\"gles20\"}";
    private volatile String etag = "\"v1\"";
    private volatile String ifNoneMatch;

    @Before
    @Override
    public void startGame() {
        try {
            // The server must be listening on this fixed loopback port before super.startGame
            // launches the game, since the tests expect one download from that launch.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38917), 0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        server.createContext("/unity_settings.json", exchange -> {
            ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("ETag", etag);
            boolean notModified = etag.equals(ifNoneMatch);
            // A matching ETag gives 304 with length -1, meaning no body. Otherwise the current
            // status is sent with the body, even for 500.
            exchange.sendResponseHeaders(notModified ? 304 : status, notModified ? -1 : bytes.length);
            if (!notModified) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        super.startGame();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void awaitDownloads(int count) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        // Up to 200 rounds 50 ms apart, about 10 seconds. Succeeded work stays listed, so the
        // count adds up across downloads in one test.
        for (int i = 0; i < 200; i++) {
            idle();
            int done = 0;
            for (WorkInfo info : workManager.getWorkInfosByTag(UnitySettingsInitializer.UnityInitSettingsWorker.class.getName()).get()) {
                done += info.getState() == WorkInfo.State.SUCCEEDED ? 1 : 0;
            }
            if (done >= count) {
                return;
            }
            Thread.sleep(50);
        }
        fail("download did not run");
    }

    private String updateApp(int versionCode) {
        // Sets the new versionCode before the flags are read, so each call sees a different app
        // version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
        return UnitySettingsInitializer.getUnityCmdArguments(app);
    }

    @Test
    public void launchActivityGetsFlagsChosenFromConditions() {
        // this JVM's GPU can't be read
        assertEquals("-force-gles", game.get().getIntent().getStringExtra("unity"));

        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Rocket");
        assertEquals("-force-gles32", updateApp(2));

        ShadowBuild.setModel("Comet");
        // These system properties give the GPU identity that this JVM cannot otherwise read; they
        // are cleared in finally so other tests don't see them.
        System.setProperty("glcheck.vendorId", "4318");
        System.setProperty("glcheck.deviceId", "8712");
        System.setProperty("glcheck.deviceName", "Acme GPU");
        try {
            assertEquals("-force-vulkan", updateApp(3));
        } finally {
            System.clearProperty("glcheck.vendorId");
            System.clearProperty("glcheck.deviceId");
            System.clearProperty("glcheck.deviceName");
        }
    }

    @Test
    public void downloadedSettingsApplyAndUnchangedETagKeepsThem() throws Exception {
        awaitDownloads(1);
        // The first request carries no If-None-Match. Of the body, only the default gles20 applies
        // here.
        assertNull(ifNoneMatch);
        assertEquals("-force-gles20", UnitySettingsInitializer.getUnityCmdArguments(app));

        body = "{\"gles31\":[{\"androidSdk\":\"21\"}]}";
        UnitySettingsInitializer.update(game.get());
        awaitDownloads(2);
        // The stored ETag is sent back and the server answers 304, so the new body is never read
        // and the flags stay.
        assertEquals("\"v1\"", ifNoneMatch);
        assertEquals("-force-gles20", UnitySettingsInitializer.getUnityCmdArguments(app));
    }

    @Test
    public void downloadInAProcessWithoutLaunchChecksTheAppVersion() throws Exception {
        awaitDownloads(1);
        // a process started for the work alone: no launch has read the app's version
        Field versionName = UnitySettingsInitializer.class.getDeclaredField("applicationVersionName");
        versionName.setAccessible(true);
        // Zeroing the field acts like a process where no launch has read the version. For
        // versionMin 1.0 to match and give gles31, the download must read the version itself; the
        // new ETag avoids a 304.
        versionName.setInt(null, 0);
        body = "{\"gles31\":[{\"versionMin\":\"1.0\"}],\"default\":\"gles20\"}";
        etag = "\"v2\"";
        UnitySettingsInitializer.update(game.get());
        awaitDownloads(2);
        assertEquals("-force-gles31", UnitySettingsInitializer.getUnityCmdArguments(app));
    }

    @Test
    public void serverErrorOrMalformedJsonKeepsStoredFlags() throws Exception {
        awaitDownloads(1);
        status = 500;
        // A new ETag keeps the server from answering 304, so the 500 reply itself is processed.
        etag = "\"v2\"";
        UnitySettingsInitializer.update(game.get());
        awaitDownloads(2);
        assertEquals("-force-gles20", UnitySettingsInitializer.getUnityCmdArguments(app));

        status = 200;
        body = "{\"gles31\":";
        UnitySettingsInitializer.update(game.get());
        awaitDownloads(3);
        assertEquals("-force-gles20", UnitySettingsInitializer.getUnityCmdArguments(app));
    }
}
