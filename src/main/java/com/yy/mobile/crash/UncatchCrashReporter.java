package com.yy.mobile.crash;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.mobile.config.BasicConfig;
import com.yy.mobile.util.log.MLog;

/**
 * 记录崩溃次数: type 2 为 Java 崩溃, 3 为 native 崩溃.
 */
class UncatchCrashReporter {

    private static final String TAG = "UncatchCrashReporter";
    static final String PREF_NAME = "uncatch_crash_reporter";
    static final String KEY_COUNT = "crash_count_";

    /**
     * Logs the crash and adds one to the count of its type in SharedPreferences, committed at once
     * so that it outlives the dying process.
     */
    public static void handleMessage(int type, Throwable ex) {
        // A null ex logs only the type, with no stack trace.
        if (ex != null) {
            MLog.error(TAG, "crash type:" + type, ex);
        } else {
            MLog.error(TAG, "crash type:" + type);
        }
        SharedPreferences sp = BasicConfig.getInstance().getAppContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The key is crash_count_ plus the type, for example crash_count_2 or crash_count_3. A
        // missing key counts from 0.
        sp.edit().putInt(KEY_COUNT + type, sp.getInt(KEY_COUNT + type, 0) + 1).commit();
    }
}
