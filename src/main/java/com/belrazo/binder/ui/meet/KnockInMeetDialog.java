/*
 * Shows a bottom-anchored dialog about people knocking to join a meet, in one of two layouts. The
 * Builder collects arguments in a Bundle and hands the click listener straight to the dialog.
 * onViewCreated reads those arguments once and picks a layout. With showApprove, the dialog shows
 * a formatted message and the approve/deny button row. Otherwise it shows a fixed "more attendees
 * are waiting" text over a tappable bottom bar. The same listener is set on deny, approve and the
 * bottom bar, so the owner tells them apart by the clicked view.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.ActivityUtils;

/**
 * The Dialog for knock-in requests to join a meet.
 */
public class KnockInMeetDialog extends DialogFragment {
    /**
     * Null until onViewCreated runs, so every show* method does nothing if called before the view
     * exists.
     */
    private TextView messageView;
    private Button denyButton;
    private Button approveButton;
    private LinearLayout  bottomLayout;
    private LinearLayout  buttonLayout;
    /**
     * Read only once, in onViewCreated, so it must be set before the view is created; setting it
     * later leaves the existing buttons unchanged.
     */
    private View.OnClickListener clickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog's title area so the inflated layout fills the window.
        super.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // Recreated by the system, the dialog has lost its click listener, which is not saved. Its
        // owner shows a fresh dialog for the pending requests, so this one goes.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.knock_in_meet_dlg, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageView = (TextView) view.findViewById(R.id.tv_msg);
        denyButton = (Button) view.findViewById(R.id.btn_deny);
        approveButton = (Button) view.findViewById(R.id.btn_approve);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom);
        buttonLayout = (LinearLayout) view.findViewById(R.id.btn_layout);

        // Arguments are null when the dialog is made with its constructor rather than the Builder;
        // then no text is set, but the listeners are still attached below.
        Bundle args = getArguments();
        if (args != null) {
            // A missing key reads as false, so a Builder that never called setShowApprove lands in
            // the count or two-message branch.
            boolean showApprove = args.getBoolean("showApprove");
            if(showApprove) {
                showMessage(args.getString("message"));
            } else {
                // isEmpty is true for both null and "", so for example setMessage("A").setCount(3)
                // with no message2 leads to showCountMessage("A", 3); a missing count reads as 0.
                if(TextUtils.isEmpty(args.getString("message2"))) {
                    showCountMessage(args.getString("message"),args.getInt("count"));
                }else{
                    showTwoMessages(args.getString("message"),args.getString("message2"));
                }
            }
        }

        // Assigned after the layout is chosen; if no listener was given, this passes null and the
        // views get no click handler.
        denyButton.setOnClickListener(clickListener);
        approveButton.setOnClickListener(clickListener);
        bottomLayout.setOnClickListener(clickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Change width and height of Dialog
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The window spans the full screen width and is fixed at 144dp, converted to pixels for
        // the device density. This is done in onStart, once the dialog window exists, so it
        // replaces the size set by the theme.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ActivityUtils.dpToPx(getContext(), 144.0f));
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Puts the message into the Msg_waiting_join_your_meet string as its format argument, then
     * shows the approve/deny row and hides the bottom bar.
     */
    public void showMessage(String message){
        if (messageView != null) {
            messageView.setText(getString(R.string.Msg_waiting_join_your_meet, message));
            buttonLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the button row, shows the bottom bar and sets a fixed resource string, the same text
     * showTwoMessages sets.
     */
    public void showCountMessage(String message,int count){
        if (messageView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.more_attendees_are_waiting_for_you_to_join_the_meet));
        }
    }

    public void showTwoMessages(String message1,String message2){
        if (messageView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.more_attendees_are_waiting_for_you_to_join_the_meet));
        }
    }

    /**
     * Each setter writes one key into the builder's Bundle and returns the builder for chaining;
     * build then passes that Bundle to a new dialog as its arguments.
     */
    public static class Builder {
        private Bundle arguments = new Bundle();

        public Builder setMessage(String message){
            arguments.putString("message", message);
            return this;
        }

        public Builder setMessage2(String message){
            arguments.putString("message2", message);
            return this;
        }

        /**
         * putBoolean takes a primitive, so passing a null Boolean throws NullPointerException on
         * unboxing.
         */
        public Builder setShowApprove(Boolean isShow){
            arguments.putBoolean("showApprove", isShow);
            return this;
        }

        public Builder setCount(int count){
            arguments.putInt("count", count);
            return this;
        }

        /**
         * The listener goes into a field through setClickListener and is not kept in the
         * arguments; only the Bundle is kept by the fragment's arguments.
         */
        public KnockInMeetDialog build(View.OnClickListener clickListener) {
            KnockInMeetDialog knockInMeetDlg = new KnockInMeetDialog();
            knockInMeetDlg.setClickListener(clickListener);
            knockInMeetDlg.setArguments(arguments);
            return knockInMeetDlg;
        }
    }
}
