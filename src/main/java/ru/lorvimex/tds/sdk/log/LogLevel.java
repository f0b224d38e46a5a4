/*
 * Gives each level the android.util.Log priority that Logger passes on; ERROR is the only level.
 */
package ru.lorvimex.tds.sdk.log;

import android.util.Log;

/**
 * Levels of the SDK's log, each with its android.util.Log priority.
 */
public enum LogLevel {
    ERROR(Log.ERROR);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
