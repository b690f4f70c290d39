/*
 * Declares the presenter side of file presenting on top of FilePresentingSession. The share
 * methods put one kind of content on the shared page and report the result through an
 * ActionCallback. FileShareListener reports what then happens on the page. createFragment,
 * register and unregister connect the on-screen views of the page to the provider. StoppedListener
 * reports the end of presenting, whether it came from stop for this user or from forceStop for
 * everybody.
 */
package com.belrazo.meetsdk.filepresenting;

import android.graphics.RectF;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.FilePresentingSession;

import java.util.List;
import java.util.Map;

/**
 * File presenting in a meet: the presenter puts files, whiteboards and notes on the shared page,
 * everybody follows the page.
 */
public interface FilePresentingProvider2 extends FilePresentingSession {

    /**
     * The presenting stopped, for this user or for the whole meet.
     */
    interface StoppedListener {
        void onStopped();
    }

    /**
     * What happens on the presented page.
     */
    interface FileShareListener {
        /**
         * Each page event passes the FilePresentingSession it concerns, except onFileHidden, which
         * takes no argument.
         */
        void onPointerReceived(FilePresentingSession session);

        void onFileShown(FilePresentingSession session);

        void onFileHidden();

        /**
         * isMultipleSelect tells a selection of several shapes apart from a single one; rect and
         * style come with the selection.
         */
        void onShapeSelected(FilePresentingSession session, RectF rect, AnnotationInfo style, boolean isMultipleSelect);

        void onFileListReceived(FilePresentingSession session);

        /**
         * The page is typed Object, so a handler must check its concrete type before casting it.
         */
        void onPageChanged(FilePresentingSession session, Object page);

        /**
         * The file is also typed Object and needs the same type check before use.
         */
        void onFileChanged(FilePresentingSession session, Object file);

        void onAnnotationVisibilityChanged(FilePresentingSession session, boolean isShow, RectF rect);
    }

    /**
     * The provider holds one FileShareListener, set here.
     */
    void setFileShareListener(FileShareListener listener);

    /**
     * The fragments that show the presented file register while they are on screen.
     */
    void register(Fragment fragment);

    void unregister(Fragment fragment);

    /**
     * A new fragment showing the presented file (it registers itself while on screen).
     */
    Fragment createFragment();

    void shareExistingFiles(ActionCallback<Void> callback);

    /**
     * The whiteboard is created with the given width and height and is named fileName.
     */
    void shareWhiteBoard(long width, long height, String fileName, ActionCallback<Void> callback);

    void shareFile(String filePath, ActionCallback<Void> callback);

    void shareVideoFile(String filePath, String fileName, long width, long height, String backgroundPath,
                        String thumbnailPath, long length, ActionCallback<Void> callback);

    /**
     * Shares the given files from the binder with binderId.
     */
    void shareBinderFiles(String binderId, List<BinderFile> files, ActionCallback<Void> callback);

    void shareWebNote(String filePath, String fileName, ActionCallback<Void> callback);

    void shareUrlFile(String url, String fileName, ActionCallback<Void> callback);

    /**
     * tags is a map from string keys to string values that is sent with the location.
     */
    void shareGeoLocation(String path, String fileName, long width, long height, String thumbnailPath,
                          Map<String, String> tags, ActionCallback<Void> callback);

    void shareAgentFiles(Device agent, FileEntry entry, ActionCallback<Void> callback);

    /**
     * Deletes the page on show; the callback tells whether there was one.
     */
    void deleteCurrentPage(ActionCallback<Boolean> callback);

    /**
     * Stops presenting for this user.
     */
    void stop(ActionCallback<Void> callback);

    /**
     * Stops presenting for the whole meet.
     */
    void forceStop(ActionCallback<Void> callback);
}
