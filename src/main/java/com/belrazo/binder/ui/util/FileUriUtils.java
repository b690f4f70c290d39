/*
 * Turns files into URIs that other apps can open, and URIs handed back by pickers into local paths
 * or text. getFilePath relies on getFileName for the name of its cache copy, and both read through
 * the context's ContentResolver. Failures are logged and end in null rather than an exception.
 */
package com.belrazo.binder.ui.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.belrazo.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Between files and the content URIs other apps read and hand back.
 */
public class FileUriUtils {
    private static final String TAG = FileUriUtils.class.getSimpleName();

    private FileUriUtils() {
    }

    /**
     * URI for another app to read the file, served by the app's <package>.fileprovider
     */
    public static Uri getUriForFile(Context context, File file) {
        // FileProvider throws IllegalArgumentException for a file outside the paths it is set up
        // to serve.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Display name of the content, or the last segment of its path when the provider tells none
     */
    public static String getFileName(Uri uri, ContentResolver resolver) {
        String name = null;
        // Only content URIs are asked for a display name; other schemes go straight to the path
        // segment.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "getFileName(), cannot query {}", uri);
            }
        }
        // The fallback may itself be null for a URI without a path.
        return TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name;
    }

    /**
     * Path of a file the URI names. Content that is no plain file is copied into the cache
     * folder under its display name first.
     *
     * @return the path, or null when the content cannot be read
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A URI without a scheme is taken as a bare path.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String name = getFileName(uri, context.getContentResolver());
        // Only the last segment of the display name is used, e.g. "a/b.pdf" gives "b.pdf"; another
        // content with the same name overwrites the earlier copy.
        File file = new File(context.getCacheDir(), TextUtils.isEmpty(name) ? "content" : new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream may give null when the provider has nothing to offer; no file is
            // written then.
            if (in == null) {
                return null;
            }
            org.apache.commons.io.FileUtils.copyInputStreamToFile(in, file);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "getFilePath(), cannot copy {}", uri);
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The content as UTF-8 text, or null when it cannot be read
     */
    public static String readContent(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The whole content is read into memory at once.
            return in != null ? IOUtils.toString(in, StandardCharsets.UTF_8) : null;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "readContent(), cannot read {}", uri);
            return null;
        }
    }
}
