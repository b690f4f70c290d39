/*
 * Opens the common bubble editor with the title Text and hides its voice-note panel.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.R;

/**
 * Edits a text bubble (AbsMeetFragment.onEditBubbleTag, request 203): the bubble editor without
 * the voice recorder.
 */
public class TextBubbleFragment extends BubbleEditFragment {

    @Override
    protected int getTitleRes() {
        return R.string.Text;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The audio panel may be absent from the layout. It is hidden rather than removed, so the
        // base editor keeps its reference.
        if (audioPanel != null) {
            audioPanel.setVisibility(View.GONE);
        }
    }
}
