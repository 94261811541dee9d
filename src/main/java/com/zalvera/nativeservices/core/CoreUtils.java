package com.zalvera.nativeservices.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Messages and runnables are queued while no handler exists or Unity is inactive, then drained by
 * pollQueue once a listener registers or Unity resumes.
 */
public final class CoreUtils {
    private static final String TAG = "CoreUtils";
    private static final Queue<Pair<String, String>> unityMessageQueue = new ConcurrentLinkedQueue<>();
    private static Queue<Runnable> unityRunnableQueue = new ConcurrentLinkedQueue<>();
    private static UnityMessageListener unityMessageListener;
    private static Handler unityMainThreadHandler;

    private CoreUtils() {
        throw new UnsupportedOperationException("Only static usage");
    }

    /**
     * Send message to Unity side
     *
     * @param method  An object's method name
     * @param message A message, typically a JSON
     */
    public static synchronized void sendUnityMessage(final String method, final String message) {
        // Queue when there is no handler yet or Unity is not active, so nothing is lost before
        // registration.
        if (unityMainThreadHandler == null || !isUnityActive()) {
            unityMessageQueue.offer(new Pair<String, String>(method, message));
        } else {
            unityMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // State is checked again on the handler thread because Unity may have gone
                    // inactive between posting and running; the message is then requeued.
                    if (unityMessageListener != null && isUnityActive()) {
                        // A null message is delivered as an empty string, but messages drained by
                        // pollQueue pass their stored value as is, null included.
                        unityMessageListener.OnMessage(method, message != null ? message : "");
                    } else {
                        unityMessageQueue.offer(new Pair<>(method, message));
                    }
                }
            });
        }
    }

    /**
     * Run runnable in Unity main thread. If Unity is not active it will try to call it whenever possible.
     *
     * @param runnable runnable
     */
    public static synchronized void runOnUnityThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Runnables wait in their own queue and run in arrival order once pollQueue posts them.
        if (unityMainThreadHandler == null || !isUnityActive()) {
            unityRunnableQueue.offer(runnable);
        } else {
            unityMainThreadHandler.post(runnable);
        }
    }

    /**
     * Perform unity action on Unity main thread
     *
     * @param action action to invoke
     */
    public static void performUnityAction(final UnityAction action) {
        if (action == null) {
            return;
        }
        runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                action.invoke();
            }
        });
    }

    public static void performUnityAction(final UnityAction action, final JSONObject data) {
        if (action == null) {
            return;
        }
        runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                action.invoke(data);
            }
        });
    }

    /**
     * Register Unity message listener
     */
    public static void registerUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;
        if (unityMainThreadHandler == null) {
            // The Handler binds to the looper of the thread calling this method, so registration
            // must happen on the thread that should receive messages.
            unityMainThreadHandler = new Handler();
        }

        pollQueue();
    }

    private static synchronized void pollQueue() {
        // Nothing is drained while Unity is inactive; both queues keep their items until the next
        // resume or registration.
        if (unityMainThreadHandler != null && isUnityActive()) {
            unityMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (unityMessageListener != null && isUnityActive()) {
                        // Draining happens inside the posted runnable, so messages offered before
                        // it runs are also delivered in that pass.
                        for (Pair<String, String> pair = unityMessageQueue.poll(); pair != null; pair = unityMessageQueue.poll()) {
                            unityMessageListener.OnMessage(pair.first, pair.second);
                        }
                    }
                }
            });

            Runnable runnable;
            // Runnables are posted after the message drain runnable, so queued messages reach the
            // listener before queued runnables execute.
            while ((runnable = unityRunnableQueue.poll()) != null) {
                unityMainThreadHandler.post(runnable);
            }
        }
    }


    public static Class getJavaClass(String qualifiedName) {
        try {
            // Returns null rather than throwing when the class is missing; the failure is only
            // logged.
            return CoreUtils.class.getClassLoader().loadClass(qualifiedName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Failed to load class '" + qualifiedName + "'. Not found", e);
            return null;
        }
    }


    /**
     * Query whether the activity is the one started by the package launch intent.
     * Compares the activity class name to the component of the launch intent.
     *
     * @param activity Activity that we want to check
     * @return true if the activity is the launch activity
     */
    public static boolean isLaunchActivity(Activity activity) {
        Intent launchIntent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        // False when the package has no launch intent or the intent has no component.
        return launchIntent != null && launchIntent.getComponent() != null && activity.getClass().getName().equals(launchIntent.getComponent().getClassName());
    }


    /**
     * Check is current activity Unity
     */
    public static boolean isUnityActive() {
        return ActivityLifecycleListener.isUnityActive;
    }

    static void unityResumed() {
        pollQueue();
    }
}
