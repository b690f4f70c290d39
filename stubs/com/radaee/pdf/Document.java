// Stand-in for the radaee PDF Document (not served): opens a file only far enough to tell whether it is a PDF.
package com.radaee.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Document {
    private String path;

    /**
     * Returns 0 when the file is a PDF that can be opened, -1 when it is encrypted and no password
     * was given, -3 when it is not a PDF and -10 when it cannot be read.
     */
    public int Open(String path, String password) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.canRead()) {
            return -10;
        }
        String text;
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) Math.min(file.length(), 1 << 20)];
            int read = 0;
            int n;
            while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
                read += n;
            }
            text = new String(data, 0, read, Charset.forName("ISO-8859-1"));
        } catch (IOException e) {
            return -10;
        }
        if (!text.startsWith("%PDF-")) {
            return -3;
        }
        // Any non-empty password passes here, while radaee checks it against the file.
        if (text.contains("/Encrypt") && (password == null || password.isEmpty())) {
            return -1;
        }
        this.path = path;
        return 0;
    }
}
