/*
 * Glide data fetcher that runs an ImageTask to get a local file path, then hands Glide an
 * InputStream on that file. loadData starts the task: on success it opens the file and reports the
 * stream, and on failure it reports a GlideException. cleanup closes the stream opened here.
 * cancel does nothing, so a started task runs to its end.
 */
package com.belrazo.binder.ui.app;

import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.belrazo.binder.ui.image.ImageTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalFileDataFetcher implements com.bumptech.glide.load.data.DataFetcher<InputStream> {
    private final ImageTask task;
    private InputStream stream;

    public LocalFileDataFetcher(ImageTask task) {
        this.task = task;
    }

    @Override
    public void loadData(Priority priority, final com.bumptech.glide.load.data.DataFetcher.DataCallback<? super InputStream> callback) {
        // With no task, loadData returns without calling the callback.
        if (this.task != null) {
            this.task.execute(new ImageTask.ImageTaskListener() {
                @Override
                public void onSuccess(String path) {
                    // An empty path calls neither onDataReady nor onLoadFailed.
                    if (!TextUtils.isEmpty(path)) {
                        // read from path
                        // convert path as stream
                        try {
                            // The stream is owned here and closed in cleanup(), not by the receiver.
                            stream = new FileInputStream(path);
                        } catch (FileNotFoundException e) {
                            // If the file cannot be opened, the stream field is not set, and
                            // onDataReady below still runs with it.
                            e.printStackTrace();
                        }
                        if (callback != null)
                            callback.onDataReady(stream);
                    }
                }

                @Override
                public void onFailure(String taskId, int errCode, String errMsg) {
                    if (callback != null)
                        callback.onLoadFailed(new com.bumptech.glide.load.engine.GlideException(errMsg));
                }
            });
        }
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null)
                stream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        // Do nothing
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public com.bumptech.glide.load.DataSource getDataSource() {
        // Reported as LOCAL, meaning the data was read on the device rather than fetched remotely.
        return com.bumptech.glide.load.DataSource.LOCAL;
    }
}
