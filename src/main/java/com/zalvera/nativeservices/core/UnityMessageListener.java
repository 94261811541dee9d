package com.zalvera.nativeservices.core;

/**
 * Receiver of messages to Unity, implemented on the Unity side and handed in to the plug-in.
 */
public interface UnityMessageListener {
    /**
     * Gets the Unity method name and its message text.
     */
    void OnMessage(String method, String message);
}
