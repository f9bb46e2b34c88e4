/*
 * Measures a file, or a whole directory tree by adding up every file beneath it, and formats the
 * byte count in 1024-based units.
 */
package com.lorvavex.app.bsai.utils;

import java.io.File;
import java.text.DecimalFormat;

public class FileSizeUtil {

    /**
     * 文件或文件夹（含子目录）的总大小，转成 B、KB、MB、GB 表示
     */
    public static String getAutoFileOrFilesSize(String path) {
        return formatFileSize(getSize(new File(path)));
    }

    private static long getSize(File file) {
        if (file.isDirectory()) {
            long size = 0;
            // listFiles returns null for a directory it cannot read, and that directory then
            // counts as 0 bytes.
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    size += getSize(f);
                }
            }
            return size;
        }
        // A path that does not exist also lands here and has length 0, which formatFileSize shows
        // as "0B".
        return file.length();
    }

    private static String formatFileSize(long size) {
        // "#.00" always prints two decimals, so 1536 bytes becomes 1536/1024 = 1.5, shown as
        // "1.50KB". Below 1024 the plain integer is used.
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) {
            return "0B";
        } else if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            return df.format((double) size / 1048576) + "MB";
        } else {
            return df.format((double) size / 1073741824) + "GB";
        }
    }
}
