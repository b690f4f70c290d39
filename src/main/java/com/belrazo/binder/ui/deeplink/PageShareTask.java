/*
 * Builds a shareable file for one page and hands it to another app, showing a download progress
 * dialog when the page's source file is not yet local. onPreExecute checks the path that the page
 * type depends on; when it is empty, it records the page in downloadingPages, shows the dialog and
 * starts the matching load with a listener. doInBackground tries to build the file at once. If
 * that fails, it polls downloadingPages until the listener's progress callbacks remove the page,
 * then tries again. execute must be given a Boolean saying whether annotations are drawn.
 * onPostExecute closes the dialog and picks a geo view, a share chooser, a URL view or an error
 * message.
 */
package com.belrazo.binder.ui.deeplink;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase.ChangeListener;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.JsonUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Boolean argument is the annotation flag, progress values are percentages for a 0 to 100 bar,
 * and the File result is what shareFile sends.
 */
public class PageShareTask
        extends AsyncTask<Boolean, Integer, File> {
    private final static String TAG = PageShareTask.class.getSimpleName();

    private final Context context;

    private final Page page;
    /**
     * Pages whose download is still awaited. The background thread polls it while listener
     * callbacks remove from it, and Vector's synchronized methods let both sides touch it. It
     * holds at most the one page added in onPreExecute.
     */
    private final Vector<Page> downloadingPages = new Vector<>();

    private ProgressDialog progressDialog;

    /**
     * Passed to PageUtils.renderPageBitmap when a page has to be drawn into a bitmap.
     */
    private ItemListProvider dataProvider;

    public PageShareTask(Context context, ItemListProvider dataProvider,
            Page page) {
        this.context = context;
        this.dataProvider = dataProvider;
        this.page = page;
    }

    /**
     * Compares with equals and skips null entries; an empty list returns false at once.
     */
    private boolean containsPage(Page p) {
        if (downloadingPages == null || downloadingPages.isEmpty()) {
            return false;
        }
        for (Page page : downloadingPages) {
            if (page != null && page.equals(p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        // A download is started only when the page's file is not yet local; otherwise no dialog is
        // shown and doInBackground builds the file straight away.
        if (isPathMissing()) {
            downloadingPages.add(page);
            // A maximum of 100 matches the percentages that onTransferProgress publishes.
            showProgressDialog(100);
            registerListeners();
        }
    }

    /**
     * Types 0 and 10 depend on the background path, and types 20, 30, 50 and 70 on the vector
     * path. Any other type, or a null page, counts as present, so no download is started for it.
     */
    private boolean isPathMissing() {
        if (page != null) {
            String path;
            switch (page.getPageType()) {
            case 0:
            case 10:
                path = page.getBackgroundPath();
                return TextUtils.isEmpty(path);
            case 20:
            case 30:
            case 50:
            case 70:
                path = page.getVectorPath();
                return TextUtils.isEmpty(path);
            }
        }
        return false;
    }

    /**
     * Only the progress callback acts, because the completion and failure callbacks are empty. The
     * page therefore leaves downloadingPages only when progress reports complete equal to total,
     * or a -1 in either value.
     */
    private void registerListeners() {
        if (page != null) {
            switch (page.getPageType()) {
            case 0:
            case 10:
                page.loadBackground(new ChangeListener() {

                    @Override
                    public void onDownloadCompleted(String requestId, String value) {

                    }

                    @Override
                    public void onDownloadFailed(String requestId, int type, String message) {

                    }

                    @Override
                    public void onDownloadProgress(String requestId, long nCompleted, long nTotal) {
                        // After the page has been removed, later progress callbacks are ignored.
                        if (containsPage(page)) {
                            onTransferProgress(page, nCompleted, nTotal);
                        }
                    }
                });
                break;
            case 20:
            case 30:
            case 50:
            case 70:
                page.loadVector(new ChangeListener() {

                    @Override
                    public void onDownloadCompleted(String requestId, String value) {

                    }

                    @Override
                    public void onDownloadFailed(String requestId, int type, String message) {

                    }

                    @Override
                    public void onDownloadProgress(String requestId, long nCompleted, long nTotal) {
                        if (containsPage(page)) {
                            onTransferProgress(page, nCompleted, nTotal);
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    protected File doInBackground(Boolean... params) {
        File localFile = null;
        // Without a Boolean argument nothing is built and null reaches onPostExecute. shareFile
        // can then only open a geo or URL view or show the not-ready message.
        if (params != null && params.length != 0) {
            boolean withAnnotation = params[0];
            localFile = saveBitmapToFile(withAnnotation);
            if (localFile != null) {
                Log.d(TAG, "doInBackground(), local path: " + localFile);
            } else {
                Log.d(TAG, "doInBackground(), downloading...");
                try {
                    // wait until the listeners report the download as finished
                    while (!downloadingPages.isEmpty()) {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "doInBackground(), downloaded");
                // The paths are read again here, so a path set by the finished load is picked up;
                // if it is still empty, the result is null.
                localFile = saveBitmapToFile(withAnnotation);
            }
        }

        return localFile;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progress != null && progress.length > 0) {
            int value = progress[0];

            if (progressDialog != null) {
                progressDialog.setProgress(value);
            }
        }
    }

    @Override
    protected void onPostExecute(File localFile) {
        Log.d(TAG, "onPostExecute(), local path: " + localFile);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The MIME type comes from the page type, not from the file. For type 50 the rendered PNG
        // is sent as image/png.
        shareFile(localFile, getMimeType(page));
    }

    /**
     * For types 20, 30 and 70 the existing vector file is shared as it is, with no copy. For types
     * 50, 0 and 10 the page is rendered, with or without annotations, and written as a PNG into a
     * new temp file. The result is null when the path is empty, rendering gives no bitmap, the
     * temp file can't be created or the write throws. Other types always give null.
     */
    private File saveBitmapToFile(boolean withAnnotation) {
        File localFile = null;
        if (page == null) {
            Log.w(TAG, "process(), no this page");
        } else {
            Bitmap bitmap = null;
            switch (page.getPageType()) {
            case 20:
            case 30:
            case 70:
                String vectorPath = page.getVectorPath();
                if (!TextUtils.isEmpty(vectorPath)) {
                    localFile = new File(vectorPath);
                }
                break;
            case 50:
            case 0:
            case 10:
                bitmap = PageUtils.renderPageBitmap(dataProvider, page, withAnnotation);
                if (bitmap == null) {
                    return null;
                } else {
                    FileOutputStream out = null;
                    try {
                        localFile = createTempFile(BinderAppDelegate.getContext(), page, ".png");
                        if (localFile != null) {
                            out = new FileOutputStream(localFile);
                            // The quality value has no effect for PNG, which is lossless.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } else {
                            localFile = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error when save bitmap.", e);
                        localFile = null;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
        return localFile;
    }

    private void showProgressDialog(int size) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(BinderAppDelegate.getBrandedString(R.string.Downloading));
        progressDialog.setMax(size);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * Branch order matters. A type 90 page always takes the geo path even if a file exists, and
     * the type 60 URL branch is reached only when there is no existing file.
     */
    private void shareFile(File localFile, String mimeType) {
        if (context != null) {
            if (page != null && page.getPageType() == 90) {
                // The tag holds a JSON string. A missing tag, or one that gives no map, ends the
                // share with only a log entry and no message to the user.
                String geoLocation = (String) page.getPageTags().get("geo_location");
                if (TextUtils.isEmpty(geoLocation)) {
                    Log.e(TAG, "getLocation() geoLocation null ");
                    return;
                }
                Map<String, Object> map = JsonUtils.jsonToMap(geoLocation);
                if (map == null) {
                    Log.e(TAG, "getLocation() map null ");
                    return;
                }
                String street = (String) map.get("title");
                if (TextUtils.isEmpty(street)) {
                    street = "";
                }
                Object obj = map.get("location");
                if (obj instanceof JSONObject) {
                    // If reading a coordinate throws JSONException, that coordinate and any not
                    // yet read stay 0, and the view still opens. For example, lat 1.5, lng 2.5 and
                    // title Quay give geo:1.5,2.5?q=Quay.
                    double lat = 0, lng = 0;
                    try {
                        lat = ((JSONObject) obj).getDouble("lat");
                        lng = ((JSONObject) obj).getDouble("lng");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String uriString = "geo:" + lat + "," + lng + "?q=" + street;
                    Uri mUri = Uri.parse(uriString);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                    context.startActivity(mIntent);
                } else {
                    Log.e(TAG, "getLocation() ! location instanceof JSONObject ");
                }
            } else if (localFile != null && localFile.exists()) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                Uri uri = FileUriUtils.getUriForFile(context, localFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType(mimeType);
                context.startActivity(Intent.createChooser(shareIntent,
                        BinderAppDelegate.getBrandedString(R.string.Open_in)));
            }
            else if (page != null && page.getPageType() == 60) {
                String pageUrl = page.getUrl();
                Uri u = Uri.parse(pageUrl);
                if (TextUtils.isEmpty(u.getScheme())) {
                    pageUrl = "http://" + pageUrl;
                    u = Uri.parse(pageUrl);
                }
                Intent i = new Intent(Intent.ACTION_VIEW, u);
                context.startActivity(i);
            } else {
                ActivityUtils.showMessage(BinderAppDelegate.getContext(),
                        BinderAppDelegate.getBrandedString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
            }
        }
    }

    /**
     * A total of 0 is ignored, which avoids dividing by zero. When complete equals total, or
     * either value is -1, the page is removed, and that ends the wait in doInBackground. A
     * percentage is still published afterwards: 300 of 1200 gives 25, and complete -1 with total
     * 1200 gives -0.083, truncated to 0.
     */
    private void onTransferProgress(Page page, long complete, long total) {
        if (total == 0) {
            return;
        }
        if (complete == total) {
            onDownloadComplete(page);
        }
        if (complete == -1 || total == -1) {
            onDownloadError(page);
        }
        int percentage = (int) ((complete * 1.0 / total) * 100);
        super.publishProgress(percentage);
    }

    private void onDownloadError(Page page) {
        removePending(page);
    }

    private void onDownloadComplete(Page page) {
        super.publishProgress(100);
        removePending(page);
    }

    /**
     * The prefix is the display name without folder or extension, and it falls back to the item id
     * when empty. getFileSuffix is used only for an empty suffix, which the single caller never
     * passes, since it always gives ".png". File.createTempFile puts random digits between prefix
     * and suffix and needs at least three prefix characters, which "tmp_" supplies. Returns null
     * on IOException.
     */
    private File createTempFile(Context context, Page page, String surfix) {
        File file = null;
        try {
            String prefix = FilenameUtils.getBaseName(PageUtils.getEntityDisplayName(page));
            if (TextUtils.isEmpty(prefix)) {
                prefix = page.getItemId();
            }

            String ext = surfix;
            if (TextUtils.isEmpty(ext)) {
                ext = getFileSuffix(page);
            }

            FeatureFlags flags = FeatureFlags.getInstance();
            // use the external cache when writing to external storage is enabled
            if (flags.isEnabled(R.bool.enable_write_external_storage)) {
                file = File.createTempFile("tmp_" + prefix, ext, context.getExternalCacheDir());
            } else {
                file = File.createTempFile("tmp_" + prefix, ext, context.getCacheDir());
            }
        } catch (IOException e) {
            Log.e(TAG, "Error when create temp file.", e);
        }
        return file;
    }

    /**
     * Type 20 gives .html and type 50 gives .pdf. Other types take the extension of the original
     * resource name, else of the page name, else nothing. A name without an extension, such as
     * notes, yields just "." because getExtension returns an empty string.
     */
    private String getFileSuffix(Page page) {
        String surfix = "";
        switch (page.getPageType()) {
        case 20:
            surfix = ".html";
            break;
        case 50:
            surfix = ".pdf";
            break;
        default:
            String resName = page.getOriginalResourceName();
            if (!TextUtils.isEmpty(resName)) {
                surfix = "." + FilenameUtils.getExtension(resName);
            } else {
                resName = page.getName();
                if (!TextUtils.isEmpty(resName)) {
                    surfix = "." + FilenameUtils.getExtension(resName);
                } else {
                    surfix = "";
                }
            }
        }
        return surfix;
    }

    /**
     * Removes only the first entry equal to the page, skipping null entries.
     */
    private void removePending(Page page) {
        if (downloadingPages != null) {
            Iterator<Page> itor = downloadingPages.iterator();
            while (itor.hasNext()) {
                Page i = itor.next();
                if (i != null && i.equals(page)) {
                    itor.remove();
                    break;
                }
            }
        }
    }

    /**
     * Every type that saveBitmapToFile can turn into a file has an entry here, so the chooser
     * never gets a null type from an existing file. Types 90 and any unlisted value return null.
     */
    private String getMimeType(Page page) {
        String mimetype = null;

        if (page == null) {
            mimetype = null;
        } else {
            switch (page.getPageType()) {
            case 0:
                mimetype = "image/*";
                break;
            case 10:
                mimetype = "image/*";
                break;
            case 20:
                mimetype = "text/html";
                break;
            case 30:
                mimetype = "video/*";
                break;
            case 40:
                mimetype = "audio/*";
                break;
            case 50:
                mimetype = "image/png";
                break;
            case 60:
                mimetype = "text/plain";
                break;
            case 70:
                mimetype = "video/*";
                break;
            case 80:
                mimetype = "image/*";
                break;
            }
        }
        return mimetype;
    }

}
