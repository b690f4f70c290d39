/*
 * Launches the system camera for photos or video from a support Fragment and starts a square crop
 * of an image. Photo capture first creates a target file, turns it into a Uri the camera app can
 * write to, then passes that Uri as the capture output. When the CAMERA permission is missing,
 * CAMERA and WRITE_EXTERNAL_STORAGE are requested instead of launching. The caller must then start
 * capture again once the permission result arrives.
 */
package com.belrazo.binder.ui.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.util.Log;

import java.io.File;
import java.util.List;

public class CameraIntentHelper {
    private static final String TAG = CameraIntentHelper.class.getSimpleName();
    /**
     * Base authority that must be set before getUriForFile runs on API 21+; ".fileprovider" is
     * appended, so a value of a.b resolves to a FileProvider registered as a.b.fileprovider.
     */
    public static String fileProviderAuthority = null;

    private CameraIntentHelper() {
    }

    public static Uri getUriForFile(File file) {
        Uri uri = null;
        // Use a content:// uri from the FileProvider on API 21 and above
        if (Build.VERSION.SDK_INT >= 21) {
            String authority = fileProviderAuthority + ".fileprovider";
            uri = FileProvider.getUriForFile(BinderAppDelegate.getContext(), authority, file);
        } else {
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    public static void launchCamera(Fragment fragment, int requestCode) {
        // A null file means the capture file could not be created, and nothing is launched.
        File f = MediaPickResultHandler.createCaptureImageFile();

        if (f != null) {
            Uri photoUri = getUriForFile(f);
            startCameraCapture(fragment, requestCode, photoUri);
        }
    }

    public static void startCameraCapture(Fragment fragment, int requestCode, Uri uri) {
        if (fragment != null && uri != null) {
            if (KeyboardUtils.needsPermission(fragment.getActivity(), Manifest.permission.CAMERA)) {
                Log.i(TAG, "Request <CAMERA> permission");
                // Request code 105 comes back to the fragment's onRequestPermissionsResult; the
                // camera is not started in this branch.
                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        105);
            } else {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                fragment.startActivityForResult(takePictureIntent, requestCode);
            }
        }
    }

    /**
     * Start camera recorder.
     */
    public static void launchVideoCapture(Fragment fragment, int requestCode) {
        // Nothing happens when the fragment is null or no installed activity handles
        // ACTION_VIDEO_CAPTURE.
        if (fragment != null &&
                CameraIntentHelper.isIntentAvailable(BinderAppDelegate.getContext(), MediaStore.ACTION_VIDEO_CAPTURE)) {
            if (KeyboardUtils.needsPermission(fragment.getActivity(), Manifest.permission.CAMERA)) {
                Log.i(TAG, "Request <CAMERA> permission");
                // If permissions cannot be requested, the call returns without either recording or
                // asking.
                if (KeyboardUtils.canRequestPermissions()) {
                    fragment.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            106);
                }
            } else {
                // No EXTRA_OUTPUT is set, so the camera app chooses where to save the video and
                // returns its Uri in the result data.
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                fragment.startActivityForResult(takeVideoIntent, requestCode);
            }
        }
    }

    /**
     * Indicates whether the specified action can be used as an intent. This
     * method queries the package manager for installed packages that can
     * respond to an intent with the specified action. If no suitable package is
     * found, this method returns false.
     *
     * @param context The application's environment.
     * @param action  The Intent action to check for availability.
     * @return True if an Intent with the specified action can be sent and
     * responded to, false otherwise.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void cropImageFromPath(Context context, Fragment fragment, String path) {
        cropImage(context, fragment, Uri.fromFile(new File(path)));
    }

    public static void cropImage(Context context, Fragment fragment, Uri sourceUri) {
        // Every crop overwrites the same cache file named cropped; the result, a square of at most
        // 200x200 pixels, arrives in the fragment's onActivityResult.
        Uri destinationUri = Uri.fromFile(new File(BinderAppDelegate.getInstance()
                .getApplication().getCacheDir(), "cropped"));
        com.soundcloud.android.crop.Crop.of(sourceUri, destinationUri).asSquare().withMaxSize(200, 200)
                .start(context, fragment);
    }
}
