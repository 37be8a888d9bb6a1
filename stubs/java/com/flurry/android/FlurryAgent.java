package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, which can't be had here: it logs each session and event
 * instead of sending it.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /**
     * Key and context go unused; Flurry's SDK starts the session with both.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }
}
