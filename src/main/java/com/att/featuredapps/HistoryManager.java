/*
 * Records time-stamped debug events in one static list shared by all callers, and only while
 * Logger.isDebug is true; getEvents returns that same list, not a copy.
 */
package com.att.featuredapps;

import android.widget.ArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Logs activity in a history buffer when debugging is enabled.
 */
public class HistoryManager {
    private static ArrayAdapter sAdapter;
    private static ArrayList<String> events = new ArrayList<String>();
    private static DateFormat sDateFormat = SimpleDateFormat.getTimeInstance();

    public static void addEvent(final String event) {
        if (!Logger.isDebug) {
            return;
        }
        // An entry reads as the current time in the default time format, then " : ", then the
        // event text.
        events.add(sDateFormat.format(new Date()) + " : " + event);

        if (sAdapter == null) {
            return;
        }
        flush();
    }

    public static ArrayList<String> getEvents() {
        return events;
    }

    public static void flush() {
    }

    public static void setAdapater(ArrayAdapter adapater) {
        sAdapter = adapater;
    }

}
