/*
 * Adapts the clip preview to binder clips. The share button is shown or hidden from the
 * "Show_Share" argument, Save is added to the action bar, and clicks are routed: right text saves
 * through the presenter, share sends the clip file through a chooser, and anything else goes to
 * the parent class.
 */
package com.belrazo.binder.ui.pageview.clip;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.io.File;

/**
 * The preview PageViewFragment opens (host 8) once a binder clip is recorded. Save adds the clip
 * to the binder, in the folder the clip was started from; Share, shown when the binder allows
 * sharing ("Show_Share"), sends the clip file to another app; Discard deletes it.
 */
public class ClipPreviewFragment extends com.belrazo.binder.ui.pageview.preview.ClipPreviewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Share is shown when there are no arguments, or when the key is missing.
        boolean share = getArguments() == null || getArguments().getBoolean("Show_Share", true);
        view.findViewById(R.id.clip_share_button).setVisibility(share ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setupActionBar(ActionBarView actionbar) {
        super.setupActionBar(actionbar);
        actionbar.setRightText(R.string.Save);
        actionbar.showRightFlipper();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            if (presenter != null) {
                // If there is no presenter, Save does nothing.
                presenter.saveClip(clipInfo, folder);
            }
        } else if (id == R.id.clip_share_button) {
            // A clip with no path shares nothing.
            if (!TextUtils.isEmpty(clipInfo.getPath())) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("video/mp4");
                // The file is passed as a URI from FileUriUtils, and the read grant lets the
                // receiving app open it.
                send.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(getContext(), new File(clipInfo.getPath())));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, getString(R.string.Share)));
            }
        } else {
            // All other ids, such as back or discard, get the parent's handling.
            super.onClick(view);
        }
    }
}
