/*
 * Counts usage events (photos taken, pictures picked, tools used, PDFs made) in a private
 * SharedPreferences file on the device. Nothing is sent anywhere. An event is a name and a count;
 * createCounter, createEvent and buildCountEvent all build one, and report and logEvent both add
 * its count to the stored total of its name.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.content.SharedPreferences;

public final class Analytics {
    private static final String PREF_NAME = "analytics_events";
    private static Analytics instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    public static final class Event {
        public final int count;
        public final String name;

        Event(int count, String name) {
            this.count = count;
            this.name = name;
        }
    }

    private Analytics(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Analytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new Analytics(app);
        }
        return instance;
    }

    public static Event createCounter(int count, String name) {
        return new Event(count, name);
    }

    public static Event createEvent(int count, String name) {
        return new Event(count, name);
    }

    public static Event buildCountEvent(int count, String name) {
        return new Event(count, name);
    }

    public synchronized void report(Event event) {
        prefs.edit().putInt(event.name, prefs.getInt(event.name, 0) + event.count).apply();
    }

    public void logEvent(Event event) {
        report(event);
    }

    public int getCount(String name) {
        return prefs.getInt(name, 0);
    }
}
