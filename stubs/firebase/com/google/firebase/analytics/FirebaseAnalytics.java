package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the analytics service, which is not served here: it keeps the events logged in this
 * process and sends nothing.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final java.util.List<Bundle> events = new java.util.ArrayList<>();

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
    }

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Keeps only the params and drops the name, unlike FirebaseAnalytics, which sends the named
     * event.
     */
    public void logEvent(String name, Bundle params) {
        events.add(params);
    }
}
