/*
 * Classifies a file name by its extension, matched case-insensitively against two fixed sets, and
 * maps it to a MIME type; getExtension is the shared step every name-taking method goes through.
 */
package com.belrazo.binder.ui.util;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File types told by the name's extension.
 */
public class FileUtils2 {

    /**
     * Audio and video
     */
    private static final Set<String> MEDIA = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "aac", "wav", "amr", "ogg", "mp4", "m4v", "mov", "3gp", "avi", "mkv", "webm", "wmv", "flv"));
    /**
     * Documents and images the server turns into pages
     */
    private static final Set<String> CONVERTIBLE = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "txt", "csv", "odt", "ods", "odp",
            "pages", "numbers", "key", "htm", "html", "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "heic", "webp"));

    private FileUtils2() {
    }

    /**
     * The extension without the dot, e.g. "a.b.PDF" gives "PDF"; "" when the name has none
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        // The dot must come after the last slash and must not end the name, so "dir.v2/file" and
        // "a." both give "".
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return dot > slash && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    public static boolean isMediaFile(String extension) {
        // Unlike the name-taking methods this takes the extension itself, e.g. "MP4", not
        // "clip.mp4".
        return extension != null && MEDIA.contains(extension.toLowerCase(Locale.ENGLISH));
    }

    public static boolean isConvertibleFile(String name) {
        return CONVERTIBLE.contains(getExtension(name).toLowerCase(Locale.ENGLISH));
    }

    /**
     * Whether the app can show a file of this extension
     */
    public static boolean isSupportedExtension(String extension) {
        // A null extension becomes "", which neither set holds.
        String ext = extension == null ? "" : extension.toLowerCase(Locale.ENGLISH);
        return CONVERTIBLE.contains(ext) || MEDIA.contains(ext);
    }

    /**
     * MIME type for the name's extension, or "application/octet-stream"
     */
    public static String getMimeType(String name) {
        // A name without an extension looks up "" and ends in the fallback type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(name).toLowerCase(Locale.ENGLISH));
        return type != null ? type : "application/octet-stream";
    }
}
