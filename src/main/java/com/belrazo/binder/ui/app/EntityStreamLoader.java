/*
 * A Glide ModelLoader for Page models. buildLoadData pairs a cache key from PageKeyGenerator with
 * a ThumbnailFetcher. The fetcher opens the page's thumbnail file directly when it exists on disk;
 * otherwise it asks the page to download the thumbnail and opens the resulting path. The fetcher
 * keeps the opened stream so that cleanup can close it after Glide has read it. cancel only
 * suppresses a pending download result.
 */
package com.belrazo.binder.ui.app;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide load a {@link Page} as an image: the page's thumbnail, read from its local file or
 * downloaded first. The cache key changes with the page's thumbnail (see
 * {@link PageKeyGenerator}).
 */
public class EntityStreamLoader implements ModelLoader<Page, InputStream> {

    /**
     * Private, so loaders come only from Factory.
     */
    private EntityStreamLoader() {
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Page model, int width, int height, @NonNull Options options) {
        // The requested width and height are ignored: the fetcher always delivers the whole
        // thumbnail file.
        return new LoadData<>(PageKeyGenerator.createKey(model), new ThumbnailFetcher(model));
    }

    @Override
    public boolean handles(@NonNull Page model) {
        // Accepts every Page, including one without a thumbnail; such a page fails later in
        // loadData.
        return true;
    }

    static final class ThumbnailFetcher implements DataFetcher<InputStream> {
        private final Page page;
        private InputStream stream;
        private volatile boolean cancelled;

        ThumbnailFetcher(Page page) {
            this.page = page;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super InputStream> callback) {
            String path = page.getThumbnailPath();
            // An empty path, or a stale path whose file was deleted, falls through to a download.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                open(path, callback);
                return;
            }
            page.loadThumbnail(new EntityBase.ChangeListener() {
                @Override
                public void onDownloadCompleted(String name, String value) {
                    // After cancel, a late download result is dropped, and the callback is not
                    // called at all.
                    if (cancelled) return;
                    // An empty downloaded path counts as a failure rather than an attempt to open
                    // "".
                    if (TextUtils.isEmpty(value)) {
                        callback.onLoadFailed(new IOException("no thumbnail"));
                    } else {
                        open(value, callback);
                    }
                }

                @Override
                public void onDownloadFailed(String name, int oldValue, String newValue) {
                    callback.onLoadFailed(new IOException("thumbnail download failed: " + oldValue));
                }

                @Override
                public void onDownloadProgress(String name, long oldValue, long newValue) {
                }
            });
        }

        /**
         * The stream is stored before onDataReady so cleanup can close it. A file removed between
         * the check and the open is reported as a load failure.
         */
        private void open(String path, DataCallback<? super InputStream> callback) {
            try {
                stream = new FileInputStream(path);
                callback.onDataReady(stream);
            } catch (FileNotFoundException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            // cleanup can come when nothing was opened, for example after a failed or cancelled
            // download. Resetting to null makes a second cleanup do nothing.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
                stream = null;
            }
        }

        @Override
        public void cancel() {
            // Only sets the flag: the download keeps running, and a file already opened stays open
            // until cleanup.
            cancelled = true;
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // Glide always reads a local file here, including after a download.
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<Page, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Page, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // Each build returns a new loader, which holds no state.
            return new EntityStreamLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
