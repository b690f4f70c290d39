/*
 * Glide model loader that turns an ImageTask into an InputStream through LocalFileDataFetcher. Its
 * factory is the only way to build one, since the constructor is private. The cache key wraps the
 * task itself, so ImageTask's equals and hashCode decide cache hits; width, height and options are
 * not used.
 */
package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.image.ImageTask;

import java.io.InputStream;

public class TaskStreamLoader implements com.bumptech.glide.load.model.ModelLoader<ImageTask, InputStream> {

    private TaskStreamLoader() { }

    @Override
    public com.bumptech.glide.load.model.ModelLoader.LoadData<InputStream> buildLoadData(ImageTask model, int width, int height, com.bumptech.glide.load.Options options) {
        return new com.bumptech.glide.load.model.ModelLoader.LoadData<>(new com.bumptech.glide.signature.ObjectKey(model), new LocalFileDataFetcher(model));
    }

    @Override
    public boolean handles(ImageTask model) {
        // Accepts every ImageTask.
        return true;
    }

    public static class TaskStreamLoaderFactory implements com.bumptech.glide.load.model.ModelLoaderFactory<ImageTask, InputStream> {

        @Override
        public com.bumptech.glide.load.model.ModelLoader<ImageTask, InputStream> build(com.bumptech.glide.load.model.MultiModelLoaderFactory multiFactory) {
            // Builds a new loader on each call; teardown has nothing to release.
            return new TaskStreamLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
