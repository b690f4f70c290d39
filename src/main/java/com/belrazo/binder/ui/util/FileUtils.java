/*
 * Sums, formats and reads local files by path. exceedsSizeLimit adds up fileSize over a list of
 * paths and compares the sum with maxTotalSize. formatTotalSize adds up File.length() of the paths
 * that exist. Missing files count as zero, and I/O errors are printed rather than thrown.
 */
package com.belrazo.binder.ui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class FileUtils {

    /**
     * Public and mutable, so callers can change the limit that exceedsSizeLimit reads; 2 * 1024 *
     * 1024 is 2097152 bytes.
     */
    public static int maxTotalSize = 2 * 1024 * 1024; // default to 2M

    public static boolean exceedsSizeLimit(List<String> list) {
        int total = 0;
        for (String s : list) {
            total += fileSize(s);
        }

        // Strictly greater, so a total of exactly 2097152 bytes is still within the limit.
        return total > maxTotalSize;
    }

    public static int fileSize(String filePath) {
        File f = new File(filePath);
        int size = 0;
        if (!f.exists()) {
            return 0;
        }
        try {
            FileInputStream fi = new FileInputStream(f);
            // The size is the byte count a newly opened stream reports as available; an
            // IOException leaves it at 0.
            size = fi.available();
            fi.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }


    private static DecimalFormat decimalFormat;

    /**
     * format to one decimal place, here is unit of MB
     */
    public static String formatTotalSize(List<String> attachments) {
        if (attachments == null) {
            return "";
        }
        long total = 0;
        for (String path : attachments) {
            File f = new File(path);
            if (f.exists()) {
                total += f.length();
            }
        }

        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat("0.0");
        }

        // Bytes are divided by 1048576 as a float, so 1572864 bytes prints "1.5"; the formatter is
        // created on first use and then kept in the static field.
        return decimalFormat.format(total / (1024f * 1024));
    }

    public static String readFileAsString(String filePath) {
        String res = "";
        try {
            FileInputStream fin = new FileInputStream(filePath);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            // If opening or reading throws, res keeps its initial empty string.
            res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
