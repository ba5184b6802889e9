/*
 * Performs one-time crash setup behind a lazily created singleton. initCrashSDK chains a
 * CrashHandler in front of the current default handler and initialises CrashReport with app id,
 * channel, logger and device id. It then starts ANR detection, applies the extra info and
 * registers a log-path listener. Whenever the writing log path changes, the listener tells
 * CrashReport to attach three files: the current log, uncaught_exception.txt and the media SDK
 * transfer log. Any Throwable during setup is logged and the remaining steps are skipped.
 */
package com.yy.mobile.crash;

import android.content.Context;

import com.yy.mobile.config.BasicConfig;
import com.yy.mobile.uniondif.AppIdConfig;
import com.yy.mobile.util.AppMetaDataUtil;
import com.yy.mobile.util.CommonUtils;
import com.yy.mobile.util.log.LogCurrentWritingPath;
import com.yy.mobile.util.log.LogManager;
import com.yy.mobile.util.log.MLog;
import com.yy.sdk.crashreport.CrashReport;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

class CrashSdkHelper {

    public static final String TAG = "CrashSdkHelper";

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CrashSdkHelper instance() {
        if (sInst == null) {
            sInst = new CrashSdkHelper();
        }
        return sInst;
    }

    private CrashSdkHelper() {
    }

    private static CrashSdkHelper sInst;

    public void initCrashSDK(Context context, Map<String, String> extInfoMap) {
        // The old default handler is read before the CrashHandler constructor replaces it, so it
        // stays next in the chain; this happens before CrashReport.init.
        try {
            //注册Java崩溃处理
            new CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), context.getFilesDir());
            // 渠道号作为app market上报
            CrashReport.init(new CrashReport.CrashReportBuilder()
                    .setContext(context)
                    .setAppId(AppIdConfig.getAppIds().getCrashSdkAppId())
                    .setAppMarket(AppMetaDataUtil.getChannelID(context))
                    .setLogger(new CrashSDKLogAdapter())
                    .setGUid(CommonUtils.getImei(context)));
            CrashReport.startANRDetecting(context);
            // A null map skips setExtInfo; CrashSdk always passes a non-null map.
            if (extInfoMap != null) {
                CrashReport.setExtInfo(extInfoMap);
            }
            // Runs last, so a failure in any earlier step leaves the listener unregistered.
            setCurrentLogFilePath();
        } catch (Throwable ex) {
            MLog.error(TAG, ex);
        }
    }

    /**
     * 日志文件名称，包含日志标识和系统时间（精确到分钟），如：标识_年_月_日_时_分.txt
     *
     * @return 返回日志文件名称
     */
    private static String createLogFileName() {
        // Builds identifier_year_MM_dd_HH_mm.txt from the current time. MONTH is zero-based, hence
        // the +1, and each field below 10 gets a leading zero, so month 3 becomes "_03" and minute
        // 45 stays "_45".
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        StringBuffer buffer = new StringBuffer(MLog.getOptions().logIdentifier + "_" + year);
        if (month > 9) {
            buffer.append("_");
            buffer.append(month);
        } else {
            buffer.append("_0");
            buffer.append(month);
        }
        if (day > 9) {
            buffer.append("_");
            buffer.append(day);
        } else {
            buffer.append("_0");
            buffer.append(day);
        }
        if (hour > 9) {
            buffer.append("_");
            buffer.append(hour);
        } else {
            buffer.append("_0");
            buffer.append(hour);
        }
        if (minute > 9) {
            buffer.append("_");
            buffer.append(minute);
        } else {
            buffer.append("_0");
            buffer.append(minute);
        }
        buffer.append(".txt");

        return buffer.toString();
    }

    public void setCurrentLogFilePath() {
        try {
            // Each path update replaces the whole attachment list, with the newly reported log
            // file first.
            LogManager.getInstance().setPathListener(new LogCurrentWritingPath() {
                @Override
                public void updateCurrentLogPath(String path) {
                    MLog.info(TAG, "log path:" + path);
                    String logRootDir = BasicConfig.getInstance().getLogDirPath();
                    String mediaSdkLog = BasicConfig.getInstance().getSDKLogDirPath() + File.separator +"mediaSdk-trans.txt";
                    CrashReport.setUserLogList(new String[]{path, logRootDir + File.separator + "uncaught_exception.txt", mediaSdkLog});
                }
            });

        } catch (Throwable ex) {
            MLog.error(TAG, ex);
        }
    }

}
