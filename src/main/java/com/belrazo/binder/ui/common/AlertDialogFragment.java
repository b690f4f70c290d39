/*
 * Builds a platform AlertDialog from the fragment arguments and routes every event to one
 * callback, looked up again at each event. DialogBuilder gathers the texts into a Bundle, create
 * copies it into a new fragment together with the callback and the cancel flag, and show adds that
 * fragment under the caller's tag. The callback field lives only in memory, so every event goes
 * through getCallback, which falls back to the parent fragment and then the activity.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.belrazo.binder.R;

/**
 * An alert dialog built by {@link DialogBuilder}. Title, message, button labels and the caller's
 * extras live in the fragment arguments, so the dialog survives recreation. Button clicks, the
 * content view, cancel and dismiss go to the {@link DialogCallback} given to the builder, or,
 * once that is gone after recreation, to the parent fragment or the activity when it is one.
 * The tag given at show time tells the callback which dialog reports.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * The keys are prefixed, so values the caller adds with setExtras do not collide with the
     * dialog's own unless they use these exact names.
     */
    private static final String ARG_TITLE = "alert_dialog_fragment:title";
    private static final String ARG_MESSAGE = "alert_dialog_fragment:message";
    private static final String ARG_POSITIVE = "alert_dialog_fragment:positive";
    private static final String ARG_NEGATIVE = "alert_dialog_fragment:negative";
    private static final String ARG_NEUTRAL = "alert_dialog_fragment:neutral";

    /**
     * Receives what happens to the dialog. Every method has an empty default, so an implementor
     * overrides only what it needs.
     */
    public interface DialogCallback {
        /**
         * The view shown below the title and message, or null for none.
         */
        default View onCreateDialogView(AlertDialogFragment dialog) {
            return null;
        }

        default void onDialogPositiveClick(AlertDialogFragment dialog) {
        }

        default void onDialogNegativeClick(AlertDialogFragment dialog) {
        }

        default void onDialogNeutral(AlertDialogFragment dialog) {
        }

        /**
         * The dialog was closed by back or a touch outside it, without a button.
         */
        default void onDialogCancel(AlertDialogFragment dialog) {
        }

        default void onDialogDismissed(AlertDialogFragment dialog) {
        }

        default void onDialogShown(AlertDialogFragment dialog) {
        }
    }

    /**
     * Set only by DialogBuilder.create; a recreated fragment has it null and relies on the
     * fallbacks in getCallback.
     */
    private DialogCallback callback;
    /**
     * Whatever onCreateDialogView returned when the dialog was last built, or null; it is replaced
     * each time the dialog is built.
     */
    private View contentView;

    public View getContentView() {
        return contentView;
    }

    /**
     * Looked up at each call rather than cached: first the builder's callback, then a parent
     * fragment implementing DialogCallback, then the hosting activity. It returns null when none
     * fits, and the callers then skip the event.
     */
    DialogCallback getCallback() {
        if (callback != null) {
            return callback;
        }
        Fragment parent = getParentFragment();
        if (parent instanceof DialogCallback) {
            return (DialogCallback) parent;
        }
        if (getActivity() instanceof DialogCallback) {
            return (DialogCallback) getActivity();
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments give an empty bundle, so the dialog shows with no title, message or
        // buttons instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(args.getCharSequence(ARG_TITLE));
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        DialogCallback cb = getCallback();
        contentView = cb != null ? cb.onCreateDialogView(this) : null;
        if (contentView != null) {
            builder.setView(contentView);
        }
        // One listener serves all three buttons and tells them apart by which. It fetches the
        // callback at click time, so a recreated dialog still reaches the parent or the activity.
        DialogInterface.OnClickListener clicks = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogCallback cb = getCallback();
                if (cb == null) {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    cb.onDialogPositiveClick(AlertDialogFragment.this);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    cb.onDialogNegativeClick(AlertDialogFragment.this);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    cb.onDialogNeutral(AlertDialogFragment.this);
                }
            }
        };
        // A button appears only when the builder put its label key.
        if (args.containsKey(ARG_POSITIVE)) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), clicks);
        }
        if (args.containsKey(ARG_NEGATIVE)) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), clicks);
        }
        if (args.containsKey(ARG_NEUTRAL)) {
            builder.setNeutralButton(args.getCharSequence(ARG_NEUTRAL), clicks);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment starts, so onDialogShown can fire again after the
        // app returns from the background.
        DialogCallback cb = getCallback();
        if (cb != null) {
            cb.onDialogShown(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog also dismisses it, so the callback gets onDialogDismissed as well as
        // onDialogCancel. A button click leads only to the dismiss.
        super.onCancel(dialog);
        DialogCallback cb = getCallback();
        if (cb != null) {
            cb.onDialogCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DialogCallback cb = getCallback();
        if (cb != null) {
            cb.onDialogDismissed(this);
        }
    }

    /**
     * Collects the dialog's texts, buttons and extras; each setter returns the builder so calls
     * can be chained. Texts given as resource ids are read with the builder's context.
     */
    public static class DialogBuilder {
        private final Context context;
        /**
         * Holds texts and extras until create copies them; reusing the builder after create does
         * not change dialogs already made.
         */
        private final Bundle args = new Bundle();
        /**
         * A single slot: each setter that takes a callback overwrites it. After
         * setPositiveButton(label, a) and then setNegativeButton(label, b), both buttons report to
         * b.
         */
        private DialogCallback callback;
        private boolean cancelable = true;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(int resId) {
            return setTitle(context.getText(resId));
        }

        public DialogBuilder setTitle(CharSequence title) {
            args.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public DialogBuilder setMessage(int resId) {
            return setMessage(context.getText(resId));
        }

        public DialogBuilder setMessage(CharSequence message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        /**
         * Sets the label only; a callback set by an earlier call is kept.
         */
        public DialogBuilder setPositiveButton(int resId) {
            args.putCharSequence(ARG_POSITIVE, context.getText(resId));
            return this;
        }

        public DialogBuilder setPositiveButton(int resId, DialogCallback callback) {
            return setPositiveButton(context.getText(resId), callback);
        }

        public DialogBuilder setPositiveButton(CharSequence label, DialogCallback callback) {
            args.putCharSequence(ARG_POSITIVE, label);
            this.callback = callback;
            return this;
        }

        public DialogBuilder setNegativeButton(int resId) {
            args.putCharSequence(ARG_NEGATIVE, context.getText(resId));
            return this;
        }

        public DialogBuilder setNegativeButton(int resId, DialogCallback callback) {
            return setNegativeButton(context.getText(resId), callback);
        }

        public DialogBuilder setNegativeButton(CharSequence label, DialogCallback callback) {
            args.putCharSequence(ARG_NEGATIVE, label);
            this.callback = callback;
            return this;
        }

        public DialogBuilder setNeutralButton(int resId) {
            args.putCharSequence(ARG_NEUTRAL, context.getText(resId));
            return this;
        }

        /**
         * Sets who supplies the content view and hears of clicks, cancel and dismiss.
         */
        public DialogBuilder setViewCallback(DialogCallback callback) {
            this.callback = callback;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Values the callback reads back with getArguments().
         */
        public DialogBuilder setExtras(Bundle extras) {
            if (extras != null) {
                // Copied in call order with the other values, so extras set after a title or
                // button replace any entry with the same key.
                args.putAll(extras);
            }
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment dialog = new AlertDialogFragment();
            // Copied, so the fragment's arguments stay independent of later changes to this
            // builder.
            dialog.setArguments(new Bundle(args));
            dialog.callback = callback;
            // Set on the DialogFragment, which applies it to the dialog it creates.
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public void show(FragmentManager fm, String tag) {
            // Shown through the fragment manager, so the tag is how a shared callback tells
            // dialogs apart, via getTag.
            create().show(fm, tag);
        }
    }
}
