/*
 * Stand-in for the crash report SDK, whose crash server cannot be reached here. It keeps what it is
 * given; init puts a Java crash catcher in front of the default handler that it finds, which calls
 * the crash callback and writes the report it would upload to <files dir>/crashreport/<crash id>.txt.
 * ANR watching and native crash capture belong to the device and are not rebuilt:
 * startANRDetecting only logs, and getCrashCallback() lets the device's part (a test or the
 * example) report a native crash.
 */
package com.yy.sdk.crashreport;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CrashReport {

    private static final String TAG = "CrashReport";

    public interface CrashLogger {
        void info(String tag, String msg);

        void error(String tag, String msg);
    }

    public interface CrashCallback {
        void preCrashCallback(boolean isNativeCrash, String dumpFile, String dumpSymbolFile, String logFile);

        void crashCallback(String crashId, boolean isNativeCrash, String dumpFile, String dumpSymbolFile, String logFile);

        void afterCrashCallback(String crashId, boolean isNativeCrash, String dumpFile, String dumpSymbolFile, String logFile);
    }

    public static class CrashReportBuilder {
        private Context mContext;
        private String mAppId;
        private String mAppMarket;
        private CrashLogger mLogger;
        private String mGUid;

        public CrashReportBuilder setContext(Context context) {
            mContext = context;
            return this;
        }

        public CrashReportBuilder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public CrashReportBuilder setAppMarket(String appMarket) {
            mAppMarket = appMarket;
            return this;
        }

        public CrashReportBuilder setLogger(CrashLogger logger) {
            mLogger = logger;
            return this;
        }

        public CrashReportBuilder setGUid(String gUid) {
            mGUid = gUid;
            return this;
        }
    }

    private static String sAppVersion;
    private static CrashReportBuilder sBuilder;
    private static Map<String, String> sExtInfo = new HashMap<>();
    private static String[] sUserLogList = new String[0];
    private static CrashCallback sCrashCallback;

    public static void setAppVersion(String appVersion) {
        sAppVersion = appVersion;
    }

    public static void init(CrashReportBuilder builder) {
        sBuilder = builder;
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                onJavaCrash(ex);
            } catch (Exception e) {
                log(true, "report failed: " + e);
            }
            if (next != null) {
                next.uncaughtException(thread, ex);
            }
        });
        log(false, "init appId:" + builder.mAppId + " market:" + builder.mAppMarket + " version:" + sAppVersion);
    }

    public static void startANRDetecting(Context context) {
        log(false, "startANRDetecting");
    }

    public static void setExtInfo(Map<String, String> extInfo) {
        sExtInfo = extInfo;
    }

    public static void setUserLogList(String[] userLogList) {
        sUserLogList = userLogList;
    }

    public static void setCrashCallback(CrashCallback callback) {
        sCrashCallback = callback;
    }

    public static CrashCallback getCrashCallback() {
        return sCrashCallback;
    }

    private static void onJavaCrash(Throwable ex) throws Exception {
        String crashId = UUID.randomUUID().toString();
        File report = new File(sBuilder.mContext.getFilesDir(), "crashreport" + File.separator + crashId + ".txt");
        String path = report.getAbsolutePath();
        if (sCrashCallback != null) {
            sCrashCallback.preCrashCallback(false, null, null, path);
            sCrashCallback.crashCallback(crashId, false, null, null, path);
            sCrashCallback.afterCrashCallback(crashId, false, null, null, path);
        }
        report.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileOutputStream(report))) {
            out.println("crashId: " + crashId);
            out.println("appId: " + sBuilder.mAppId);
            out.println("market: " + sBuilder.mAppMarket);
            out.println("guid: " + sBuilder.mGUid);
            out.println("appVersion: " + sAppVersion);
            out.println("extInfo: " + sExtInfo);
            out.println("userLogList: " + Arrays.toString(sUserLogList));
            ex.printStackTrace(out);
        }
    }

    private static void log(boolean error, String msg) {
        CrashLogger logger = sBuilder != null ? sBuilder.mLogger : null;
        if (logger != null && error) {
            logger.error(TAG, msg);
        } else if (logger != null) {
            logger.info(TAG, msg);
        }
    }
}
