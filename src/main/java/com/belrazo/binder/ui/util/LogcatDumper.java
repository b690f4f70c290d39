/*
 * Runs logcat as a child process and copies its output, 2048 bytes at a time, into an output
 * stream. writeLogcatToFile opens the file so it is overwritten rather than appended to and hands
 * the stream to writeLogcat, which closes it.
 */
package com.belrazo.binder.ui.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogcatDumper {

    public static void writeLogcatToFile(File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file, false);
        writeLogcat(fos);
    }

    /**
     * Both streams are passed to closeQuietly in the finally block, even when the copy fails.
     */
    private static void writeLogcat(OutputStream os) throws IOException {
        InputStream is = null;
        int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];
        try {
            // -d dumps the current log and exits, which lets the read loop reach end of stream; -v
            // time adds timestamps and *:D keeps debug level and above for every tag.
            Process exec = Runtime.getRuntime().exec("logcat -d -v time *:D");
            is = exec.getInputStream();
            for (int i = is.read(buffer); i != -1; i = is.read(buffer)) {
                os.write(buffer, 0, i);
            }
            os.flush();
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(is);
            org.apache.commons.io.IOUtils.closeQuietly(os);
        }

    }
}
