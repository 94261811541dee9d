/*
 * Stores ANRError objects with Java serialization, one file each, in an "anrs" folder under the
 * app's files directory, and reads them back for later reporting. saveAnr writes each error under
 * a fresh random UUID name. loadAnrs deserializes every file in the folder and deletes each one
 * whether or not it could be read, so a stored dump is returned at most once.
 */
package com.zalvera.nativeservices.anr;

import android.content.Context;
import android.util.Log;

import com.github.anrwatchdog.ANRError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public final class ANRDumper {
    private static final String TAG = "ANRDumper";

    public static void saveAnr(final Context context, ANRError error) {
        File anrDir = getSaveDirectory(context, true);
        if (anrDir == null) {
            Log.e(TAG, "Directory for saving ANRs can't be found, operation canceled");
            return;
        }

        File outputFile;
        // Picks new random names until one is free, so an earlier dump is never overwritten.
        do {
            outputFile = new File(anrDir, UUID.randomUUID().toString());
        } while (outputFile.exists());

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // Fails if the name was taken after the exists check; the return still runs the
            // finally block, which has no streams to close.
            if (!outputFile.createNewFile()) {
                Log.e(TAG, "Failed to create file " + outputFile.getAbsolutePath());
                return;
            }

            fos = new FileOutputStream(outputFile);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(error);
            oos.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to save ANR", e);
        } finally {
            // Closing the ObjectOutputStream also closes the file stream beneath it, so fos is
            // closed on its own only when wrapping it failed.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close output stream", e);
                }
            } else if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file output stream", e);
                }
            }
        }
    }

    /**
     * Returns null when the folder is missing or empty, and an empty list when every file in it
     * failed to load.
     */
    public static ArrayList<ANRError> loadAnrs(final Context context) {
        File anrDir = getSaveDirectory(context, false);
        if (anrDir == null) {
            return null;
        }

        File[] files = anrDir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        ArrayList<ANRError> result = new ArrayList<>();
        for (File file : files) {
            ANRError error = loadErrorFromFile(file);
            if (error != null) {
                result.add(error);
            }
        }
        return result;
    }

    private static File getSaveDirectory(Context context, boolean createIfNotExist) {
        // saveAnr passes UnityPlayer.currentActivity, which can be null, so this check makes the
        // save a logged no-op in that case.
        if (context == null) {
            Log.e(TAG, "Failed to get directory for dumped ANRs. Context doesn't exist");
            return null;
        }

        File result = new File(context.getFilesDir(), "anrs");
        // loadAnrs passes false, so reading never creates the folder and a missing folder yields
        // null.
        if (createIfNotExist && !result.exists()) {
            boolean success = result.mkdirs();
            if (!success) {
                Log.e(TAG, "Failed to create directory for dumped ANRs");
                return null;
            }
        }

        return result.exists() ? result : null;
    }

    private static ANRError loadErrorFromFile(File file) {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);

            return (ANRError) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.e(TAG, "Failed to load anr from dump", e);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to load anr from dump", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close output stream", e);
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file output stream", e);
                }
            }

            // This also runs after the successful return in the try, so dumps that were read are
            // deleted as well as corrupt ones.
            if (!file.delete()) {
                Log.e(TAG, "Failed to delete ANR file at path " + file.getAbsolutePath());
            }
        }

        return null;
    }
}
