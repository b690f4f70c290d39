/*
 * Keeps one process-wide instance that downloads a file with OkHttp on its own threads and relays
 * every event to the listener through a main-looper Handler. download cancels the previous call,
 * enqueues the new one and records it, and cancelDownload cancels that record; both are
 * synchronized, so they never overlap. Callbacks check the call's cancelled flag before reporting,
 * which is how a replaced or stopped download goes quiet. save streams the body to disk and posts
 * completion after the streams close.
 */
package com.belrazo.binder.ui.util;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file at a time over HTTP(S) into a folder and reports progress to a
 * {@link DownloadListener2} on the main thread. A new download cancels the one in flight.
 */
public class ShareHelper {
    private static final String TAG = ShareHelper.class.getSimpleName();

    /**
     * Hears how a download goes. All calls arrive on the main thread.
     */
    public interface DownloadListener2 {
        void onDownloadStarted();

        /**
         * @param percent 0 to 100, or -1 while the size is unknown
         */
        void onDownloadProgress(int percent);

        void onDownloadCompleted(String filePath);

        void onDownloadFailed(String message);
    }

    /**
     * Listener handed to a share sheet (FeedView.showShareDialog).
     */
    public interface OnShareListener {
    }

    /**
     * Created lazily under the class lock by getInstance and never replaced.
     */
    private static ShareHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient httpsClient;
    /**
     * Only cancelDownload reads it, to cancel the call; it is not cleared when a download ends.
     */
    private Call currentCall;

    private ShareHelper() {
    }

    public static synchronized ShareHelper getInstance() {
        if (instance == null) {
            instance = new ShareHelper();
        }
        return instance;
    }

    /**
     * The client the downloads use; it checks certificates as usual.
     */
    public synchronized OkHttpClient getHttpsClient() {
        if (httpsClient == null) {
            httpsClient = new OkHttpClient();
        }
        return httpsClient;
    }

    /**
     * Saves url as destDir/fileName. The listener may be null.
     */
    public synchronized void download(String url, String destDir, String fileName, final DownloadListener2 listener) {
        // Cancelling first makes the previous call's failure path and copy loop see isCanceled and
        // stop, so only this download keeps reporting.
        cancelDownload();
        final File target = new File(destDir, fileName);
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            // A malformed url fails through the listener on the main thread instead of throwing to
            // the caller.
            notifyFailed(listener, e.getMessage());
            return;
        }
        final Call call = getHttpsClient().newCall(request);
        currentCall = call;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the start event when the call was cancelled before this post ran.
                if (listener != null && !call.isCanceled()) {
                    listener.onDownloadStarted();
                }
            }
        });
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (!c.isCanceled()) {
                    Log.e(TAG, "download failed: " + e.getMessage());
                    notifyFailed(listener, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status reports HTTP plus the code, for example HTTP 404, and
                        // writes no file.
                        notifyFailed(listener, "HTTP " + response.code());
                        return;
                    }
                    save(c, response.body(), target, listener);
                } catch (IOException e) {
                    // Drops the partial file; a cancel seen in save lands here too and is kept
                    // silent by the check below.
                    target.delete();
                    if (!c.isCanceled()) {
                        notifyFailed(listener, e.getMessage());
                    }
                } finally {
                    // Closing the response frees the connection on every path: success, HTTP error
                    // or exception.
                    response.close();
                }
            }
        });
    }

    private void save(Call call, ResponseBody body, final File target, final DownloadListener2 listener) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        long total = body.contentLength();
        long read = 0;
        // -2 matches neither -1 nor 0 to 100, so the first chunk always posts a progress event.
        int lastPercent = -2;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                // Checked once per chunk, so a cancel stops the write within one buffer of 8192
                // bytes.
                if (call.isCanceled()) {
                    throw new IOException("cancelled");
                }
                out.write(buf, 0, n);
                read += n;
                // Long math avoids overflow before the divide: 8192 of 20000 bytes gives
                // 8192*100/20000 = 40; a length of -1 or 0 gives -1, which is posted only once.
                final int percent = total > 0 ? (int) (read * 100 / total) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadProgress(percent);
                        }
                    });
                }
            }
        } finally {
            // Closed before completion is posted, so the file is complete on disk when the
            // listener gets its path.
            out.close();
            in.close();
        }
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.onDownloadCompleted(target.getAbsolutePath());
            }
        });
    }

    private void notifyFailed(final DownloadListener2 listener, final String message) {
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed(message);
            }
        });
    }

    private void post(DownloadListener2 listener, Runnable r) {
        // A null listener drops every event here, which is why the Runnables may call listener
        // without their own check.
        if (listener != null) {
            mainHandler.post(r);
        }
    }

    /**
     * Stops the download in flight; its listener hears nothing more.
     */
    public synchronized void cancelDownload() {
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
    }
}
