/*
 * Opens the file named by the PDFPath argument once, in onViewCreated, and keeps the descriptor
 * and PdfRenderer for the fragment's life. PageAdapter renders a page to a new bitmap each time
 * the list asks for its row. If opening fails, the error is logged and toasted and no adapter is
 * set, so the list stays empty. onDestroy releases the renderer and then the descriptor. A click
 * on btn_left_text finishes the activity.
 */
package com.belrazo.binder.ui.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF from the device, page under page (PageViewFragment.openPdf: "PDFPath", "PDFName",
 * "PDFPwd"). The platform renderer opens no password-protected file; such a file shows the error
 * toast.
 */
public class PdfViewerFragment extends BaseListFragment implements View.OnClickListener, ActionBarListenerProvider {
    private static final String TAG = PdfViewerFragment.class.getSimpleName();

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments the path is null; new File(null) then throws NullPointerException,
        // which the RuntimeException branch turns into the error toast.
        String path = getArguments() != null ? getArguments().getString("PDFPath") : null;
        try {
            descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open {}: {}", path, e.getMessage());
            ActivityUtils.showToast(getActivity(), R.string.Something_went_wrong_Please_try_again);
            // Returning before setListAdapter matters because PageAdapter reads renderer without a
            // null check.
            return;
        }
        setListAdapter(new PageAdapter());
    }

    @Override
    public void onDestroy() {
        // Both null checks are needed: opening can fail before the descriptor exists, or after it
        // exists but before the renderer does.
        if (renderer != null) {
            renderer.close();
        }
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close: {}", e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                // Without a PDFName the title is left as it was.
                String name = getArguments() != null ? getArguments().getString("PDFName") : null;
                if (name != null) {
                    actionbar.setTitle(name);
                }
                actionbar.setBackButton(R.string.Close);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }

    /**
     * Renders each page at the list's width when it comes on screen
     */
    private class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only when it is an ImageView; otherwise a new one is made.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // PdfRenderer allows only one open page at a time, so the page is closed below before
            // the next row is rendered.
            PdfRenderer.Page page = renderer.openPage(position);
            // Before layout the parent width can be 0, and a zero-sized createBitmap would throw,
            // so the width is at least 1.
            int width = Math.max(parent.getWidth(), 1);
            // Keeps the page's aspect ratio with integer maths: a width of 1080 and a 612 by 792
            // page give 1080 * 792 / 612 = 1397.
            int height = Math.max(width * page.getHeight() / Math.max(page.getWidth(), 1), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bitmap starts transparent, so filling it with white gives pages that paint no
            // background a white backing.
            bitmap.eraseColor(Color.WHITE);
            // A null clip and a null transform render the whole page scaled to fill the bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            imageView.setImageBitmap(bitmap);
            return imageView;
        }
    }
}
