package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.image.ImageTask;

import java.io.InputStream;

public class TaskStreamLoader implements com.c.a.c.c.m<ImageTask, InputStream> {

    /**
     * Instances come only from TaskStreamLoaderFactory.
     */
    private TaskStreamLoader() { }

    @Override
    public com.c.a.c.c.m.a_2<InputStream> a(ImageTask model, int width, int height, com.c.a.c.j options) {
        return new com.c.a.c.c.m.a_2<>(com.c.a.h.a_2.a(), new LocalFileDataFetcher(model));
    }

    @Override
    public boolean a(ImageTask model) {
        return true;
    }

    public static class TaskStreamLoaderFactory implements com.c.a.c.c.n<ImageTask, InputStream> {

        @Override
        public com.c.a.c.c.m<ImageTask, InputStream> a(com.c.a.c.c.q multiFactory) {
            return new TaskStreamLoader();
        }
    }
}
