/*
 * Writes the given files into one zip archive at targetFile, each as a top-level entry named by
 * its file name. Each entry is opened, filled from a buffered read of its file, then closed before
 * the next one starts, and finish completes the archive before close. Failures are printed, not
 * thrown.
 */
package com.belrazo.binder.ui.util;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZipUtils {
    public static void zipFiles(File[] files, File targetFile) {
        // A null or empty array returns at once without creating targetFile.
        if (files != null && files.length > 0) {
            ZipArchiveOutputStream zos = null;
            try {
                zos = new ZipArchiveOutputStream(targetFile);
                // AsNeeded adds Zip64 fields only when an entry or the archive grows past the
                // classic zip limits.
                zos.setUseZip64(Zip64Mode.AsNeeded);

                for (File subFile : files) {
                    // Null elements are skipped. Because entry names carry no directory, the
                    // archive is flat.
                    if (subFile == null) continue;
                    ZipArchiveEntry zae = new ZipArchiveEntry(subFile, subFile.getName());
                    zos.putArchiveEntry(zae);
                    InputStream is = null;
                    try {
                        is = new BufferedInputStream(new FileInputStream(subFile));
                        byte[] buf = new byte[5 * 1024];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            zos.write(buf, 0, len);
                        }
                        // Each entry must be closed before the next putArchiveEntry. A read
                        // failure is wrapped, escapes the loop and lands in the outer catch, which
                        // prints it, so the method returns normally and adds no further entries.
                        zos.closeArchiveEntry();
                    } catch (Exception e2) {
                        throw new RuntimeException(e2);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                }

                zos.finish();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
