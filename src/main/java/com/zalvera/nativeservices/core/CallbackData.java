/*
 * Builds the small JSON objects used as callback payloads: a success flag alone, an error message
 * that becomes "Unknown error" when null, or a success flag that wraps a result object. Each
 * factory catches JSONException, prints it and returns null.
 */
package com.zalvera.nativeservices.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory of common callback data objects.
 */

public final class CallbackData {
    private CallbackData() {
        // Throwing here also stops creation through reflection, so the class stays a holder of
        // static factories.
        throw new UnsupportedOperationException("Only static usage");
    }

    public static JSONObject createStatusSuccess() {
        try {
            return new JSONObject().put("Success", true);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject createStatusError(String message) {
        try {
            return new JSONObject().put("Error", message == null ? "Unknown error" : message);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject createResult(JSONObject result) {
        try {
            return new JSONObject().put("Success", true).put("Result", result);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
