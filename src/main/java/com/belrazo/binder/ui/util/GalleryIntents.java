/*
 * Every picker builds one ACTION_GET_CONTENT intent in pick, differing only in MIME type and
 * whether several items may be chosen. The chosen content comes back to the fragment's
 * onActivityResult under the request code, where getPath can turn its URI into a file path. The
 * many public names are aliases that end in pick.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.belrazo.util.Log;

/**
 * Asks the gallery for pictures and videos, with the result going to the fragment under the
 * request code, and stores pictures in it.
 */
public class GalleryIntents {
    private static final String TAG = GalleryIntents.class.getSimpleName();

    private GalleryIntents() {
    }

    private static void pick(Fragment fragment, String type, boolean multiple, int requestCode) {
        // CATEGORY_OPENABLE asks only for content that can be opened as a stream, which the copy
        // in getPath needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // With multiple set, a picker that honours it returns the items in the result intent's
        // ClipData rather than in getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "pick(), no gallery for {}", type);
        }
    }

    /**
     * Several pictures at once
     */
    public static void pickImages(Context context, Fragment fragment, int requestCode) {
        pick(fragment, "image/*", true, requestCode);
    }

    public static void pickPhotos(Context context, Fragment fragment, int requestCode) {
        pickImages(context, fragment, requestCode);
    }

    public static void pickMultiplePictures(Activity activity, Fragment fragment, int requestCode) {
        pickImages(activity, fragment, requestCode);
    }

    /**
     * One picture
     */
    public static void pickPhotos(Fragment fragment, int requestCode) {
        pick(fragment, "image/*", false, requestCode);
    }

    public static void pickPicture(Fragment fragment, int requestCode) {
        pickPhotos(fragment, requestCode);
    }

    public static void launchGallery(Fragment fragment, int requestCode) {
        pickPhotos(fragment, requestCode);
    }

    public static void pickVideo(Fragment fragment, int requestCode) {
        // Always a single video; pickVideos picks one as well, as it calls this.
        pick(fragment, "video/*", false, requestCode);
    }

    public static void pickVideos(Fragment fragment, int requestCode) {
        pickVideo(fragment, requestCode);
    }

    /**
     * Path of the picked content, copied into the app's cache when it is no plain file
     */
    public static String getPath(Context context, Uri uri) {
        return FileUriUtils.getFilePath(context, uri);
    }

    /**
     * Adds the picture to the device's gallery under the title.
     */
    public static void saveImageToGallery(Activity activity, Bitmap bitmap, String title) {
        if (activity != null && bitmap != null) {
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, null);
        }
    }
}
