package com.yy.mobile.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Makes the missing parent folders and the file, and returns it; an existing file is kept.
     */
    public static File createNewFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. If it fails, createNewFile below throws
            // IOException.
            parent.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Appends to or replaces the file's content; with sync the bytes reach the disk before it returns.
     */
    public static void writeBytesToFile(File file, byte[] data, boolean append, boolean sync) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
            if (sync) {
                // The sync happens inside the try because the descriptor is no longer valid once
                // the stream closes.
                out.getFD().sync();
            }
        }
    }
}
