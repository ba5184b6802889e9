package com.yy.mobile.util.log;

/**
 * Told the absolute path of each log file that LogManager opens.
 */
public interface LogCurrentWritingPath {
    /**
     * Called while LogManager's lock is held, from setPathListener and from write.
     */
    void updateCurrentLogPath(String path);
}
