/*
 * Shows alert, confirm, choice-list and custom-view dialogs from any Context by starting a
 * dedicated activity that hosts a DialogFragment. Each static show method puts the dialog type,
 * texts and string resource IDs into intent extras. It caches the listener in a static list and
 * passes its hash code, and showCustomView also caches the view in a static map keyed by its hash
 * code. When the activity is created, or recreated by onNewIntent, it drops fragments and
 * listeners of other dialogs and shows an AlertDialogFragment tagged with that hash code. The
 * fragment builds the dialog from its arguments, looks up the listener by hash code when a button
 * or item is clicked, then finishes the activity and removes the cached listener and views.
 */
package com.belrazo.binder.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The activity only hosts one AlertDialogFragment; currentDialog points at the live instance so
 * dismissByListener can finish it from static code.
 */
public class MXAlertDialog extends BaseActivity {
    /**
     * The interface of alert listener
     */
    public interface AlertListener {
        /**
         * Called when the dialog is closed without a confirm or an item choice
         */
        void onCancel();
    }

    /**
     * The interface of confirm listener
     */
    public interface ConfirmListener extends AlertListener {
        /**
         * The interface to notify the OK button of dialog is clicked
         */
        void onConfirm();
    }

    /**
     * The interface of choice listener
     */
    public interface ChoiceListener extends AlertListener {
        /**
         * The interface to notify the selected of alert dialog options
         *
         * @param resId: The string resource ID of selected alert dialog option
         */
        void onItemSelected(int resId);
    }

    /**
     * The interface of custom view listener
     */
    public interface CustomViewListener extends ConfirmListener {
    }

    /*
     * Constant parameters
     */
    private static final String PARAM_TITLE = "@alert_dialog_param_title@";
    /**
     * Keys for the intent extras, which showNormalDialog passes on unchanged as the fragment's
     * arguments.
     */
    private static final String PARAM_MESSAGE = "@alert_dialog_param_message@";
    private static final String PARAM_ITEMS = "@alert_dialog_param_items@";
    private static final String PARAM_NEGATIVE_MESSAGE_ID = "@alert_dialog_param_negative_msg@";
    private static final String PARAM_POSITIVE_MESSAGE_ID = "@alert_dialog_param_positive_msg@";
    private static final String PARAM_TYPE = "@alert_dialog_type@";

    /**
     * EXTRA_CALLBACK_ID carries a listener's hash code, or is absent (read as 0) when no listener
     * was given; EXTRA_NEW_DIALOG is set by onNewIntent so the recreated activity builds a fresh
     * dialog despite having saved state.
     */
    private static final String EXTRA_CALLBACK_ID = "@mxalertactivity_callback_hashid@";
    private static final String EXTRA_NEW_DIALOG = "@extra_new_dialog@";
    private static final String EXTRA_CUSTOMIZED_VIEW_ID = "@mxalertactivity_customize_view_hashid@";

    // the current alert dialog
    private static MXAlertDialog currentDialog = null;

    /**
     * Passed to every AlertDialog.Builder created by the fragment.
     */
    private static int theme = R.style.MXAlertDialog;

    /*
     * Format type of dialog
     */
    private static final int DIALOG_TYPE_ALERT = 0;
    /**
     * Values stored under PARAM_TYPE; onCreateDialog switches on them, and a value outside 0..3
     * leaves the dialog null.
     */
    private static final int DIALOG_TYPE_CONFIRM = 1;
    private static final int DIALOG_TYPE_CHOICE = 2;
    private static final int DIALOG_TYPE_CUSTOMIZED_VIEW = 3;

    private static final String logTag = MXAlertDialog.class.getSimpleName();

    /* Listeners of pending dialogs, looked up by their hash code */
    private static Vector<AlertListener> listeners = new Vector<AlertListener>();

    /* Customized views, looked up by their hash code */
    private static HashMap<Integer, View> customViews = new HashMap<Integer, View>();

    /**
     * Activities are instantiated by the platform through a public no-argument constructor.
     */
    public MXAlertDialog() {
    }

    /**
     * Dismiss MXAlertDialog with specified listener
     *
     * @param listener
     */
    public static void dismissByListener(AlertListener listener) {
        Log.i(logTag, "dismissAlertByListener: gAlertActivity={}", currentDialog);
        // Whatever dialog activity is current is finished, whichever listener it serves; only the
        // given listener is taken out of the cache.
        if (currentDialog != null) {
            currentDialog.finish();
            currentDialog = null;
        }
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Display alart dialog with message
     *
     * @param context
     * @param message
     * @param positiveId
     * @param listener
     */
    public static void showAlert(Context context, String message, int positiveId, AlertListener listener) {
        // Alert with no title; positiveId 0 falls back to the platform OK string in
        // createAlertDialog.
        showDialog(context, DIALOG_TYPE_ALERT, null, message, positiveId, listener);
    }

    public static void showAlertWithTitle(Context context, String title, String message, int positiveId, AlertListener listener) {
        showDialog(context, DIALOG_TYPE_ALERT, title, message, positiveId, listener);
    }

    /**
     * Passing 0 as the button ID selects the default OK label.
     */
    public static void showMessageAlert(Context context, String message, AlertListener listener) {
        showDialog(context, DIALOG_TYPE_ALERT, null, message, 0, listener);
    }

    /**
     * Shared by the three alert variants; the confirm, choice and custom-view methods build their
     * intents themselves.
     */
    private static void showDialog(Context context, int type, String title, String message, int positiveMessageId, AlertListener listener) {
        Log.d(logTag, "showDialog type=" + type + " title=" + title + " message=" + message);
        Intent intent = new Intent(context, MXAlertDialog.class);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so callers may pass an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle args = new Bundle();
        args.putInt(PARAM_TYPE, type);
        // Title and message are stored only when non-null; a missing key reads back as null, and
        // createAlertDialog skips an empty title.
        if (title != null)
            args.putString(PARAM_TITLE, title);
        if (message != null)
            args.putString(PARAM_MESSAGE, message);
        args.putInt(PARAM_POSITIVE_MESSAGE_ID, positiveMessageId);

        intent.putExtras(args);

        if (listener != null) {
            // Cache callback listener and inject callback ID to intent.
            listeners.add(listener);
            // Listener objects cannot travel in an intent, so only the hash code goes in the
            // extras and the object stays in the static list until findListener resolves it in the
            // fragment.
            intent.putExtra(EXTRA_CALLBACK_ID, listener.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * Display alert dialog with initializing of title, message, positive/negative message ID and listener
     *
     * @param context
     * @param title
     * @param message
     * @param positiveMessageId
     * @param listener
     */
    public static void showConfirm(Context context,
                                   String title, String message,
                                   int positiveMessageId,
                                   ConfirmListener listener) {
        // -1 means no custom negative label, which becomes R.string.Cancel when the dialog is
        // built.
        showConfirmWithNegative(context, title, message, positiveMessageId, -1, listener);
    }

    /**
     * Display alert dialog
     *
     * @param context
     * @param title
     * @param message
     * @param positiveMessageId
     * @param negativeMessageId
     * @param listener
     */
    public static void showConfirmWithNegative(Context context,
                                               String title,
                                               String message,
                                               int positiveMessageId,
                                               int negativeMessageId,
                                               ConfirmListener listener) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle args = new Bundle();
        args.putInt(PARAM_TYPE, DIALOG_TYPE_CONFIRM);
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_MESSAGE, message);
        args.putInt(PARAM_POSITIVE_MESSAGE_ID, positiveMessageId);
        // The key is written only for a real ID. Example: showConfirm passes -1, the key is
        // absent, createConfirmDialog reads its default -1 and substitutes R.string.Cancel.
        if (negativeMessageId != -1)
            args.putInt(PARAM_NEGATIVE_MESSAGE_ID, negativeMessageId);

        intent.putExtras(args);

        if (listener != null) {
            // Cache callback listener and inject callback ID to intent.
            listeners.add(listener);
            intent.putExtra(EXTRA_CALLBACK_ID, listener.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * Display alert dialog with list of items for choose
     *
     * @param context
     * @param itemMessageIds
     * @param listener
     */
    public static void showChoiceList(Context context, String title, ArrayList<Integer> itemMessageIds, ChoiceListener listener) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle data = new Bundle();
        data.putInt(PARAM_TYPE, DIALOG_TYPE_CHOICE);
        data.putString(PARAM_TITLE, title);
        // The list holds string resource IDs; the ID of the tapped row is what onItemSelected
        // receives.
        data.putIntegerArrayList(PARAM_ITEMS, itemMessageIds);
        intent.putExtras(data);

        if (listener != null) {
            listeners.add(listener);
            intent.putExtra(EXTRA_CALLBACK_ID, listener.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * Display alert dialog with customized view. Other parameters can be null
     *
     * @param context
     * @param title
     * @param customizedContent
     * @param positiveMessageId
     * @param listener
     */
    public static void showCustomView(Context context, String title, View customizedContent, int positiveMessageId, CustomViewListener listener) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle data = new Bundle();
        data.putInt(PARAM_TYPE, DIALOG_TYPE_CUSTOMIZED_VIEW);
        if (title != null)
            data.putString(PARAM_TITLE, title);
        data.putInt(PARAM_POSITIVE_MESSAGE_ID, positiveMessageId);

        // customizedContent must be non-null because its hashCode is taken. The view is cached
        // under that hash code because it cannot be placed in the intent, and the fragment reads
        // it back with the same key.
        customViews.put(customizedContent.hashCode(), customizedContent);
        data.putInt(EXTRA_CUSTOMIZED_VIEW_ID, customizedContent.hashCode());

        intent.putExtras(data);

        if (listener != null) {
            listeners.add(listener);
            intent.putExtra(EXTRA_CALLBACK_ID, listener.hashCode());
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any early return so dismissByListener can finish this instance even when
        // there is no intent.
        currentDialog = this;

        Log.d(logTag, "onCreate");

        Intent intent = super.getIntent();

        if (intent == null) {
            return;
        }

        // A dialog is built on first creation, or after onNewIntent marked the intent before
        // recreate. On a configuration-change recreation with saved state, the fragment manager
        // restores the existing DialogFragment, so none is added here.
        if (intent.getBooleanExtra(EXTRA_NEW_DIALOG, false)
                || savedInstanceState == null) {
            // Cleared so a later configuration change is not mistaken for a new dialog request.
            intent.removeExtra(EXTRA_NEW_DIALOG);
            // find default alert dialog listener
            int callbackHashId = intent.getIntExtra(EXTRA_CALLBACK_ID, 0);
            AlertListener listener = null;
            // Fragments are tagged with their listener's hash code, so the fragment of any other
            // cached listener is removed by that tag. Example: listeners [A, B] and the intent
            // carries B's hash, so tag hash(A) is removed and the list is reduced to [B]. Without
            // a match the list is left as it is.
            for (AlertListener l : listeners) {
                if (l.hashCode() != callbackHashId) {
                    // remove previous AlertDialogFragment
                    FragmentUtils.removeFragmentByTag(getSupportFragmentManager(), String.valueOf(l.hashCode()));
                } else {
                    listener = l;
                }
            }
            if (listener != null) {
                listeners.clear();
                listeners.add(listener);
            }

            // The fragment tag is the callback hash as a string, the same form used to remove
            // stale fragments above.
            showNormalDialog(callbackHashId, intent.getExtras());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null)
            return;

        // setIntent makes getIntent return this intent after recreate, and the flag forces
        // onCreate to build the new dialog even though savedInstanceState is then non-null.
        intent.putExtra(EXTRA_NEW_DIALOG, true);
        super.setIntent(intent);
        super.recreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so dismissByListener does not finish an activity that is already destroyed.
        currentDialog = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    private void showNormalDialog(int callbackHashId, Bundle args) {
        Log.d(logTag, "showNormalDialog args=" + args);
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        AlertDialogFragment dlg = new AlertDialogFragment();
        dlg.setCallbackHashId(callbackHashId);
        dlg.setArguments(args);
        // show() commits a transaction that adds the fragment under the given tag.
        dlg.show(fm, String.valueOf(callbackHashId));
    }

    /**
     * Builds and shows one dialog from its arguments, forwards button and item clicks to the
     * listener matched by callbackHashId, then tears down the host activity and caches.
     */
    public static class AlertDialogFragment extends DialogFragment {
        private AlertDialog alertDialog;
        private View customView;
        private View customContentView;
        /**
         * 0 when the dialog has no listener. It is also saved and restored, since
         * setCallbackHashId is not called when the system recreates the fragment.
         */
        private int callbackHashId = 0;

        public void setCallbackHashId(int hashId) {
            this.callbackHashId = hashId;
        }

        @Override
        public void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
            // Registered for the fragment's lifetime; onDestroy unregisters it.
            EventBus.getInstance().register(this);
            Log.d(logTag, "showNormalDialog savedInstance=" + savedInstance);
            if (savedInstance != null) {
                callbackHashId = savedInstance.getInt(EXTRA_CALLBACK_ID);
            }
            // Without arguments there is no dialog type to build, so the host activity is closed.
            if (getArguments() == null)
                getActivity().finish();
        }

        @Override
        public void onDestroy() {
            // Detaches the custom title and content views from the destroyed dialog. Unless the
            // host activity is finishing, they stay cached in customViews and may be attached to a
            // dialog created again for the same arguments.
            if (alertDialog != null) {
                alertDialog.setView(null);
                alertDialog.setCustomTitle(null);
            }
            if (getActivity().isFinishing()) {
                if (customView != null)
                    removeCustomView(customView.hashCode());
                if (customContentView != null)
                    removeCustomView(customContentView.hashCode());
            }
            super.onDestroy();
            // Unregistered after super.onDestroy, pairing with the register call in onCreate.
            EventBus.getInstance().unregister(this);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Restored in onCreate so the click handlers can still find the listener after
            // recreation.
            outState.putInt(EXTRA_CALLBACK_ID, callbackHashId);
        }

        /**
         * Every button and item handler calls this after notifying the listener. The listener must
         * be called first, because removeListener takes it out of the list and findListener would
         * then return null.
         */
        public void finishAndCleanup() {
            getActivity().finish();
            // Called right after finish, overridePendingTransition(0, 0) turns off the activity's
            // closing animation.
            getActivity().overridePendingTransition(0, 0);
            removeListener(callbackHashId);
            if (customView != null)
                removeCustomView(customView.hashCode());
            if (customContentView != null)
                removeCustomView(customContentView.hashCode());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstance) {
            // A missing type key reads as 0, which builds a plain alert.
            int type = getArguments().getInt(PARAM_TYPE);
            Log.d(logTag, "onCreateDialog args=" + getArguments());
            Dialog dialog = null;
            switch (type) {
                case DIALOG_TYPE_ALERT:
                    dialog = createAlertDialog(getArguments());
                    break;
                case DIALOG_TYPE_CONFIRM:
                    dialog = createConfirmDialog(getArguments());
                    break;
                case DIALOG_TYPE_CHOICE:
                    dialog = createChoiceDialog(getArguments());
                    break;
                case DIALOG_TYPE_CUSTOMIZED_VIEW:
                    dialog = createCustomViewDialog(getArguments());
                    break;
            }

            if (dialog != null) {
                // Returning true consumes the release of an uncanceled back key. Together with
                // setCancelable(false) and no outside-touch dismissal, the dialog can only be
                // closed by its buttons or list items, each of which notifies the listener.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // consume the release of the back key
                        return keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
            return dialog;
        }

        private Dialog createAlertDialog(Bundle args) {
            Log.d(logTag, "createAlertDialog args=" + args);
            // extract parameters
            String message = args.getString(PARAM_MESSAGE);
            String title = args.getString(PARAM_TITLE);
            int positiveId = args.getInt(PARAM_POSITIVE_MESSAGE_ID);

            // 0 is the value passed by showMessageAlert and means use the platform OK label.
            if (positiveId == 0)
                positiveId = android.R.string.ok;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme)
                    .setMessage(message)
                    .setPositiveButton(positiveId,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // AlertListener has no confirm callback, so the single button
                                    // of an alert reports onCancel.
                                    if (findListener(callbackHashId) != null) {
                                        findListener(callbackHashId).onCancel();
                                    }
                                    finishAndCleanup();
                                }
                            });

            if (!TextUtils.isEmpty(title))
                builder.setTitle(title);

            alertDialog = builder.create();

            return alertDialog;
        }

        private Dialog createConfirmDialog(Bundle args) {

            // extract parameters
            String title = args.getString(PARAM_TITLE);
            String msg = args.getString(PARAM_MESSAGE);
            int positiveMsgId = args.getInt(PARAM_POSITIVE_MESSAGE_ID);
            // -1 is the default when showConfirmWithNegative stored no negative ID.
            int negativeMsgId = args.getInt(PARAM_NEGATIVE_MESSAGE_ID, -1);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme)
                    .setMessage(msg)
                    .setPositiveButton(positiveMsgId,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {

                                    if (findListener(callbackHashId) != null) {
                                        // The cast holds for listeners from
                                        // showConfirmWithNegative, which only accepts
                                        // ConfirmListener.
                                        ConfirmListener listener = (ConfirmListener) findListener(callbackHashId);
                                        listener.onConfirm();
                                    }

                                    finishAndCleanup();
                                }
                            }
                    );

            if (negativeMsgId == -1) {
                negativeMsgId = R.string.Cancel;
            }

            AlertDialog confirmDialog = builder.setNegativeButton(negativeMsgId,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            if (findListener(callbackHashId) != null) {
                                findListener(callbackHashId).onCancel();
                            }
                            finishAndCleanup();
                        }
                    }
            ).create();
            // The title is applied after create() and only when it is non-empty, so a null or
            // empty title leaves the dialog without one.
            if (!TextUtils.isEmpty(title))
                confirmDialog.setTitle(title);

            return confirmDialog;
        }


        private Dialog createChoiceDialog(Bundle args) {

            final ArrayList<Integer> resIds = args.getIntegerArrayList(PARAM_ITEMS);
            String title = args.getString(PARAM_TITLE);
            // When a view is cached under this ID it becomes the custom title; otherwise the plain
            // title text is used.
            int id = getArguments().getInt(EXTRA_CUSTOMIZED_VIEW_ID);

            customView = customViews.get(id);

            // resIds must be non-null. Each ID is resolved in order, so the clicked row index maps
            // straight back to its ID. Example: resIds [r1, r2], tapping the second row gives
            // which=1 and onItemSelected(r2).
            String[] items = new String[resIds.size()];
            for (int i = 0; i < resIds.size(); i++) {
                items[i] = getString(resIds.get(i));
            }
            alertDialog = new AlertDialog.Builder(getActivity(), theme)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The soft keyboard shown when the dialog was built is hidden again
                            // before the callback runs.
                            KeyboardUtils.setSoftInputVisible(false, getActivity());
                            if (findListener(callbackHashId) != null) {
                                ((ChoiceListener) findListener(callbackHashId)).onItemSelected(resIds.get(which));
                            }
                            finishAndCleanup();
                        }
                    }).setNegativeButton(getText(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            KeyboardUtils.setSoftInputVisible(false, getActivity());
                            if (findListener(callbackHashId) != null) {
                                findListener(callbackHashId).onCancel();
                            }
                            finishAndCleanup();
                        }
                    }).create();

            if (customView != null) {
                ViewParent vp = customView.getParent();
                // A View can have only one parent, so it is detached from any earlier container,
                // such as a dialog built before recreation, before being set as the title;
                // removeAllViews clears every child of that parent.
                if (vp instanceof ViewGroup)
                    ((ViewGroup) vp).removeAllViews();
                alertDialog.setCustomTitle(customView);
            } else {
                alertDialog.setTitle(title);
            }

            // Requests the soft keyboard while the choice dialog is being built; both click
            // handlers hide it again.
            KeyboardUtils.setSoftInputVisible(true, getActivity());

            return alertDialog;
        }

        private Dialog createCustomViewDialog(Bundle args) {
            String title = args.getString(PARAM_TITLE);
            int id = getArguments().getInt(EXTRA_CUSTOMIZED_VIEW_ID);
            customContentView = customViews.get(id);
            int positiveMsgId = args.getInt(PARAM_POSITIVE_MESSAGE_ID);
            // The custom-view dialog always has a Cancel button that reports onCancel; a null
            // title simply leaves it untitled.
            AlertDialog dlg = new AlertDialog.Builder(getActivity(), theme)
                    .setPositiveButton(positiveMsgId,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (findListener(callbackHashId) != null) {
                                        // The cast holds because showCustomView only accepts
                                        // CustomViewListener, which extends ConfirmListener.
                                        ConfirmListener listener = (ConfirmListener) findListener(callbackHashId);
                                        listener.onConfirm();
                                    }
                                    finishAndCleanup();
                                }
                            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (findListener(callbackHashId) != null) {
                                findListener(callbackHashId).onCancel();
                            }
                            finishAndCleanup();
                        }
                    }).create();

            if (!TextUtils.isEmpty(title)) {
                dlg.setTitle(title);
            }

            if (customContentView != null) {
                // The cached view may still sit in an earlier dialog's container, so it is
                // detached before setView.
                ViewParent vp = customContentView.getParent();
                if (vp instanceof ViewGroup){
                    ((ViewGroup)vp).removeAllViews();
                }
                dlg.setView(customContentView);
            }
            // Kept so onDestroy can detach the custom view from this dialog.
            alertDialog = dlg;
            return dlg;
        }
    }

    /**
     * Linear scan of the shared list that returns the first listener whose hashCode equals
     * callbackId, or null when none matches.
     */
    private static AlertListener findListener(int callbackId) {
        AlertListener listener = null;
        for (AlertListener l : listeners) {
            if (l.hashCode() == callbackId) {
                listener = l;
                break;
            }
        }
        return listener;
    }

    /**
     * Removes the first listener with a matching hash code, if there is one.
     */
    private static void removeListener(int callbackId) {
        if (findListener(callbackId) != null)
            listeners.remove(findListener(callbackId));
    }

    /**
     * Takes a view's hash code, the key used when showCustomView cached it.
     */
    private static void removeCustomView(int callbackId) {
        if (customViews != null)
            customViews.remove(callbackId);
    }

    @Override
    protected boolean needsApi26Workaround() {
        // Reports true on API level 26 (Android O) and above; the base activity decides what to do
        // with it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
