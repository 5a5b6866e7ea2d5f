// Stand-in for Firebase Analytics (a tracking service no registry here serves): it sends nothing
// and writes each event, with its parameters, to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs an event: its name and every parameter, in one line. */
    public void logEvent(String name, Bundle params) {
        // Logs any name; Firebase Analytics drops names over 40 characters.
        StringBuilder line = new StringBuilder(name).append(" {");
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i("FirebaseAnalytics", line.append(" }").toString());
    }
}
