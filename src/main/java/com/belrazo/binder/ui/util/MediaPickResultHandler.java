/*
 * Routes activity results by request code to handlers that each wrap the result in a Message with
 * what 1011 and a distinct arg1, usually carrying the result Intent in a Bundle under "data".
 * Every handler ends in dispatchMessage, which runs an ImageSizeUtils task on the Message and
 * passes the task's result to the callback. The only shared state is the static currentPhotoPath.
 * createCaptureImageFile or setCurrentPhotoPath must set it before the result for request code 3
 * arrives, and handleActivityResult clears it once that result has been handled. The class also
 * builds file locations inside the app's cache directories.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.binder.ui.imagepicker.ImagePickerResult;
import com.belrazo.util.Log;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaPickResultHandler {

    private static final String TAG = MediaPickResultHandler.class.getSimpleName();
    /**
     * Supplies the stamp for capture file names, giving names made of IMG_, eight digits, an
     * underscore, six digits and .jpg.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Holds the path of the last file from createCaptureImageFile. handleTakePhotoResult reads it
     * and does nothing while it is null or empty.
     */
    private static String currentPhotoPath;
    private static ResultHandlerBase handler = new ResultHandlerImpl();

    public static void setCurrentPhotoPath(String p) {
        currentPhotoPath = p;
    }

    private abstract static class ResultHandlerBase {

    }

    private static class ResultHandlerImpl extends ResultHandlerBase {
        private ResultHandlerImpl() {
            super();
        }
    }

    private MediaPickResultHandler() {

    }

    /**
     * Maps a base name to a .jpg file directly inside the app cache directory; for example,
     * "avatar" gives <cacheDir>/avatar.jpg. The file itself is not created. A null or empty name
     * throws IllegalArgumentException.
     */
    public static File getCachedFile(String baseName) {
        if (TextUtils.isEmpty(baseName)) {
            throw new IllegalArgumentException("base name must be non-empty.");
        }

        String imageFile = baseName + ".jpg";
        File file = new File(getCacheDir(), imageFile);
        return file;
    }

    public static File getCacheDir() {
        return BinderAppDelegate.getContext().getCacheDir();
    }

    /**
     * Returns a timestamped .jpg under an images folder in the external cache directory, creating
     * the folder when it is missing, and records the absolute path in currentPhotoPath for the
     * later result. Two calls within the same second produce the same name.
     */
    public static File createCaptureImageFile() {
        String timeStamp = TIMESTAMP_FORMAT.format(new Date());
        String imageFile = "IMG_" + timeStamp + ".jpg";

        File dir = new File(BinderAppDelegate.getContext().getExternalCacheDir()
                .getAbsolutePath() + "/images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, imageFile);
        currentPhotoPath = file.getAbsolutePath();
        return file;
    }

    public static void handleActivityResult(Context context, OnResultCallback listener,
                                            int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are dropped, and so are request codes not listed below.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 3: {
                handleTakePhotoResult(context, data, listener);
                // The path is cleared only after the handler has copied it into the message, so
                // the next capture does not start with a stale path.
                setCurrentPhotoPath(null);
                break;
            }
            case 2: {
                handlePhotoDataResult(context, data, listener);
                break;
            }
            case 5: {
                handleRecordResult(context, data, listener);
                break;
            }
            case 7: {
                handleImagePickerResult(context, data, listener);
                break;
            }
            case 6: {
                handleVideoResult(context, data, listener);
                break;
            }
            case 8: {
                handleInsertPictureResult(context, data, listener);
                break;
            }
            case 10: {
                processCropResult(context, data, listener);
                break;
            }
        }
    }

    private static void handlePhotoDataResult(Context context, Intent data,
                                              final OnResultCallback listener) {
        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 6;
        msg.obj = new ImageSizeUtils.PhotoInfo();

        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        dispatchMessage(context, msg, listener);
    }

    private static void handleTakePhotoResult(Context context, Intent data,
                                              final OnResultCallback listener) {
        Log.d(TAG, "onTakePhotoRequest()");

        // Without a recorded path there is nothing to report, so no message is sent and the
        // callback is not called.
        if (TextUtils.isEmpty(currentPhotoPath)) {
            Log.e(TAG, "onTakePhotoRequest() - filepath is empty");
            return;
        }

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 1;
        ImageSizeUtils.PhotoInfo info = new ImageSizeUtils.PhotoInfo();
        info.path = currentPhotoPath;
        msg.obj = info;

        dispatchMessage(context, msg, listener);

    }

    private static void handleRecordResult(Context context, Intent data,
                                           final OnResultCallback listener) {
        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 4;
        msg.obj = new ImageSizeUtils.ProcessDataInfo();

        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        dispatchMessage(context, msg, listener);
    }

    private static void handleVideoResult(Context context, Intent data,
                                          final OnResultCallback listener) {
        Uri uri = data.getData();
        if (uri == null) {
            Log.e(TAG, "onTakeVideoRequest(), it does not work well on some devices.");
            return;
        }

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 5;
        msg.obj = new ImageSizeUtils.ProcessDataInfo();

        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        dispatchMessage(context, msg, listener);
    }

    private static void handleImagePickerResult(Context context, Intent data,
                                                final OnResultCallback listener) {
        // File paths are copied out of the picker result, and each becomes the data Uri of an
        // otherwise empty Intent. The list goes under "data" together with the original_size flag,
        // and msg.obj is left unset, unlike in the other handlers.
        ImagePickerResult wrapper = new ImagePickerResult(data);

        List<String> imgFiles = new ArrayList<>();
        for (String filePath : wrapper.getFilePaths()) {
            imgFiles.add(filePath);
        }

        List<Intent> imgIntents = new ArrayList<>();
        for (String filePath : imgFiles) {
            Uri uri = Uri.parse(filePath);
            Intent i = new Intent();
            i.setData(uri);
            imgIntents.add(i);
        }
        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 2;
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) imgIntents);
        bundle.putBoolean("original_size", wrapper.isOriginalSize());
        msg.setData(bundle);

        dispatchMessage(context, msg, listener);
    }

    private static void handleInsertPictureResult(Context context, Intent data,
                                                  final OnResultCallback listener) {
        // A null result Intent, or one without a data Uri, produces no message.
        if (data != null) {
            Uri uri = data.getData();
            if (uri == null) {
                Log.e(TAG, "onInsertPictureRequest(), it does not work well on some devices.");
                return;
            }

            Message msg = Message.obtain(null, 1011);
            msg.arg1 = 7;
            msg.obj = new ImageSizeUtils.PhotoInfo();

            Bundle bundle = new Bundle();
            bundle.putParcelable("data", data);
            msg.setData(bundle);

            dispatchMessage(context, msg, listener);
        }
    }

    /**
     * Unlike the other handlers this one is public, so it can be called directly as well as
     * through request code 10. A null Intent is ignored.
     */
    public static void processCropResult(Context context, Intent data,
                                         final OnResultCallback listener) {
        if (data != null) {
            Message msg = Message.obtain(null, 1011);
            msg.arg1 = 8;
            msg.obj = new ImageSizeUtils.PhotoInfo();

            Bundle bundle = new Bundle();
            bundle.putParcelable("data", data);
            msg.setData(bundle);

            dispatchMessage(context, msg, listener);
        }
    }

    private static void dispatchMessage(Context context, Message msg,
                                        final OnResultCallback origListener) {
        // A new anonymous ImageSizeUtils is built for each message. The value its onPostExecute
        // receives is cast to Message and forwarded, and with a null listener the result is
        // discarded.
        ImageSizeUtils dispatcher = new ImageSizeUtils(context) {
            @Override
            protected void onPostExecute(Object value) {
                deliverResult((Message) value);
            }

            protected void deliverResult(Message msg) {
                if (origListener != null) {
                    origListener.onResult(msg);
                }
            }
        };
        dispatcher.execute(msg);
    }

    /**
     * Receives the finished Message, whose arg1 shows where it came from: 1 take photo, 2 image
     * picker, 4 record, 5 video, 6 photo data, 7 insert picture, 8 crop.
     */
    public interface OnResultCallback {
        void onResult(Message msg);
    }
}
