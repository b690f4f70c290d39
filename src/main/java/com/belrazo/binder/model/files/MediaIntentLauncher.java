/*
 * Opens audio or video by first sending a view Intent to the app's own player action. If nothing
 * on the device resolves that action, it falls back to a chooser that hides packages whose name
 * contains "com.belrazo". The public entry points all end in openMedia, which builds the Intent
 * and checks it with hasActivityFor. On Android N and later, openMedia first rewrites file or
 * scheme-less URIs into FileProvider content URIs. On fallback, openMedia builds a plain
 * ACTION_VIEW intent and passes it to startChooserExcludingBelrazo.
 */
package com.belrazo.binder.model.files;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Launches Intents to play audio and video.
 */
public class MediaIntentLauncher {

    /**
     * Offers a chooser of every activity that handles sourceIntent, leaving out any package whose
     * name contains "com.belrazo". Returns false for a null intent, when nothing resolves, or when
     * every match is left out. Returns true only after the chooser has been started.
     */
    private static boolean startChooserExcludingBelrazo(Context context, Intent sourceIntent) {
        if (sourceIntent == null) {
            return false;
        }

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sourceIntent, 0);
        if (resInfo == null || resInfo.isEmpty()) {
            return false;
        }

        for (ResolveInfo resolveInfo : resInfo) {
            // clone the intent for custom sharing
            Intent targetedIntent = (Intent) sourceIntent.clone();

            if (!TextUtils.isEmpty(resolveInfo.activityInfo.packageName)
                    && !resolveInfo.activityInfo.packageName.contains("com.belrazo")) {
                targetedIntent.setPackage(resolveInfo.activityInfo.packageName);
                targetedShareIntents.add(targetedIntent);
            }
        }

        // every match was excluded, nothing left to offer
        if (targetedShareIntents.isEmpty()) {
            return false;
        }

        // The first remaining target becomes the chooser's base intent and the rest go in as
        // EXTRA_INITIAL_INTENTS; removing it first keeps it from being listed twice.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), null);
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from any Context, not only an Activity.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[]{}));
        context.startActivity(chooserIntent);
        return true;
    }

    /**
     * Plays video identified by uri
     */
    public static boolean playVideo(Context context, Uri videoUri, String file) {
        if (videoUri == null) {
            return false;
        }
        return openMedia(context, videoUri, file, "video/*");
    }

    /**
     * Under MATCH_DEFAULT_ONLY only activities declaring CATEGORY_DEFAULT match, which is why
     * openMedia adds that category before asking.
     */
    private static boolean hasActivityFor(Context context, Intent it) {
        List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(it,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (ril.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The path is parsed as given; a bare path such as /sdcard/a.mp4 has no scheme, so on Android
     * N and later openMedia wraps it in a FileProvider URI.
     */
    public static boolean playVideoFromPath(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return openMedia(context, Uri.parse(path), null, "video/*");
    }

    public static boolean playAudio(Context context, Uri audioUri) {
        return openMedia(context, audioUri, null, "audio/*");
    }

    private static boolean openMedia(Context context, Uri uri, String file, String type) {
        if (uri == null) {
            return false;
        }
        boolean isExists;
        Intent it = new Intent("com.belrazo.binder.player.action.VIEW");
        String packageName = context.getPackageName();
        // Pinning the intent to this app's own package means the custom action can resolve only to
        // the app's player.
        it.setPackage(packageName);

        if ((uri.getScheme() == null || uri.getScheme().startsWith("file"))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, packageName + ".fileprovider",
                    new File(uri.getPath()));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        it.setDataAndType(uri, type);

        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        isExists = hasActivityFor(context, it);

        if (isExists) {
            context.startActivity(it);
            return true;
        } else {
            // show choose dialog and exclude binder activities
            Intent viewChooserExcludingBelrazo = new Intent(Intent.ACTION_VIEW);
            // A .mov path or file name gets video/quicktime so handlers registered for that type
            // match; /x/clip.MOV matches via the lowercased path, but a file name "clip.MOV" alone
            // does not, since that check is case-sensitive.
            if ("video/*".equals(type)) {
                String urlPath = uri.getPath();
                if (urlPath.toLowerCase().endsWith(".mov") ||
                        !StringUtils.isEmpty(file) && file.endsWith(".mov")) {
                    viewChooserExcludingBelrazo.setDataAndType(uri, "video/quicktime");
                } else
                    viewChooserExcludingBelrazo.setDataAndType(uri, type);
            } else
                viewChooserExcludingBelrazo.setDataAndType(uri, type);

            viewChooserExcludingBelrazo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Read permission is granted only for URIs under this app's FileProvider authority,
            // whether wrapped above or passed in that way.
            if ((packageName + ".fileprovider").equals(uri.getAuthority())) {
                viewChooserExcludingBelrazo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return startChooserExcludingBelrazo(context, viewChooserExcludingBelrazo);
        }
    }
}
