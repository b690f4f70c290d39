/*
 * Page view contract that an image page presenter drives with download progress, the background,
 * annotation elements, position comments and audio.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.SvgTag;

import java.util.List;

/**
 * What an image page's presenter ({@link ImagePageCallback}) drives on the page view:
 * progress while the background loads, the background itself, the page's annotation elements and
 * position comments, and audio playback.
 */
public interface ImagePageListener {

    /**
     * Shown while the background downloads; hidden when the download completes or fails.
     */
    void showActionLayer();

    void hideActionLayer();

    /**
     * Receives the amount done and the total from the download's progress events.
     */
    void setProgress(int value, int max);

    /** Loads the image at {@code path} as the page background. */
    void loadImage(String path);

    /** Shows a white page when the page has no background. */
    void showBlankPage();

    /**
     * rotation is the page's rotation cut to an int. isGif and isOriginalImage come from the
     * page's own flags.
     */
    void addImage(String path, int rotation, boolean isGif, boolean isOriginalImage);

    void addElements(List<SvgTag> list);

    void restoreElements(List<SvgTag> list);

    void replaceElements(List<SvgTag> list);

    void removeElements(List<SvgTag> list);

    void removeElement(String svgId);

    /** A locally created element got its server id. */
    void onIdMapped(String oldId, String newId);

    void setPlayButtonVisible(boolean show);

    void startAudio();

    void stopAudio();

    boolean isNetworkConnected();

    void showPositionComments(List<PositionComment> positionComments);

    void deselectAll();

    void lockAnnotations();
}
