/*
 * Runs as an AsyncTask. doInBackground builds a new result message that shares the input's arg1
 * and data bundle, then dispatches on arg1. Pictures are measured from their file header, with
 * rotation taken from EXIF. Videos and recordings are read with MediaMetadataRetriever, and a JPEG
 * of their first frame is written next to them. All paths go through FileUriUtils. Failures leave
 * fields at their defaults rather than throwing, except for the casts on the incoming obj. The
 * filled message is the task's result value.
 */
package com.belrazo.binder.ui.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.ExifRotation;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out, off the main thread, the files and sizes of picked or captured media. It takes the
 * message MediaPickResultHandler builds (what 1011) and hands back one with what 1012 and the same
 * arg1 and data: obj then holds a PhotoInfo, a list of them for arg1 2, or a ProcessDataInfo for
 * the videos and recordings of arg1 4 and 5.
 */
public class ImageSizeUtils extends AsyncTask<Message, Void, Object> {
    private static final String TAG = ImageSizeUtils.class.getSimpleName();

    /**
     * A picture and its sizes. path is the file to upload; originalPath the picture as picked.
     */
    public static class PhotoInfo {
        /**
         * fillPhoto sets path, filePath, originalPath and sourcePath to the same file; this class
         * never sets attachmentPath or uri.
         */
        public String path;
        public String filePath;
        public String originalPath;
        public String sourcePath;
        public String attachmentPath;
        public Uri uri;
        /**
         * Raw header sizes as BitmapFactory reports them, not swapped for rotation.
         */
        public long width;
        public long height;
        /**
         * Degrees the picture is turned by, from its EXIF data
         */
        public String rotation;
        /**
         * The EXIF orientation value
         */
        public String orientation;
        /**
         * Set from KeyboardUtils.isGif on the file path.
         */
        public boolean isGif;
        /**
         * Set only for arg1 2, from the bundle's "original_size", and then the same for every
         * picture in the batch.
         */
        public boolean useOriginal;
        /**
         * Extras that came with the picture, e.g. "geo_location" of a picked place
         */
        public Map<String, String> tags = new HashMap<>();
    }

    /**
     * A video or recording and its sizes
     */
    public static class ProcessDataInfo {
        /**
         * fillVideo sets both to the same resolved file.
         */
        public String path;
        public String filePath;
        public String thumbnailPath;
        /**
         * Set even when the file path cannot be resolved.
         */
        public Uri uri;
        public long width;
        /**
         * 0 when the metadata lacks these values, as it does for audio-only recordings.
         */
        public long height;
        /**
         * Length in ms
         */
        public long duration;
        /**
         * Metadata text, possibly null; orientation copies it as is.
         */
        public String rotation;
        public String orientation;
    }

    /**
     * Kind of image option set on a meet
     */
    public static class Options {
    }

    /**
     * Outcome of an image step in a meet
     */
    public static class Result {
    }

    /**
     * The application context outlives any single screen, so the running task holds no activity.
     */
    private final Context context;

    public ImageSizeUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Fits width x height into maxWidth x maxHeight, keeping the aspect ratio and never growing;
     * e.g. 2000 x 1000 into 1024 x 1024 gives 1024 x 512.
     */
    public static int[] calculateSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) {
            return new int[]{maxWidth, maxHeight};
        }
        // Capping the ratio at 1 stops small images from growing: 500 x 300 into 1024 x 1024 keeps
        // 500 x 300.
        float ratio = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        return new int[]{Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio))};
    }

    @Override
    protected Object doInBackground(Message... messages) {
        // Only the first message is handled.
        Message in = messages[0];
        // The result message has no target handler; it only carries what, arg1, data and obj back.
        Message out = Message.obtain(null, 1012);
        out.arg1 = in.arg1;
        // An empty bundle stands in for missing data so the lookups below never run on null; the
        // input and the output share this one bundle.
        Bundle data = in.getData() != null ? in.getData() : new Bundle();
        out.setData(data);
        switch (in.arg1) {
            case 1:
                // Expects the caller's PhotoInfo with path already set and refills it from that
                // path. No intent is passed, so tags stay as they were.
                out.obj = fillPhoto((PhotoInfo) in.obj, ((PhotoInfo) in.obj).path, null);
                break;
            case 2:
                out.obj = processPickedImages(data);
                break;
            case 4:
            case 5:
                // The result intent sits under "data" in the bundle.
                out.obj = fillVideo((ProcessDataInfo) in.obj, (Intent) data.getParcelable("data"));
                break;
            default:
                // Any other arg1 resolves the intent's data Uri to a file. It reuses the caller's
                // PhotoInfo when one came in and copies the intent's String extras into tags. With
                // no Uri, only the tags are filled.
                Intent intent = data.getParcelable("data");
                Uri uri = intent != null ? intent.getData() : null;
                String path = uri != null ? FileUriUtils.getFilePath(context, uri) : null;
                out.obj = fillPhoto(in.obj instanceof PhotoInfo ? (PhotoInfo) in.obj : new PhotoInfo(), path, intent);
                break;
        }
        return out;
    }

    /**
     * Non-Intent entries and intents without a data Uri are skipped, so the list can be shorter
     * than the selection. A missing or non-list value gives an empty list.
     */
    private List<PhotoInfo> processPickedImages(Bundle data) {
        List<PhotoInfo> photos = new ArrayList<>();
        Serializable picked = data.getSerializable("data");
        boolean original = data.getBoolean("original_size");
        if (picked instanceof List) {
            for (Object o : (List<?>) picked) {
                Uri uri = o instanceof Intent ? ((Intent) o).getData() : null;
                if (uri != null) {
                    PhotoInfo info = fillPhoto(new PhotoInfo(), FileUriUtils.getFilePath(context, uri), null);
                    info.useOriginal = original;
                    photos.add(info);
                }
            }
        }
        return photos;
    }

    /**
     * Fills in the picture at path; the String extras of the result intent become its tags.
     */
    private PhotoInfo fillPhoto(PhotoInfo info, String path, Intent result) {
        // Extras of other types are ignored.
        if (result != null && result.getExtras() != null) {
            for (String key : result.getExtras().keySet()) {
                Object value = result.getExtras().get(key);
                if (value instanceof String) {
                    info.tags.put(key, (String) value);
                }
            }
        }
        // With no file, the info keeps only its tags.
        if (TextUtils.isEmpty(path)) {
            return info;
        }
        info.path = path;
        info.filePath = path;
        info.originalPath = path;
        info.sourcePath = path;
        info.isGif = KeyboardUtils.isGif(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so no pixel memory is allocated; the call's return value is not
        // needed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        info.width = options.outWidth;
        info.height = options.outHeight;
        // The EXIF orientation is read through a file Uri built from the path.
        int exif = ExifRotation.fromUri(Uri.fromFile(new File(path))).getOrientation();
        info.orientation = String.valueOf(exif);
        info.rotation = String.valueOf(degreesOf(exif));
        return info;
    }

    /**
     * Only the three pure rotations map to degrees; normal, flipped and transposed orientations
     * all give 0.
     */
    private static int degreesOf(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Fills in the video or recording the result intent points at, with a picture of its first
     * frame as the thumbnail.
     */
    private ProcessDataInfo fillVideo(ProcessDataInfo info, Intent result) {
        // Without a Uri the info comes back untouched.
        Uri uri = result != null ? result.getData() : null;
        if (uri == null) {
            return info;
        }
        info.uri = uri;
        String path = FileUriUtils.getFilePath(context, uri);
        if (TextUtils.isEmpty(path)) {
            return info;
        }
        info.path = path;
        info.filePath = path;
        // The retriever is released in finally, so it is freed whether reading succeeds or fails.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing or non-numeric value becomes 0 through parseLong, and reading moves on to
            // the next key.
            info.width = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            info.rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            info.orientation = info.rotation;
            // No frame, for example for an audio recording, means no thumbnail.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame != null) {
                // For example, /x/v.mp4 gets /x/thumb_v.mp4.jpg, saved at JPEG quality 85.
                File thumb = new File(new File(path).getParentFile(), "thumb_" + new File(path).getName() + ".jpg");
                ImageUtils.saveBitmap(frame, thumb, 85);
                info.thumbnailPath = thumb.getAbsolutePath();
                // The frame is recycled right after it is saved, since only the file is kept.
                frame.recycle();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "fillVideo(), cannot read {}", path);
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                Log.w(TAG, "fillVideo(), cannot release the retriever");
            }
        }
        return info;
    }

    private static long parseLong(String value) {
        try {
            return value != null ? Long.parseLong(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
