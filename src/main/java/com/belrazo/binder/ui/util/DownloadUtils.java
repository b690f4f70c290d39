/*
 * Turns downloads into system DownloadManager requests, and works out what to fetch for feeds,
 * pages and binder files. downloadFeed, downloadPage and downloadFileEntity pick the pages and a
 * resource, then pass them to dispatchDownload. dispatchDownload either hands a relative URL to
 * the caller's DownloadCallback at once, or first shows a dialog asking whether annotations should
 * be kept. downloadFile and enqueueDownload build DownloadManager requests directly and save into
 * the public Downloads directory. The class keeps no state between calls.
 */
package com.belrazo.binder.ui.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Common downloading utils.
 */
public class DownloadUtils {
    private static final String TAG = DownloadUtils.class.getSimpleName();

    /**
     * The private constructor means callers reach the class only through its static methods.
     */
    private DownloadUtils() {
    }

    /**
     * Download file by SD card
     *
     * @param uri
     *            the file uri
     */
    @SuppressWarnings("deprecation")
    public static void downloadFile(Context context, Uri uri, String path) {
        // A null uri shows a failure message that names the requested path. A missing SD card only
        // logs and returns, with no message to the user.
        if (uri == null) {
            Log.e(TAG, "download(), invalid path");
            ActivityUtils.showMessage(context,
                    context.getString(R.string.Download_failed_please_try_again, path));
            return;
        }

        if (!ActivityUtils.isSdCardMounted(context)) {
            Log.e(TAG, "download(), sd card is not exist");
            return;
        }

        // Strips backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe from the path. The cleaned value serves as the saved file name, the
        // notification title and the key for the MIME type lookup.
        String fileName = path.replaceAll("[\\\\\\\\/:*?\\\"<>|]", "");

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(fileName);
        request.setDescription(BinderAppDelegate.getBrandedString(R.string.belrazo_app_name));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Allows the download over both mobile data and Wi-Fi. The notification stays visible and
        // also reports completion.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        String mimeType = FileUtils2.getMimeType(fileName.toLowerCase());
        request.setMimeType(mimeType);
        dm.enqueue(request);
        ActivityUtils.showToast(context, R.string.Downloading);
    }

    /**
     * Receives relative download URLs. onResourceUrl gets a single resource. onPagesUrl gets page
     * URLs, and its flag is false for multi-page PDF URLs and true for a single page URL.
     */
    public interface DownloadCallback {

        void onResourceUrl(String url, Resource resource);

        void onPagesUrl(String url, List<Page> pages, boolean showAnnotation);
    }

    public static void downloadFeed(Context context, ItemListProvider dataProvider, Feed feed,
                                    DownloadCallback callback) {
        if (feed == null) {
            return;
        }

        List<Page> pages = feed.getPages();

        // The resource is taken in priority order: the feed's original resource, then the feed's
        // resource, then the original resource of the feed's file. It may still be null at the
        // end.
        Resource resource = feed.getOriginalResource();
        if (resource == null) {
            resource = feed.getResource();
        }

        if (resource == null) {
            BinderFile file = feed.getFile();
            if (file != null) {
                resource = file.getOriginalResource();
            }
        }

        dispatchDownload(context, pages, resource, dataProvider, callback, false);
    }

    public static void downloadPage(Context context, ItemListProvider dataProvider, Page page,
                                    DownloadCallback callback) {
        if (page == null) {
            return;
        }

        BinderFile file = page.getFile();
        downloadFileEntity(context, dataProvider, file, callback);
    }

    public static void downloadFileEntity(Context context, ItemListProvider dataProvider, BinderFile file,
                                          DownloadCallback callback) {
        if (file == null) {
            return;
        }

        List<Page> pages = file.getPages();

        boolean isSignFile = false;
        Resource resource = file.getOriginalResource();
        // A signature file uses its converted PDF resource in place of the original. It also skips
        // the page logic in dispatchDownload.
        if (file instanceof SignatureFile) {
            resource = ((SignatureFile) file).getConvertedPdfResource();
            isSignFile = true;
        }

        dispatchDownload(context, pages, resource, dataProvider, callback, isSignFile);
    }

    private static void dispatchDownload(Context context, List<Page> pages, Resource resource,
                                         ItemListProvider dataProvider, DownloadCallback callback,
                                         boolean isSignFile) {
        // Sign file should download pdf directly
        if (isSignFile) {
            // If a signature file has no converted resource, callbackResource does nothing, so the
            // callback is never invoked.
            callbackResource(resource, callback);
        } else {
            if (pages != null && pages.size() > 0) {
                Page page = pages.get(0);
                // Only the first page's type is checked, and it decides the path for the whole
                // list. Type 0 always goes straight to the multi-page PDF URL.
                if (page.getPageType() == 0) {
                    callbackPages(pages, callback);
                } else {
                    // When any page has elements, the user chooses between the annotated and the
                    // plain download before any callback runs.
                    if (PageUtils.anyHasElements(dataProvider, pages)) {
                        showDownloadChoice(context, pages, resource, callback);
                    } else {
                        // Without annotated elements, the file's resource is preferred. A lone
                        // page without a resource gets its own URL, and several pages get the PDF
                        // URL.
                        if (resource != null) {
                            callbackResource(resource, callback);
                        } else {
                            if (pages.size() == 1) {
                                callbackPage(pages.get(0), callback);
                            } else {
                                callbackPages(pages, callback);
                            }
                        }
                    }
                }
            } else {
                // With no pages at all, only the resource can be downloaded. A null resource leads
                // to no callback.
                callbackResource(resource, callback);
            }
        }
    }

    private static void callbackPages(List<Page> pages, DownloadCallback callback) {
        if (pages != null) {
            String pagesStr = "";

            for (int i = 0; i < pages.size(); i++) {
                pagesStr += pages.get(i).getSequence() + ",";
            }
            // The substring drops the trailing comma. Example: sequences 3 and 5 give
            // "/download?d=&type=pdf&pages=3,5".
            pagesStr = pagesStr.substring(0, pagesStr.length() - 1);
            String url = "/download?d=&type=pdf&pages=" + pagesStr;

            if (callback != null) {
                callback.onPagesUrl(url, pages, false);
            }
        }
    }

    private static void showDownloadChoice(final Context context,
                                           final List<Page> pages,
                                           final Resource resource,
                                           final DownloadCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MXAlertDialog);

        // Keys 101 and 102 are local item ids. 101 maps to the with-annotation label and 102 to
        // the without-annotation label, and the click handler compares the id read back from the
        // adapter with the same keys.
        SparseIntArray ids = new SparseIntArray();
        ids.put(101, R.string.Image_with_Annotation);
        ids.put(102, R.string.Image_without_Annotation);

        final ArrayAdapter<String> arrayAdapter = KeyboardUtils.createAdapter(context, ids);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int id = (int) arrayAdapter.getItemId(i);
                if (id == 101) {
                    callbackPages(pages, callback);
                } else if (id == 102) {
                    if (resource != null) {
                        callbackResource(resource, callback);
                    } else {
                        if (pages.size() == 1) {
                            callbackPage(pages.get(0), callback);
                        } else {
                            callbackPages(pages, callback);
                        }
                    }
                }
            }
        });
        // Cancel only dismisses the dialog, so the callback is never invoked.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private static void callbackResource(Resource resource, DownloadCallback callback) {
        if (resource != null) {
            // Example: a resource with sequence 42 gives "/42?d=".
            String url = "/" + resource.getSequence() + "?d=";

            if (callback != null) {
                callback.onResourceUrl(url, resource);
            }
        }
    }

    private static void callbackPage(Page page, DownloadCallback callback) {
        if (page != null) {
            String url;
            // Pages of types 20, 30 and 70 are addressed by their vector sequence and all other
            // types by their background sequence. Example: page 7 with background 12 gives
            // "/7/12?d=".
            if (page.getPageType() == 30 || page.getPageType() == 70 ||
                    page.getPageType() == 20) {
                url = "/" + page.getSequence() + "/" + page.getVectorSequence() + "?d=";
            } else {
                url = "/" + page.getSequence() + "/" + page.getBackgroundSequence() + "?d=";
            }

            if (callback != null) {
                // The single page is wrapped in a list, and the flag passed is true, unlike the
                // false passed by callbackPages.
                callback.onPagesUrl(url, Arrays.asList(page), true);
            }
        }
    }

    /**
     * Returns false only when DownloadManager rejects the request with IllegalArgumentException.
     * In that case the app's settings screen is opened. Below API 9 it throws instead of
     * returning.
     */
    @SuppressLint("NewApi")
    public static boolean enqueueDownload(Context context, String fromUrl, String toFilename) {

        boolean success = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new RuntimeException("Method requires API level 9 or above");
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fromUrl));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toFilename);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            try {
                dm.enqueue(request);
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                }
                dm.enqueue(request);
            }
        } catch (IllegalArgumentException e) {
            // The download could not be enqueued, open the app settings instead
            openAppSettings(context, BinderAppDelegate.getPackageName());
            success = false;
        }
        return success;
    }

    @SuppressLint("NewApi")
    private static boolean openAppSettings(Context context, String packageName) {
        boolean success = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new RuntimeException("Method requires API level 9 or above");
        }

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
            // could not open the app settings, not a big deal
        }
        // True only when startActivity returned without throwing. Any exception is swallowed and
        // gives false.
        return success;
    }
}
