/*
 * A lazily created singleton that counts crashes and stamps the time of the last one. Both go into
 * the crash_frequency SharedPreferences of the context that BasicConfig holds.
 */
package com.yy.mobile.crash;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.mobile.config.BasicConfig;

/**
 * 记录崩溃次数与最近一次崩溃的时间.
 */
class CrashFrequencyChecker {

    static final String PREF_NAME = "crash_frequency";
    static final String KEY_COUNT = "crash_count";
    static final String KEY_LAST_TIME = "last_crash_time";

    public static synchronized CrashFrequencyChecker instance() {
        if (sInst == null) {
            sInst = new CrashFrequencyChecker();
        }
        return sInst;
    }

    private CrashFrequencyChecker() {
    }

    private static CrashFrequencyChecker sInst;

    public void addCrashCountRecord() {
        SharedPreferences sp = BasicConfig.getInstance().getAppContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The count starts from 0, so the first crash stores 1. commit writes synchronously, so
        // the count and time are on disk when this returns, before a crashing process dies.
        sp.edit().putInt(KEY_COUNT, sp.getInt(KEY_COUNT, 0) + 1)
                .putLong(KEY_LAST_TIME, System.currentTimeMillis())
                .commit();
    }
}
