/*
 * Holds the one app-wide Context, which the app sets. From it, it derives the debuggable flag and
 * the log folders files/logs and files/logs/sdklog.
 */
package com.yy.mobile.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * 应用的基础配置: app context 与日志目录.
 */
public class BasicConfig {

    private static final BasicConfig sInstance = new BasicConfig();

    /**
     * Null until setAppContext runs; until then every getter below except getAppContext throws
     * NullPointerException.
     */
    private Context mContext;

    public static BasicConfig getInstance() {
        return sInstance;
    }

    /**
     * Set by the app before CrashSdk.initCrashSDK.
     */
    public void setAppContext(Context context) {
        mContext = context;
    }

    public Context getAppContext() {
        return mContext;
    }

    public boolean isDebuggable() {
        return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getLogDirPath() {
        return mContext.getFilesDir().getAbsolutePath() + File.separator + "logs";
    }

    public String getSDKLogDirPath() {
        return getLogDirPath() + File.separator + "sdklog";
    }
}
