/*
 * Glide module that sets the resource id Glide uses for its tag on target views. It also registers
 * loaders that turn Page and ImageTask models into InputStreams: Page goes to EntityStreamLoader,
 * and ImageTask goes to TaskStreamLoader, which reads local files.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.image.ImageTask;

import java.io.InputStream;

public class MXGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        // Glide stores its request under this id instead of the view's plain tag, so setTag stays
        // free for other use.
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag_id);
    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
        // append puts these loaders after any already registered for the same model and data
        // types.
        registry.append(Page.class, InputStream.class, new EntityStreamLoader.Factory());
        registry.append(ImageTask.class, InputStream.class, new TaskStreamLoader.TaskStreamLoaderFactory());
    }

}
