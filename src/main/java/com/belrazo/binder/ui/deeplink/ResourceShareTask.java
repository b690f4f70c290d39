/*
 * Copies a resource's local content, or its annotated PDF version, into the user temp folder and
 * offers the copy to other apps through a share chooser. When the needed path is empty at the
 * start, onPreExecute adds the resource to pendingResources, shows a progress dialog and starts
 * the matching load; the listener moves the bar and removes the resource on completion or failure.
 * doInBackground tries the copy. If it yields nothing, it polls pendingResources until the list is
 * empty and tries once more. onPostExecute closes the dialog and shares the copy, using the MIME
 * type chosen during the copy, or shows a not-ready message.
 */
package com.belrazo.binder.ui.deeplink;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase.ChangeListener;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ResourceShareTask
        extends AsyncTask<Void, Integer, File> {
    private final static String TAG = ResourceShareTask.class.getSimpleName();

    private final Context context;

    /**
     * Written by copyToTempFolder on the background thread and read in onPostExecute. Whenever a
     * file is returned, it has been set.
     */
    private String mimeType;
    private final Resource resource;
    private final boolean withAnnotation;
    /**
     * Set by the listener on completion, or in onPreExecute when the annotated path is already
     * present. It is the only source path used when withAnnotation is true.
     */
    private String resultPath;
    /**
     * Polled by doInBackground and changed by listener callbacks; Vector's synchronized methods
     * let both sides touch it. It holds at most the one resource added in onPreExecute.
     */
    private final Vector<Resource> pendingResources = new Vector<>();

    private ProgressDialog progressDialog;

    public ResourceShareTask(Context context, Resource resource,
            boolean withAnnotation) {
        this.context = context;
        this.resource = resource;
        this.withAnnotation = withAnnotation;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        // A null resource never counts as missing, so nothing is loaded; resolveFile then returns
        // null and the not-ready message is shown.
        if (isPathMissing()) {
            pendingResources.add(resource);
            showProgressDialog(100);
            registerListener();
        } else if (withAnnotation && resource != null) {
            resultPath = resource.getResourceWithAnnotationPath();
        }
    }

    /**
     * Checks the path of the version that will be shared: the annotated one or the plain content.
     */
    private boolean isPathMissing() {
        if (resource != null) {
            String path;
            if (withAnnotation) {
                path = resource.getResourceWithAnnotationPath();
            } else {
                path = resource.getContentPath();
            }
            if (TextUtils.isEmpty(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * onDownloadCompleted brings the file path. onDownloadFailed only clears the pending entry. In
     * both cases the wait loop in doInBackground ends.
     */
    private void registerListener() {
        ChangeListener listener = new ChangeListener() {
            @Override
            public void onDownloadCompleted(String requestId, String filePath) {
                if (resource != null && pendingResources.contains(resource)) {
                    onDownloadComplete(resource);
                    resultPath = filePath;
                }
            }

            @Override
            public void onDownloadFailed(String requestId, int type, String errorMessage) {
                if (resource != null && pendingResources.contains(resource)) {
                    removePending(resource);
                }
            }

            @Override
            public void onDownloadProgress(String requestId, long nCompleted, long nTotal) {
                if (resource != null && pendingResources.contains(resource)) {
                    onTransferProgress(nCompleted, nTotal);
                }
            }
        };
        if (withAnnotation) {
            // The resource is non-null here, because registerListener runs only after
            // isPathMissing returned true, which needs a non-null resource.
            resource.loadResourceWithAnnotation(listener);
        } else {
            resource.loadContent(listener);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        File localFile = resolveFile();
        if (localFile != null) {
            Log.d(TAG, "doInBackground(), local path: " + localFile);
        } else {
            Log.d(TAG, "doInBackground(), downloading...");
            try {
                // wait until the listener reports the download as finished
                while (!pendingResources.isEmpty()) {
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "doInBackground(), downloaded");
            // A failed download also ends the wait. In annotation mode, resultPath then stays
            // null, so this second try returns null.
            localFile = resolveFile();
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
        shareFile(localFile, mimeType);
    }

    private File resolveFile() {
        File localFile = null;
        if (resource == null) {
            Log.w(TAG, "process(), no this file");
        } else {
            localFile = copyToTempFolder(resource);
        }
        return localFile;
    }

    /**
     * The copy is named after the last path segment of the display name, and annotation mode
     * appends .pdf, so report.docx becomes report.docx.pdf. A file of the same name in the user
     * temp folder is overwritten, and passing false means the copy does not keep the source's
     * modification time.
     */
    private File copyToTempFolder(Resource resource) {
        if (resource == null) {
            Log.w(TAG, "saveResource(), failed");
            return null;
        } else {
            String path;
            if (withAnnotation) {
                path = resultPath;
            } else {
                path = resource.getContentPath();
            }
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            // Set before the name and folder checks, so it is ready whenever a file is returned.
            mimeType = getMimeType(resource);
            String fileName = FilenameUtils.getName(resource.getDisplayName());
            if (TextUtils.isEmpty(fileName)) {
                return null;
            }
            if (withAnnotation) {
                fileName += ".pdf";
            }
            String userTmp = BinderAppDelegate.getUserTmpFolder();
            if (TextUtils.isEmpty(userTmp)) {
                return null;
            }

            File localFile = new File(path);
            File toFile = new File(userTmp, fileName);
            try {
                // The canonical parent must be the temp folder itself. A name such as ".."
                // survives getName but resolves to the folder's own parent, so the parents differ
                // and nothing is copied.
                File parent = toFile.getCanonicalFile().getParentFile();
                if (parent == null || !parent.equals(new File(userTmp).getCanonicalFile())) {
                    return null;
                }
                FileUtils.copyFile(localFile, toFile, false);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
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

    private void shareFile(File localFile, String mimeType) {
        if (context != null) {
            if (localFile != null && localFile.exists()) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                Uri uri = FileUriUtils.getUriForFile(BinderAppDelegate.getContext(), localFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType(mimeType);
                context.startActivity(Intent.createChooser(shareIntent,
                        BinderAppDelegate.getBrandedString(R.string.Open_in)));
            } else {
                ActivityUtils.showMessage(BinderAppDelegate.getContext(),
                        BinderAppDelegate.getBrandedString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
            }
        }
    }

    /**
     * Only reports progress. Completion comes through onDownloadCompleted. 512 of 2048 gives 25.
     */
    private void onTransferProgress(long complete, long total) {
        if (total == 0) {
            return;
        }
        int percentage = (int) ((complete * 1.0 / total) * 100);
        super.publishProgress(percentage);
    }

    private void removePending(Resource resource) {
        pendingResources.remove(resource);
    }

    private void onDownloadComplete(Resource resource) {
        super.publishProgress(100);
        pendingResources.remove(resource);
    }

    /**
     * A resource whose content type is application/pdf keeps that type. Otherwise annotation mode
     * always gives application/pdf, matching the .pdf name of the copy. Without annotations, the
     * first page's type picks the value, with type 50 giving application/pdf. Unlisted types, or
     * no first page, fall back to text/plain.
     */
    private String getMimeType(Resource resource) {
        String mimetype = null;

        if (resource == null) {
            mimetype = null;
        } else if (resource.getContentType() != null && resource.getContentType().equals("application/pdf")) {
            mimetype = resource.getContentType();
        } else if (withAnnotation) {
            mimetype = "application/pdf";
        } else {
            Page page = resource.getResourceFile().getFirstPage();
            if (page != null) {
                switch (page.getPageType()) {
                case 0:
                    return "image/*";
                case 10:
                    return "image/*";
                case 20:
                    return "text/html";
                case 30:
                    return "video/*";
                case 40:
                    return "audio/*";
                case 50:
                    return "application/pdf";
                case 60:
                    return "text/plain";
                case 70:
                    return "video/*";
                case 80:
                    return "image/*";
                }
            }
            mimetype = "text/plain";
        }
        return mimetype;

    }
}
