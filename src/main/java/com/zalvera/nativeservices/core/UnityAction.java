package com.zalvera.nativeservices.core;

import org.json.JSONObject;

/**
 * Callback implemented on the Unity side and handed in to the plug-in.
 */
public interface UnityAction {
    /**
     * Called with no result, or with a JSON result object.
     */
    void invoke();

    void invoke(JSONObject data);
}
