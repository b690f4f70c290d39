package com.belrazo.binder.ui.app;

import android.content.Context;

import com.c.a.h_2;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.image.ImageTask;

import java.io.InputStream;

public class MXGlideModule implements com.c.a.e.c_2 {
    @Override
    public void a(Context context, com.c.a.d_2 builder) {
        com.c.a.g.a.i.a(R.id.glide_tag_id);
    }

    @Override
    public void a(Context context, com.c.a.c_2 glide, h_2 registry) {
        // Page and ImageTask models each get their own loader factory, and both produce
        // InputStream data.
        registry.a(Page.class, InputStream.class, new EntityStreamLoader.Factory());
        registry.a(ImageTask.class, InputStream.class, new TaskStreamLoader.TaskStreamLoaderFactory());
    }

}
