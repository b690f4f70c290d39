/*
 * Keeps a second single progress dialog in static fields, separate from ProgressHud's, so each
 * class dismisses only its own dialog. Both entry points go through showWithCancel, which
 * dismisses any dialog still showing, skips a finishing activity, builds an AltHudDialog through
 * createHud, fills the message and submessage rows, then shows it. No method here releases the
 * stored context; it is cleared only when a show is skipped for a finishing activity.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.util.Log;

public class ProgressHudAlt {
    private static final String TAG = ProgressHudAlt.class.getSimpleName();

    /**
     * These are held statically until dismiss clears the dialog. Nothing here clears the context
     * except a finishing activity.
     */
    protected static AltHudDialog currentDialog;
    protected static Context currentContext;

    /**
     * Shows a cancelable dialog with no cancel listener.
     */
    public static void show(Context context, CharSequence message, CharSequence nosubmessage) {
        showWithCancel(context, message, nosubmessage, true, null);
    }

    public static void showWithCancel(Context context, CharSequence message, CharSequence nosubmessage, boolean cancelable,
                                      DialogInterface.OnCancelListener listener) {

        // A null context does nothing and leaves any current dialog in place.
        if (context != null) {
            // Runs before the finishing check, so a skipped show still closes the dialog from the
            // previous call.
            dismiss();

            // skip if the owning activity is finishing
            if (context instanceof Activity) {
                Activity owner = (Activity) context;
                if (owner.isFinishing()) {
                    currentContext = null;
                    Log.w(TAG, "{} destroyed", owner);
                    return;
                }
            }

            if (context != currentContext) {
                currentContext = context;
            }

            // The message is set during creation and again just below; a null or empty message
            // hides its row.
            currentDialog = AltHudDialog.createHud(context, message, false, cancelable, listener);

            //show message
            currentDialog.setMessage(message);
            //show submessage
            if (TextUtils.isEmpty(nosubmessage)) {
                currentDialog.setSubMessage(nosubmessage);
            }

            // Runs on every show, so the submessage row is always visible and holds nosubmessage's
            // text, which may be empty.
            currentDialog.setSubMessage(nosubmessage);

            currentDialog.show();

        }
    }

    /**
     * @return true if we managed to dismiss the dialog
     */
    public static boolean dismiss() {
        try {

            // Only a showing dialog is dismissed and forgotten; otherwise it stays in
            // currentDialog and false is returned. Any Throwable from dismissing is logged and
            // also returns false.
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "dismiss() {}", e);
        }

        return false;
    }

    /**
     * Sets itself as its own show, dismiss and cancel listener, with empty callbacks;
     * createSizedDialog then installs the caller's cancel listener in place of the
     * self-registration.
     */
    protected static class AltHudDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

        public AltHudDialog(Context context, int theme) {
            super(context, theme);

            initDialog();
        }

        private void initDialog() {
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);

            setAnimationEnabled(true);
        }

        /**
         * Fires whenever focus changes, either way; the window is attached by then, so starting
         * the frame animation works. The cast relies on the spinner background in progress_hud
         * being an AnimationDrawable.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);

            if (!isAnimationEnabled()) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
                spinner.start();
            }
        }

        public void setMessage(CharSequence message) {
            TextView txt = (TextView) findViewById(R.id.message);
            if (txt != null) {
                // When a message is present the spacing row follows the spinner's visibility, so
                // no gap is left when the spinner is hidden.
                int visibility = this.findViewById(R.id.spinnerImageView).getVisibility();
                if (!TextUtils.isEmpty(message)) {
                    this.findViewById(R.id.spacing).setVisibility(visibility);
                    txt.setVisibility(View.VISIBLE);
                    txt.setText(message);
                } else {
                    this.findViewById(R.id.spacing).setVisibility(View.GONE);
                    txt.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The row is made visible whatever the text, including empty.
         */
        public void setSubMessage(CharSequence message) {
            TextView subMessage = (TextView) findViewById(R.id.submessage);
            subMessage.setText(message);
            subMessage.setVisibility(View.VISIBLE);
        }


        private static AltHudDialog createDialog(Context context, CharSequence message, boolean indeterminate,
                                                 boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                                 boolean animated, float textSize) {
            return createSizedDialog(context, message, indeterminate, cancelable, cancelListener, animated, textSize, 0, 0);
        }

        /**
         * Sizes of 0 or less leave the layout's text size and the window's width and height
         * unchanged; createDialog passes 0 for width and height.
         */
        private static AltHudDialog createSizedDialog(Context context, CharSequence message, boolean indeterminate,
                                                      boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                                      boolean animated, float textSize, int width, int height) {
            AltHudDialog dialog = new AltHudDialog(context, R.style.ProgressHUD);
            dialog.setAnimationEnabled(animated);

            dialog.setTitle("");
            dialog.setContentView(R.layout.progress_hud);
            TextView txt = (TextView) dialog.findViewById(R.id.message);

            if (textSize > 0)
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            TextView view = (TextView) dialog.findViewById(R.id.submessage);

            dialog.setMessage(message);

            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);

            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

            if (width > 0)
                lp.width = width;
            if (height > 0)
                lp.height = height;

            dialog.getWindow().setAttributes(lp);

            return dialog;
        }

        private static AltHudDialog createHud(Context context, CharSequence message, boolean indeterminate,
                                              boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            // Creates the dialog animated, with the layout's text size and no explicit size.
            AltHudDialog dialog = createDialog(context, message, indeterminate, cancelable, cancelListener, true, 0f);
            return dialog;
        }

        @Override
        public void onShow(DialogInterface dialog) {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }

        /**
         * onWindowFocusChanged uses this to decide between starting the spinner and hiding it; it
         * starts true in initDialog and is then set from the animated argument.
         */
        public boolean isAnimationEnabled() {
            return animationEnabled;
        }

        public void setAnimationEnabled(boolean isAnimationEnabled) {
            this.animationEnabled = isAnimationEnabled;
        }

        private boolean animationEnabled;
    }
}
