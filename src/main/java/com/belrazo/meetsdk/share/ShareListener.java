/*
 * Callbacks a share host implements to receive annotation, bubble tag and page events from
 * FileShareFragment, and to supply the page treated as current.
 */
package com.belrazo.meetsdk.share;

import android.graphics.RectF;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;

public interface ShareListener {
    //shape related
    void onShapeDrawn(RectF rectF, AnnotationInfo annotationInfo, boolean isFirst);

    void onCancelEdit();

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    void onFinishEditing();

    void onClearAll();

    void setPreviewVisible(boolean visible, RectF rect);

    //bubble related
    void onBubbleTagAdded(Object bubbleTag);

    /**
     * Both bubble methods take Object. FileShareFragment passes BubbleTagData values to them.
     */
    void onBubbleTagRemoved(Object bubbleTag);

    //page related
    Page getCurrentPage();

    void onPositionChanged(String jsonWhole, long x, long y);

    void onPageChanged(Page page);

    void onPageSelected(String pageId);
}
