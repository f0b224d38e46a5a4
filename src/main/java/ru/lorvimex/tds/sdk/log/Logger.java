/*
 * Prints through Log.println at the level's priority under the TdsSdk tag; with a throwable,
 * message and stack trace go out as one entry, split by a newline.
 */
package ru.lorvimex.tds.sdk.log;

import android.util.Log;

/**
 * Writes the SDK's log lines through android.util.Log, a throwable's stack trace after its line.
 */
public final class Logger {
    private static final String LOG_TAG = "TdsSdk";

    private Logger() {
    }

    public static void log(LogLevel level, String message) {
        Log.println(level.priority, LOG_TAG, message);
    }

    public static void log(LogLevel level, String message, Throwable throwable) {
        Log.println(level.priority, LOG_TAG, message + '\n' + Log.getStackTraceString(throwable));
    }
}
