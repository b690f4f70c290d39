/*
 * Shows at most one progress dialog app-wide, held in the static currentDialog together with the
 * Context that opened it. Every show variant funnels into showWithSubmessage, which dismisses any
 * dialog still showing, skips finishing activities, then builds a HudDialog through createHud and
 * shows it. dismiss closes and forgets the dialog only when it is showing, and releaseContext lets
 * the opening screen drop both references when it goes away.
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

public class ProgressHud {
    private static final String TAG = ProgressHud.class.getSimpleName();

    /**
     * These static references keep the dialog and its context alive until dismiss or
     * releaseContext clears them.
     */
    protected static HudDialog currentDialog;
    protected static Context currentContext;

    /**
     * Shows a cancelable dialog with the given message and no cancel listener.
     */
    public static void show(Context context, CharSequence message) {
        showWithCancel(context, message, true, null);
    }

    public static void showWithCancel(Context context, CharSequence message, boolean cancelable,
                                      DialogInterface.OnCancelListener listener) {
        showWithSubmessage(context, message, null, cancelable, listener);
    }

    public static void showWithSubmessage(Context context, CharSequence message, CharSequence submessage, boolean cancelable,
                                          DialogInterface.OnCancelListener listener) {

        // A null context does nothing, leaving any current dialog untouched.
        if (context != null) {
            // Runs before the finishing check, so even a skipped show closes the previous dialog.
            dismiss();

            // skip if the owning activity is finishing
            if (context instanceof Activity) {
                Activity owner = (Activity) context;
                if (owner.isFinishing()) {
                    // The old context is forgotten here, but currentDialog may still refer to a
                    // dialog that was not showing and so was not cleared.
                    currentContext = null;
                    Log.w(TAG, "{} destroyed", owner);
                    return;
                }
            }

            if (context != currentContext) {
                currentContext = context;
            }

            // The message is applied during creation and again here; a null or empty message hides
            // the text row.
            currentDialog = HudDialog.createHud(context, message, false, cancelable, listener);

            //show message
            currentDialog.setMessage(message);
            //show submessage
            if (!TextUtils.isEmpty(submessage)) {
                // An empty submessage leaves the submessage row as the layout defines it.
                currentDialog.setSubMessage(submessage);
            }

            currentDialog.show();

        }
    }

    public static void show(Context context) {
        show(context, null);
    }

    public static void showCancelable(Context context, boolean cancelable) {
        showWithCancel(context, null, cancelable, null);
    }

    /**
     * @return true if we managed to dismiss the dialog
     */
    public static boolean dismiss() {
        try {

            // A dialog that exists but is not showing stays referenced and false is returned. Any
            // Throwable from dismissing is logged and also gives false.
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
     * Only the context that opened the current dialog clears the state; other contexts are
     * ignored. Both references are dropped even when the dialog was not showing.
     */
    public static void releaseContext(Context context) {
        if (currentContext == context) {
            dismiss();
            currentDialog = null;
            currentContext = null;
        }
    }

    public static boolean isShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    /**
     * A dialog that registers itself for show, dismiss and cancel callbacks, all of which are
     * empty; the cancel listener set later in createSizedDialog replaces this one.
     */
    protected static class HudDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

        public HudDialog(Context context, int theme) {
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
         * Runs on every focus change, gaining or losing; by then the window is attached, so the
         * spinner's frame animation can start. It depends on the progress_hud layout's spinner
         * background being an AnimationDrawable.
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
                // With a message, the spacing row copies the spinner's visibility, so a hidden
                // spinner leaves no gap above the text.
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
         * Always makes the submessage row visible, even when message is empty.
         */
        public void setSubMessage(CharSequence message) {
            TextView subMessage = (TextView) findViewById(R.id.submessage);
            subMessage.setText(message);
            subMessage.setVisibility(View.VISIBLE);
        }


        private static HudDialog createDialog(Context context, CharSequence message, boolean indeterminate,
                                              boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                              boolean animated, float textSize) {
            return createSizedDialog(context, message, indeterminate, cancelable, cancelListener, animated, textSize, 0, 0);
        }

        /**
         * A textSize of 0 or less keeps the layout's text size, and a width or height of 0 or less
         * keeps the window's own value; createDialog passes 0 for both.
         */
        private static HudDialog createSizedDialog(Context context, CharSequence message, boolean indeterminate,
                                                   boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                                   boolean animated, float textSize, int width, int height) {
            HudDialog dialog = new HudDialog(context, R.style.ProgressHUD);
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

        private static HudDialog createHud(Context context, CharSequence message, boolean indeterminate,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            // Always animated and at the layout's text size, with no explicit window size.
            HudDialog dialog = createDialog(context, message, indeterminate, cancelable, cancelListener, true, 0f);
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
         * Read in onWindowFocusChanged to show and start the spinner or hide it; initDialog sets
         * it true and createSizedDialog overrides it.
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
