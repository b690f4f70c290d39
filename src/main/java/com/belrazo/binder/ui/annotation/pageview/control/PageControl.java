/*
 * A callback contract from the page-view layer up to its host screen. Page views, annotation
 * layers and embedded web pages call it to report gestures, selection, editing, signing and
 * downloads, and to read back host state such as locking, edit status, signature paths and the
 * branding colour. Most calls have empty defaults, so a host overrides only what it uses. A host
 * must implement the abstract ones, since the page views depend on their answers or side effects.
 */
package com.belrazo.binder.ui.annotation.pageview.control;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Date;

/**
 * The screen that hosts page views: the pages, their annotation layers and the web pages report
 * to it and ask it for state. The calls with a default body are those a host may ignore.
 */
public interface PageControl {

    /**
     * The rect is in canvas coordinates, and annotationInfo describes the shape that was drawn.
     */
    default void onShapeDrawn(RectF canvasRect, AnnotationInfo annotationInfo, boolean isFirst) {
    }

    void onCancelEdit();

    /**
     * The page sets this and setRedoEnabled itself, so the host's buttons follow the page's own
     * undo history.
     */
    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    default void onClearAll() {
    }

    void setShapeDrawTool(AnnotationInfo annotationInfo);

    default void setStrokeStyle(Integer strokeColor, float strokeWidth) {
    }

    /**
     * Text editing on the page ended.
     */
    default void onFinishEditing() {
    }

    String getSignaturePath();

    String getInitialsPath();

    default void onSignatureRemoved() {
    }

    /**
     * The user's sign fields are all filled (true) or not (false): the sign bar offers Finish.
     */
    default void onSignShownChanged(boolean show) {
    }

    default void onBubbleTagAdded(BubbleTagData bubbleTagData) {
    }

    default void onBubbleTagRemoved(BubbleTagData bubbleTagData) {
    }

    default void setPreviewVisible(boolean visible, RectF rect) {
    }

    default void addText(String inputText, float x, float y, Integer fontColor, float fontSize, Integer strokeColor,
                 float strokeWidth, Typeface typeface) {
    }

    default void addTextTag(TextTagData textTagData, float x, float y) {
    }

    default void clearPreview() {
    }

    /**
     * The laser pointer of an element moved to x, y (page coordinates).
     */
    default void onPositionChanged(String elementId, long x, long y) {
    }

    default void onPageSelected(String pageId) {
    }

    /**
     * The default is false, so a host that does not override it never reports a locked page.
     */
    default boolean isPageLocked() {
        return false;
    }

    default void onSelectionCleared() {
    }

    default void onShapeSelected() {
    }

    default void onEditModeChanged() {
    }

    default void onDrawModeChanged() {
    }

    default void setLocked(boolean locked) {
    }

    /**
     * Required of every host, so each one handles a page leaving the pager.
     */
    void onPageUnloaded();

    default void onPagerReset() {
    }

    /**
     * Uses the default locale's date-time format and time zone, and returns null instead of
     * throwing on a null date.
     */
    default String formatDate(Date date) {
        return date != null ? java.text.DateFormat.getDateTimeInstance().format(date) : null;
    }

    boolean isBeingEdited(String objectId);

    /**
     * A position comment marker was tapped; null for the marker of a new comment.
     */
    void onPositionCommentClicked(PositionComment comment);

    /**
     * The page was long-pressed at x, y (page coordinates).
     */
    void onPointSelected(float x, float y);

    default void onFileSelected(BinderFile file) {
    }

    /**
     * Callers expect a colour int, so the host must return one.
     */
    int getBrandingColor();

    /**
     * A web page asks to download a file (WebView download arguments).
     */
    void onDownloadStart(String url, String suggestedFilename, String mimeType, long contentLength,
                         String contentDisposition, String userAgent);

    default void onDeselectElement(String elementId) {
    }

    default void onEnterFullScreen() {
    }

    default void onExitFullScreen() {
    }

    /**
     * Reload the current page.
     */
    default void refresh() {
    }

    /**
     * Ask for the password of a protected file.
     */
    default void enterPassword(BinderFile file) {
    }

    default void notifyPageShown() {
    }

    /**
     * Scroll the page so that y (page coordinates) shows, keeping x and the given margin.
     */
    default void scrollToPosition(int y, float x, int margin) {
    }

    default void startAudio() {
    }

    default void stopAudio() {
    }

    /**
     * The default is false, so position comments stay off unless a host turns them on.
     */
    default boolean isPositionCommentEnabled() {
        return false;
    }
}
