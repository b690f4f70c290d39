/*
 * PDF page view built in code: an ImageView with an ActionLayer along the bottom. When attached to
 * a window, it reads the page from the view tag and loads either its vector PDF or its background
 * image. A local file is shown at once; otherwise it is downloaded first, with progress. When the
 * PDF cannot be downloaded or rendered, fetch and show fall back to the background image. That
 * fallback never recurses further, because the background path is fetched with pdf false.
 */
package com.belrazo.binder.ui.page.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;

import java.io.File;
import java.io.IOException;

/**
 * Page view of a PDF page (page type 50). With native rendering the page's PDF (its vector
 * file) is drawn with {@link PdfRenderer} at the view's width; otherwise, or when the PDF cannot
 * be rendered, the page's background image is shown. Downloads show progress.
 */
public class PagerPresenter extends BasePageView {

    /**
     * True only when requested and the device runs API 21 or later, where PdfRenderer is
     * available.
     */
    private final boolean nativeRendering;
    private final ImageView imageView;
    private final ActionLayer actionLayer;
    private Page page;

    public PagerPresenter(Context context, boolean nativeRendering) {
        super(context);
        this.nativeRendering = nativeRendering && Build.VERSION.SDK_INT >= 21;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A white background means a failed or missing image leaves a white page.
        imageView.setBackgroundColor(Color.WHITE);
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        actionLayer = new ActionLayer(context);
        addView(actionLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag may be a Page or a BinderFile, whose first page is used. Any other tag keeps the
        // page set before (null on first attach).
        Object tag = getTag();
        if (tag instanceof Page) {
            page = (Page) tag;
        } else if (tag instanceof BinderFile) {
            page = ((BinderFile) tag).getFirstPage();
        }
        // Also handed to the base class's entity field, which may end up null.
        entity = page;
        if (page != null) load();
    }

    private void load() {
        if (nativeRendering) {
            fetch(page.getVectorPath(), true);
        } else {
            fetch(page.getBackgroundPath(), false);
        }
    }

    private void fetch(String localPath, final boolean pdf) {
        // An empty path or a missing file leads to a download; otherwise the file is shown
        // directly.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            show(localPath, pdf);
            return;
        }
        actionLayer.showProgress();
        EntityBase.ChangeListener listener = new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String name, String value) {
                actionLayer.hideProgress();
                // An empty result path shows nothing; the view keeps whatever image it had.
                if (!TextUtils.isEmpty(value)) show(value, pdf);
            }

            @Override
            public void onDownloadFailed(String name, int oldValue, String newValue) {
                actionLayer.hideProgress();
                // A failed PDF download falls back to the background image. A failed background
                // download only hides the bar.
                if (pdf) fetch(page.getBackgroundPath(), false);
            }

            @Override
            public void onDownloadProgress(String name, long oldValue, long newValue) {
                // Same pairing as ActionLayer.setProgress: amount done, then total.
                actionLayer.setProgress((int) oldValue, (int) newValue);
            }
        };
        if (pdf) {
            page.loadVector(listener);
        } else {
            page.loadBackground(listener);
        }
    }

    private void show(String path, boolean pdf) {
        Bitmap bmp = pdf ? renderPdf(path) : BitmapFactory.decodeFile(path);
        // A PDF that will not render falls back to the background image. An image that fails to
        // decode sets a null bitmap, leaving the white background.
        if (bmp == null && pdf) {
            fetch(page.getBackgroundPath(), false);
            return;
        }
        imageView.setImageBitmap(bmp);
    }

    /** Renders the first page of the PDF at the view width (at least 1024 px); null on failure. */
    private Bitmap renderPdf(String path) {
        if (Build.VERSION.SDK_INT < 21) return null;
        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        PdfRenderer.Page p = null;
        try {
            fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            // An empty PDF returns null, which makes show fall back to the background.
            if (renderer.getPageCount() == 0) return null;
            p = renderer.openPage(0);
            // The width is at least 1024 px, so a view with width 0 before layout still renders at
            // 1024, and a 1440 px view renders at 1440. A 612×792 page at width 1024 gives height
            // 1024×792/612 = 1324.
            int width = Math.max(getWidth(), 1024);
            // Dividing by at least 1 avoids division by zero. The height is kept at least 1
            // because Bitmap.createBitmap rejects a size of 0.
            int height = Math.max(1, width * p.getHeight() / Math.max(1, p.getWidth()));
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Filled white first, so transparent areas of the PDF page show white.
            bmp.eraseColor(Color.WHITE);
            p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bmp;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // The page is closed before its renderer, and the file descriptor last, whichever step
            // failed.
            if (p != null) p.close();
            if (renderer != null) renderer.close();
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
