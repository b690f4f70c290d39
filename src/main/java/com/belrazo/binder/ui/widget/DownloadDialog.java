/*
 * Wraps a horizontal ProgressDialog with a maximum of 100 and listens to a download. It shows the
 * dialog on start, updates it on progress and dismisses it on completion or failure. The listener
 * is told only when the user cancels. Completion and failure use dismiss, which does not fire the
 * cancel listener.
 */
package com.belrazo.binder.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.ShareHelper;

/**
 * Progress dialog for a download run by ShareHelper. It shows itself when the download starts,
 * follows its progress and closes when it ends. Its Cancel button (and back, while cancelable)
 * closes it and tells the listener, which cancels the download.
 */
public class DownloadDialog implements ShareHelper.DownloadListener2 {

    public interface DownloadDialogListener {
        void onCancel();
    }

    private final ProgressDialog dialog;
    private final DownloadDialogListener listener;

    public DownloadDialog(Context context, DownloadDialogListener listener) {
        this.listener = listener;
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        // Starts indeterminate until the first non-negative progress value arrives.
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(R.string.Downloading));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // cancel() rather than dismiss(), so the button goes through the
                        // OnCancelListener below just like back and an outside touch.
                        d.cancel();
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (DownloadDialog.this.listener != null) {
                    DownloadDialog.this.listener.onCancel();
                }
            }
        });
    }

    /**
     * Whether back and a touch outside close (and cancel) the dialog. The Cancel button always
     * does.
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    /**
     * Applies cancelable on every call, even when the dialog is already showing.
     */
    public void showDialog(boolean cancelable) {
        setCancelable(cancelable);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onDownloadStarted() {
        // Shows the dialog without changing whether it can be cancelled, unlike showDialog.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onDownloadProgress(int percent) {
        // A negative percent switches the bar back to indeterminate. For example, 42 shows 42 of
        // 100.
        if (percent < 0) {
            dialog.setIndeterminate(true);
        } else {
            dialog.setIndeterminate(false);
            dialog.setProgress(percent);
        }
    }

    @Override
    public void onDownloadCompleted(String filePath) {
        dialog.dismiss();
    }

    @Override
    public void onDownloadFailed(String message) {
        dialog.dismiss();
    }
}
