/*
 * Content provider that bootstraps native services when the app process starts and serves shared
 * files by URI. On creation it reads each .properties file in the native_configs assets folder and
 * instantiates the class named under "init". It then registers the permanent lifecycle listener
 * and deletes leftover files that carry the share prefix. A URI path /shared/<name> maps to an
 * internal file named from the prefix plus the hex hashCode of <name>. getType guesses the MIME
 * type from the URI extension, and the insert, query, update and delete methods change nothing.
 */
package com.zalvera.nativeservices.core;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

public class NativeServicesProvider extends ContentProvider {
    // root directory where native features assets reside
    private static final String CONFIG_DIR = "native_configs";

    // key of initialization class name
    private static final String CONFIG_INIT_KEY = "init";

    public static final String CONTENT_SUBFOLDER = "/shared/";
    public static final String CONTENT_FILE_PREFIX = "share.clip.";

    private static final String TAG = "NativeServicesProvider";

    @Override
    public boolean onCreate() {
        Context context = getContext();

        if (context == null) {
            // Returning false reports that provider creation failed, since without a context
            // nothing can be initialized or cleaned.
            return false;
        }

        // Only the application context can be an Application instance, which runInitializations
        // needs in order to register lifecycle callbacks.
        context = context.getApplicationContext();

        if (context instanceof Application) {
            runInitializations((Application) context);
        }

        String[] files = context.fileList();
        for (String file : files) {
            // Every file whose name starts with the share prefix is removed on each process start,
            // so a shared clip lasts only until the next launch.
            if (file.startsWith(CONTENT_FILE_PREFIX)) {
                getContext().deleteFile(file);
            }
        }

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only /shared/ URIs get a type: "/shared/photo.png" gives extension "png", which
        // MimeTypeMap maps to a MIME type, a name with no extension gives octet-stream, and any
        // other path gives null.
        if (!TextUtils.isEmpty(getFileNameForUri(uri))) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (!TextUtils.isEmpty(extension)) {
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else {
                return "application/octet-stream";
            }
        }

        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName = getFileNameForUri(uri);
        if (!TextUtils.isEmpty(fileName)) {
            try (FileInputStream input = getContext().openFileInput(
                    CONTENT_FILE_PREFIX + Integer.toHexString(fileName.hashCode()))) {
                // dup returns an independent descriptor, so it stays valid after
                // try-with-resources closes the input stream.
                return ParcelFileDescriptor.dup(input.getFD());
            } catch (Throwable ex) {
                Log.e(TAG, "Failed to open file for " + uri, ex);
                // Only FileNotFoundException reaches the caller; any other failure is logged and
                // the method falls through to return null.
                if (ex instanceof FileNotFoundException) {
                    throw (FileNotFoundException) ex;
                }
            }
        }

        return null;
    }

    private String getFileNameForUri(Uri uri) {
        String uriPath = uri.getPath();

        if (!TextUtils.isEmpty(uriPath) && uriPath.startsWith(CONTENT_SUBFOLDER)) {
            // "/shared/a.txt" yields "a.txt", while "/shared/" yields an empty string, which
            // callers treat the same as no file.
            return uriPath.substring(CONTENT_SUBFOLDER.length());
        }

        return null;
    }

    private void runInitializations(Application application) {
        InputStream stream = null;
        try {
            // find files in assets. filter .properties and load them
            String[] fileNames = application.getAssets().list(CONFIG_DIR);
            if (fileNames == null) {
                return;
            }
            for (String fileName : fileNames) {
                if (!fileName.endsWith(".properties")) {
                    continue;
                }

                // The stream is held outside the loop so the finally block can close the last one
                // opened if reading throws partway.
                stream = application.getAssets().open(CONFIG_DIR + '/' + fileName);
                PropertyResourceBundle properties = new PropertyResourceBundle(stream);

                // A properties file without the "init" key, or with an empty value, is skipped.
                if (properties.containsKey(CONFIG_INIT_KEY)) {
                    String initClassName = properties.getString(CONFIG_INIT_KEY);

                    if (!TextUtils.isEmpty(initClassName)) {
                        try {
                            Class initClass = CoreUtils.getJavaClass(initClassName);
                            if (initClass != null) {
                                // newInstance needs an accessible no-argument constructor. Any
                                // exception here, including one thrown from onInitialized, is
                                // logged and skipped for this file, so the remaining config files
                                // still run.
                                Object instance = initClass.newInstance();

                                if (instance instanceof ApplicationInitListener) {
                                    ((ApplicationInitListener) instance).onInitialized(application);
                                }

                                // One init class may implement both interfaces and then receives
                                // both the init call and lifecycle callbacks.
                                if (instance instanceof Application.ActivityLifecycleCallbacks) {
                                    application.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) instance);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to instantiate initialization class " + initClassName, ex);
                        }
                    }
                }

                stream.close();
            }
        } catch (IOException e) {
            // An IOException while listing or reading ends the loop, so later config files are not
            // processed.
            Log.e(TAG, "Failed to list native configs", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close assets stream", e);
                }
            }
        }

        // Registered after the config initializers, so their lifecycle callbacks run before this
        // one's. The early return on a null asset listing skips this registration.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider holds no table data, so these required ContentProvider methods report
        // nothing affected and return no data.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
