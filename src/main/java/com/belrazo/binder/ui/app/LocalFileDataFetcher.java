package com.belrazo.binder.ui.app;

import android.text.TextUtils;

import com.c.a.g_2;
import com.belrazo.binder.ui.image.ImageTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalFileDataFetcher implements com.c.a.c.a.b_2<InputStream> {
    private final ImageTask task;
    private InputStream stream;

    public LocalFileDataFetcher(ImageTask task) {
        this.task = task;
    }

    /**
     * Nothing is reported when task is null or the path is empty. If the file cannot be opened,
     * the callback still gets the current stream, which is null on a first load.
     */
    @Override
    public void a(g_2 priority, final com.c.a.c.a.b_2.a_2<? super InputStream> callback) {
        if (this.task != null) {
            this.task.execute(new ImageTask.ImageTaskListener() {
                @Override
                public void onSuccess(String path) {
                    if (!TextUtils.isEmpty(path)) {
                        // read from path
                        // convert path as stream
                        try {
                            // The stream is owned here and closed in a(), not by the receiver.
                            stream = new FileInputStream(path);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (callback != null)
                            callback.a(stream);
                    }
                }

                @Override
                public void onFailure(String taskId, int errCode, String errMsg) {
                    if (callback != null)
                        callback.a(new com.c.a.c.b.o(errMsg));
                }
            });
        }
    }

    @Override
    public void a() {
        try {
            if (stream != null)
                stream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An ImageTask already executing keeps running.
     */
    @Override
    public void b() {
        // Do nothing
    }

    @Override
    public Class<InputStream> d() {
        return InputStream.class;
    }

    @Override
    public com.c.a.c.a_2 c() {
        return com.c.a.c.a_2.LOCAL;
    }
}
