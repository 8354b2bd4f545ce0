/*
 * Gates each Log call on a process-wide threshold: a message is emitted only when currentLevel is
 * below its android.util.Log priority.
 */
package com.cmcc.sso.util;

import android.util.Log;

public final class Logger {
    final private static int verboseLevel = 0;

    final private static int defaultLevel = 10;

    /**
     * defaultLevel 10 is above every Log priority (DEBUG 3 up to ERROR 6), so all output is
     * suppressed until enableAllLogs drops the threshold to 0. restoreLogLevel sets it back.
     */
    private static int currentLevel = defaultLevel;

    public static void restoreLogLevel() {
        currentLevel = defaultLevel;
    }

    public static void logDebug(final String message) {
        Logger.logDebugTagged("", message);
    }

    public static void logDebugTagged(final String tag, final String message) {
        if (Logger.currentLevel < Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void logErrorWithThrowable(final String tag, final String message, final Throwable e) {
        if (Logger.currentLevel < Log.ERROR) {
            Log.e(tag, message, e);
        }
    }

    public static void enableAllLogs() {
        Logger.currentLevel = Logger.verboseLevel;
    }

    public static void logInfo(final String message) {
        if (Logger.currentLevel < Log.INFO) {
            Log.i("", message);
        }
    }

    public static void logWarnTagged(final String tag, final String message) {
        if (Logger.currentLevel < Log.WARN) {
            Log.w(tag, message);
        }
    }

    public static void logWarn(final String message) {
        Logger.logWarnTagged("", message);
    }

    public static void logErrorTagged(final String tag, final String message) {
        if (Logger.currentLevel < Log.ERROR) {
            Log.e(tag, message);
        }
    }

    /**
     * True only while a level other than 10 is set, that is, after enableAllLogs and before
     * restoreLogLevel.
     */
    public static boolean isLogLevelChanged() {
        return Logger.currentLevel != Logger.defaultLevel;
    }

    public static void logErrorMessage(final String message) {
        Logger.logErrorTagged("", message);
    }
}
