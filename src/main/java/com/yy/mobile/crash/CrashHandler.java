/*
 * Records a Java crash before passing it on. The constructor captures the previous default handler
 * and installs this one in its place. uncaughtException then reports the throwable, logs its stack
 * trace, appends it to uncaught_exception.txt in the log directory, writes the live activities and
 * fragments to log_activity.txt, flushes MLog and waits before delegating. An UnsatisfiedLinkError
 * also causes the entries of soPath to be listed in the log. The previous handler, when non-null,
 * is called last with the same thread and throwable.
 */
package com.yy.mobile.crash;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.yy.mobile.config.BasicConfig;
import com.yy.mobile.util.CommonUtils;
import com.yy.mobile.util.FileUtil;
import com.yy.mobile.util.log.MLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 记录应用程序异常和ANR的类
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    /**
     * Registers itself as the process-wide default as a side effect of construction. The caller
     * must read the old default before calling this, as CrashSdkHelper does by passing
     * Thread.getDefaultUncaughtExceptionHandler(), or the link to the earlier handler is lost.
     */
    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler, File soPath) {
        this.defaultHandler = defaultHandler;
        this.soPath = soPath;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Handler that was installed before this one; when null, nothing further runs after recording.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Directory whose entries are listed after an UnsatisfiedLinkError; it may be null.
     */
    private File soPath;

    /*
     * 当发生未捕捉的异常时，我们需要自己写代码 (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.
     * lang.Thread, java.lang.Throwable)
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The steps run in a fixed order inside one try, so a failure in any of them skips the
        // later ones, including the flush and the delay, and goes straight to the catch below.
        try {
            UncatchCrashReporter.handleMessage(2, ex);
            String crashData = collectStackTrace(ex);
            writeTraceToLog(crashData, ex);
            writeActivityId();
            // Flushing comes after both file writes, so what was logged through MLog during them
            // is pushed out before the wait.
            MLog.flush();

            // Delays delegation by 2000 ms when the config is debuggable and by 1500 ms otherwise.
            if(BasicConfig.getInstance().isDebuggable()) {
                Thread.sleep(2000);
            } else {
                Thread.sleep(1500);
            }
        } catch (Exception e) {
            // Any failure while recording is logged here, after the original exception, which still
            // falls through to the dispatch below.
            MLog.error(TAG, ex);
            MLog.error(TAG, e);
        }

        //?: 这儿我们无法处理这个异常, 为了规避该问题, 我们在此print出所有so的列表, 我们可以就此定位程序为什么崩溃了.
        if(ex instanceof UnsatisfiedLinkError) {
            onUnsatisfiedLinkError();
        }
        // Without a previous handler the method simply returns after recording.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Logs the absolute soPath, or "null", and then the name of each direct entry; nothing is
     * listed when the path is missing or is not a directory.
     */
    private void onUnsatisfiedLinkError() {
        MLog.info(TAG, "onUnsatisfiedLinkError, soPath:" + (soPath != null ? soPath.getAbsolutePath() : null));
        if(soPath != null && soPath.exists() && soPath.isDirectory()) {
            for (File soFile : soPath.listFiles()) {
                MLog.info(TAG, "find so:" + soFile.getName());
            }
        }
    }

    /**
     *
     * 将应用程序使用过的界面顺序存入文件.
     * */
    private void writeActivityId() {
        MLog.info(TAG, "writeActivityId() called.");
        // Output goes to log_activity.txt under MLog's log path.
        String activityFilePath = MLog.getLogPath() + File.separator + "log_activity.txt";

        List<String> list = getActivityFragmentIdList();
        StringBuffer buffer = new StringBuffer("");

        // Null entries are skipped and each kept entry ends with CRLF, so an empty list yields an
        // empty file body.
        for (String ac : list) {
            if(ac != null) {
                buffer.append(ac);
                buffer.append("\r\n");
            }
        }

        try {
            // A write failure is logged by its message only and does not propagate to
            // uncaughtException.
            FileUtil.writeBytesToFile(FileUtil.createNewFile(activityFilePath), buffer.toString().getBytes(), false, true);
        } catch (Exception e) {
            MLog.error(TAG, e.getMessage());
        }

    }

    /**
     * @return list
     * */
    private List<String> getActivityFragmentIdList() {
        // Walks the activity records held by ActivityThread through reflection on its
        // currentActivityThread method and its mActivities and activity fields. For each non-null
        // activity it adds the activity's toString, then each framework back-stack entry as
        // name@id, then each non-null fragment from the support FragmentManager. Any exception
        // stops the walk and is logged by type, and the entries gathered so far are still
        // returned, so the result may be partial or empty.
        List<String> list = new ArrayList<>();
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                if(activity != null) {
                    list.add(activity.toString());

                    // The count is read once and the manager is fetched again for each index; for
                    // example, a count of 2 adds "name@id" entries for indexes 0 and 1.
                    int num = activity.getFragmentManager().getBackStackEntryCount();
                    for(int i = 0; i < num; i++) {
                        FragmentManager fm = activity.getFragmentManager();
                        if(fm != null) {
                            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(i);
                            if(backStackEntry != null) {
                                list.add(backStackEntry.getName() + "@" + backStackEntry.getId());
                            }
                        }
                    }
                    if(activity instanceof FragmentActivity) {
                        FragmentActivity fragmentActivity = (FragmentActivity)activity;
                        List<Fragment> fragmentList = fragmentActivity.getSupportFragmentManager().getFragments();
                        if(fragmentList != null) {
                            for(Fragment fragment : fragmentList) {
                                if(fragment != null) {
                                    list.add(fragment.toString());
                                }
                            }
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            MLog.error(TAG, "ClassNotFoundException: ", e);
        } catch (NoSuchMethodException e) {
            MLog.error(TAG, "NoSuchMethodException: ", e);
        } catch (IllegalAccessException e) {
            MLog.error(TAG, "IllegalAccessException: ", e);
        } catch (InvocationTargetException e) {
            MLog.error(TAG, "InvocationTargetException: ", e);
        } catch (NoSuchFieldException e) {
            MLog.error(TAG, "NoSuchFieldException: ", e);
        } catch (Exception e) {
            MLog.error(TAG, "Exception: ", e);
        }
        return list;
    }

    /**
     * 收集捕获到的异常，以String的形式保存
     *
     * @param th 捕获到的异常
     * @return 异常日志信息
     */
    public String collectStackTrace(Throwable th) {
        // A null throwable yields an empty string. Otherwise the full printStackTrace text,
        // including causes, is returned with leading and trailing whitespace trimmed.
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        if (th != null) {
            th.printStackTrace(printWriter);
        }
        String stackTrace = result.toString();
        printWriter.close();
        return stackTrace.trim();
    }

    private void writeTraceToLog(String traces, Throwable ex) {
        // The timestamp is formatted to milliseconds. If formatting throws, the trace is logged
        // and the time stays empty, so the record is still written.
        String time = "";
        try {
            Calendar logCal = Calendar.getInstance();
            logCal.setTimeInMillis(System.currentTimeMillis());
            time = CommonUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                    .format(logCal.getTime());
        } catch (Throwable e) {
            MLog.error(TAG, traces);
        }
        if (time == null) {
            time = "";
        }

        try {
            MLog.error(TAG, traces);
            File unCatchFile = new File(MLog.getLogPath(), "uncaught_exception.txt");
            // Caps the file at 2 * 1024 * 1024 = 2097152 bytes; once it is larger, it is deleted
            // before this write, so the new record starts a fresh file.
            if (unCatchFile.exists() && unCatchFile.length() > 2 * 1024 * 1024) {
                try {
                    unCatchFile.delete();
                    unCatchFile = new File(MLog.getLogPath(), "uncaught_exception.txt");
                } catch (Exception e) {
                    MLog.error(TAG, " delete" + e.toString());
                }

            }

            // Each record is two newlines, the timestamp, a space and the trace;
            // CrashSdk.writeNativeCrashToLog writes to the same file in the same layout.
            FileUtil.writeBytesToFile(unCatchFile, ("\n\n" + time + " " + traces).getBytes(), true, true);
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
    }

}
