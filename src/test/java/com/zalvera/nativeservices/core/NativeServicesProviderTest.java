package com.zalvera.nativeservices.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.net.Uri;

import com.zalvera.nativeservices.GameTest;
import com.zalvera.nativeservices.example.UnityHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;

public class NativeServicesProviderTest extends GameTest {
    private static final String SHARED = "content://" + UnityHost.AUTHORITY + NativeServicesProvider.CONTENT_SUBFOLDER;

    @Test
    public void sharedFileIsServedAndTyped() throws Exception {
        try (OutputStream out = app.openFileOutput(NativeServicesProvider.CONTENT_FILE_PREFIX
                + Integer.toHexString("score.txt".hashCode()), 0)) {
            out.write("1200".getBytes());
        }
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse(SHARED + "score.txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resolver.openInputStream(uri)))) {
            assertEquals("1200", reader.readLine());
        }
        assertEquals("text/plain", resolver.getType(uri));
        // A name without an extension gets application/octet-stream.
        assertEquals("application/octet-stream", resolver.getType(Uri.parse(SHARED + "score")));

        Uri other = Uri.parse("content://" + UnityHost.AUTHORITY + "/other/score.txt");
        assertNull(resolver.getType(other));
        assertNull(resolver.openFileDescriptor(other, "r"));
    }

    @Test
    public void filesLeftFromAnEarlierRunAreDeletedAtStart() throws Exception {
        game.pause().stop().destroy();
        // The file is created while the game is down, so only the startProcess below can have
        // removed it.
        app.openFileOutput(NativeServicesProvider.CONTENT_FILE_PREFIX + "1f", 0).close();
        UnityHost.startProcess();
        assertFalse(new File(app.getFilesDir(), NativeServicesProvider.CONTENT_FILE_PREFIX + "1f").exists());
        game = UnityHost.launch();
    }
}
