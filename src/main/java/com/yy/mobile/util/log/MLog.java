package com.yy.mobile.util.log;

import android.util.Log;

import com.yy.mobile.config.BasicConfig;

/**
 * Logs to logcat and, buffered, to the current log file of LogManager.
 */
public class MLog {

    public static class LogOptions {
        /**
         * Starts the log file's name.
         */
        public String logIdentifier = "logs";
    }

    private static final LogOptions sOptions = new LogOptions();

    /**
     * These options are shared and mutable; a new logIdentifier affects only files opened
     * afterwards.
     */
    public static LogOptions getOptions() {
        return sOptions;
    }

    public static String getLogPath() {
        return BasicConfig.getInstance().getLogDirPath();
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        LogManager.getInstance().write("I", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        LogManager.getInstance().write("E", tag, msg);
    }

    public static void error(String tag, Throwable t) {
        error(tag, "", t);
    }

    /**
     * The file gets the message, a newline and the full stack trace. Through the two-argument form
     * the message is empty, so the entry starts with a newline.
     */
    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        LogManager.getInstance().write("E", tag, msg + "\n" + Log.getStackTraceString(t));
    }

    /**
     * Writes the buffered lines to disk.
     */
    public static void flush() {
        LogManager.getInstance().flush();
    }
}
