/*
 * A singleton that turns MLog's calls into timestamped lines, keeps them in a StringBuilder and
 * appends them, synced to disk, to one file per log dir. write notices a change in
 * MLog.getLogPath(), flushes what belongs to the old file, opens a new file named after
 * logIdentifier and the current minute, and tells the path listener. Every method is synchronized
 * on the instance, so lines from different threads do not interleave or split. write and flush
 * report exceptions to logcat instead of throwing them to the caller.
 */
package com.yy.mobile.util.log;

import android.util.Log;

import com.yy.mobile.util.CommonUtils;
import com.yy.mobile.util.FileUtil;

import java.io.File;
import java.util.Date;

/**
 * Buffers MLog's lines for the file <log dir>/<logIdentifier>_yyyy_MM_dd_HH_mm.txt, opened at the
 * first line and anew when the log dir changes.
 */
public class LogManager {

    private static final String TAG = "LogManager";
    /**
     * Lines stay in memory until the buffer passes 8192 chars or flush is called, so unflushed
     * lines are lost if the process dies.
     */
    private static final int FLUSH_SIZE = 8 * 1024;

    private static final LogManager sInstance = new LogManager();

    private final StringBuilder mBuffer = new StringBuilder();
    private LogCurrentWritingPath mPathListener;
    /**
     * The dir the open file was made in. It is null until the first write, so the first write
     * always opens a file.
     */
    private String mLogDir;
    private File mLogFile;

    public static LogManager getInstance() {
        return sInstance;
    }

    /**
     * A listener set while a file is open is told its path at once.
     */
    public synchronized void setPathListener(LogCurrentWritingPath listener) {
        mPathListener = listener;
        if (listener != null && mLogFile != null) {
            listener.updateCurrentLogPath(mLogFile.getAbsolutePath());
        }
    }

    synchronized void write(String level, String tag, String msg) {
        try {
            Date now = new Date();
            String logDir = MLog.getLogPath();
            if (!logDir.equals(mLogDir)) {
                // Flushes first, so lines already buffered go to the old file and not the new one.
                flush();
                // Gives names like logs_ followed by year, month, day, hour and minute joined by
                // underscores. createNewFile keeps an existing file, so reopening within the same
                // minute appends to it.
                String name = MLog.getOptions().logIdentifier + "_"
                        + CommonUtils.getSimpleDateFormat("yyyy_MM_dd_HH_mm").format(now) + ".txt";
                mLogFile = FileUtil.createNewFile(logDir + File.separator + name);
                mLogDir = logDir;
                if (mPathListener != null) {
                    mPathListener.updateCurrentLogPath(mLogFile.getAbsolutePath());
                }
            }
            // Lines look like "yyyy-MM-dd HH:mm:ss.SSS I/tag: msg". Tests search the file for "
            // I/CrashReport: " and " I/CrashHandler: " in this shape.
            mBuffer.append(CommonUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now))
                    .append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
            if (mBuffer.length() > FLUSH_SIZE) {
                flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "write log failed", e);
        }
    }

    public synchronized void flush() {
        if (mLogFile == null || mBuffer.length() == 0) {
            return;
        }
        try {
            FileUtil.writeBytesToFile(mLogFile, mBuffer.toString().getBytes(), true, true);
        } catch (Exception e) {
            Log.e(TAG, "flush log failed", e);
        }
        // The buffer is cleared even when the write failed, so those lines are dropped, not
        // retried.
        mBuffer.setLength(0);
    }
}
