/*
 * execute runs the task and reports either the local file path or the task id, error code and
 * message.
 */
package com.belrazo.binder.ui.image;

/**
 * A Glide model for an image that first has to be made (downloaded or rendered) into a local
 * file; loading it runs the task and reads the file it reports.
 */
public interface ImageTask {

    interface ImageTaskListener {
        void onSuccess(String path);

        void onFailure(String taskId, int errCode, String errMsg);
    }

    void execute(ImageTaskListener listener);
}
