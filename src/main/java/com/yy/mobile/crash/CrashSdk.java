/*
 * Sets up crash reporting and reacts to its callbacks. initCrashSDK sets the reported app version,
 * hands off to CrashSdkHelper for handler and reporter setup, and registers a callback on
 * CrashReport. On each crash the callback logs the crash id and calls
 * UncatchCrashReporter.handleMessage with 3 for native crashes and 2 for Java crashes. For native
 * crashes it also writes a record into uncaught_exception.txt, and for every crash it adds a count
 * to CrashFrequencyChecker. The version string comes from whichever CrashUploadVersion
 * implementation Spdt.of supplies.
 */
package com.yy.mobile.crash;

import android.content.Context;

import com.unionyy.mobile.spdt.Spdt;
import com.unionyy.mobile.spdt.annotation.MEIPAI;
import com.unionyy.mobile.spdt.annotation.SpdtActual;
import com.unionyy.mobile.spdt.annotation.SpdtExpect;
import com.unionyy.mobile.spdt.annotation.XIAOMI;
import com.yy.mobile.util.CommonUtils;
import com.yy.mobile.util.FileUtil;
import com.yy.mobile.util.VersionUtil;
import com.yy.mobile.util.log.MLog;
import com.yy.sdk.crashreport.CrashReport;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CrashSdk {
    public static final String TAG = "CrashSdk";

    /**
     * 初始化Crash Sdk.
     *
     * @param context
     */
    public static void initCrashSDK(Context context) {
        // The version is set on CrashReport before the helper calls CrashReport.init.
        CrashUploadVersion version = Spdt.of(CrashUploadVersion.class);
        CrashReport.setAppVersion(version.getVersion(context));
        // The map is left empty but non-null, so the helper still passes it on to
        // CrashReport.setExtInfo.
        Map<String, String> extInfo = new HashMap<>();
        CrashSdkHelper.instance().initCrashSDK(context, extInfo);
        CrashReport.setCrashCallback(new CrashReport.CrashCallback() {
            @Override
            public void preCrashCallback(boolean isNativeCrash, String dumpFile, String dumpSymbolFile, String logFile) {
            }

            @Override
            public void crashCallback(String crashId, boolean isNativeCrash, String dumpFile, String dumpSymbolFile, String logFile) {
                MLog.error(TAG, "crashCallback crashId:" + crashId + " isNativeCrash:" + isNativeCrash + " dumpFile:" + dumpFile);
                // Only native crashes get a file record here; Java crashes are already written by
                // CrashHandler.
                if (isNativeCrash) {
                    UncatchCrashReporter.handleMessage(3, null);
                    writeNativeCrashToLog(crashId, dumpFile);
                } else {
                    UncatchCrashReporter.handleMessage(2, null);
                }

                // Counted for native and Java crashes alike.
                CrashFrequencyChecker.instance().addCrashCountRecord();
            }

            @Override
            public void afterCrashCallback(String crashId, boolean isNativeCrash, String dumpFile, String dumpSymbolFile, String logFile) {
            }
        });
    }

    /**
     * Mirrors CrashHandler.writeTraceToLog, but with no throwable it writes a synthetic trace
     * carrying the crash id and dump path. It shares that file and its 2097152-byte cap, so either
     * path may delete records written by the other.
     */
    private static void writeNativeCrashToLog(String crashId, String dumpFile) {
        String time = "";
        try {
            Calendar logCal = Calendar.getInstance();
            logCal.setTimeInMillis(System.currentTimeMillis());
            time = CommonUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                    .format(logCal.getTime());
        } catch (Throwable e) {
            MLog.error(TAG, "writeNativeCrashToLog");
        }

        if (time == null) {
            time = "";
        }

        try {
            // For example, crashId "abc" and dumpFile "/x.dmp" produce a message ending with
            // "crashId:abc" and "dumpFile:/x.dmp" on separate lines.
            String fakeLogTrace = " Exception occurs at java.lang.Throwable: NativeCrashException : \ncrashId:" + crashId + "\ndumpFile:" + dumpFile;

            File unCatchFile = new File(MLog.getLogPath(), "uncaught_exception.txt");
            if (unCatchFile.exists() && unCatchFile.length() > 2 * 1024 * 1024) {
                try {
                    unCatchFile.delete();
                    unCatchFile = new File(MLog.getLogPath(), "uncaught_exception.txt");
                } catch (Exception e) {
                    MLog.error("CrashHandler", " delete" + e.toString());
                }

            }
            FileUtil.writeBytesToFile(unCatchFile, ("\n\n" + time + " " + fakeLogTrace).getBytes(), true, true);
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
    }

    /**
     * Contract for the version string sent with crash reports. The implementations below are
     * marked with SpdtActual, and the default one has no class argument.
     */
    @SpdtExpect
    public interface CrashUploadVersion {
        String getVersion(Context context);
    }

    /**
     * 默认版本号的获取
     */
    @SpdtActual
    public static class DefaultVersion implements CrashUploadVersion {

        @Override
        public String getVersion(Context context) {
            // Joins the local version name and this module's BuildConfig.VERSION_NAME with a
            // hyphen.
            return VersionUtil.getLocalName(context) + "-" + BuildConfig.VERSION_NAME;
        }
    }

    @SpdtActual(XIAOMI.class)
    public static class XiaoMiVersion implements CrashUploadVersion {

        @Override
        public String getVersion(Context context) {
            // Returns a fixed string whatever the context.
            return "1.0.16-2425-PUBLICMAVEN ";
        }
    }

    /**
     * 美拍的
     */
    @SpdtActual(MEIPAI.class)
    public static class MeiPaiMiVersion implements CrashUploadVersion {

        @Override
        public String getVersion(Context context) {
            return VersionUtil.getLocalName(context) + "-" + BuildConfig.VERSION_NAME;
        }
    }
}
