/*
 * Reads a picker result intent once into an immutable URI-string list and an original-size flag.
 */
package com.belrazo.binder.ui.imagepicker;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of the multi-image picker ({@link MultiImagePickerActivity}, which hands back the
 * system picker's answer): the picked images as URI strings, several in the clip data or one as
 * the data URI, and whether the user asked to send them in original size.
 */
public class ImagePickerResult {

    public static final String EXTRA_ORIGINAL_SIZE = "original_size";

    /**
     * Despite the name, it holds URI strings, in the order the picker listed them.
     */
    private final List<String> filePaths = new ArrayList<>();
    private final boolean originalSize;

    public ImagePickerResult(Intent data) {
        // A null intent gives an empty list and false.
        if (data == null) {
            originalSize = false;
            return;
        }
        ClipData clip = data.getClipData();
        // Clip data wins whenever it has items; the single data URI is used only without it. Clip
        // items without a URI are skipped.
        if (clip != null && clip.getItemCount() > 0) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) filePaths.add(uri.toString());
            }
        } else if (data.getData() != null) {
            filePaths.add(data.getData().toString());
        }
        originalSize = data.getBooleanExtra(EXTRA_ORIGINAL_SIZE, false);
    }

    public List<String> getFilePaths() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(filePaths);
    }

    public boolean isOriginalSize() {
        return originalSize;
    }
}
