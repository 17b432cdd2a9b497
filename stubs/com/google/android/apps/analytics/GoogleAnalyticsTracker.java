package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the legacy Google Analytics tracker (an analytics service, not served by any registry).
 * It records and sends nothing.
 */
public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String propertyId, Context context) {
    }

    public void trackPageView(String page) {
    }

    public void dispatch() {
    }

    public void stopSession() {
    }
}
