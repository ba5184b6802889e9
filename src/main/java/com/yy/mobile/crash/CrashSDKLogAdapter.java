/*
 * Passes the crash SDK's info and error lines to MLog, so they reach both logcat and the buffered
 * log file.
 */
package com.yy.mobile.crash;

import com.yy.mobile.util.log.MLog;
import com.yy.sdk.crashreport.CrashReport;

/**
 * 将 Crash Sdk 的日志转到 MLog.
 */
class CrashSDKLogAdapter implements CrashReport.CrashLogger {

    @Override
    public void info(String tag, String msg) {
        MLog.info(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        MLog.error(tag, msg);
    }
}
