/*
 * Builds a non-cancelable Dialog entirely in code: a vertical translucent panel holding the
 * platform microphone icon and a slide-up hint. The window flags make it neither touchable nor
 * focusable and remove background dimming, so the activity behind stays fully visible. Instances
 * come only from create, since the constructor is private. Showing and dismissing are left to the
 * caller.
 */
package com.belrazo.binder.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;

/**
 * The indicator shown in the middle of the chat while a voice message is held to record. It
 * does not take touches, so the hold-to-talk button keeps receiving them.
 */
public class RecordingDialog extends Dialog {

    private RecordingDialog(Activity activity) {
        super(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // 16dp converted to pixels. For example, density 2 gives 32px on every side.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        // The panel carries its own translucent colour, because the window behind it is made
        // transparent below.
        content.setBackgroundColor(0xB0000000);
        ImageView mic = new ImageView(activity);
        mic.setImageResource(android.R.drawable.ic_btn_speak_now);
        content.addView(mic);
        TextView hint = new TextView(activity);
        hint.setTextColor(Color.WHITE);
        hint.setText(R.string.Slide_up_to_cancel);
        content.addView(hint);
        setContentView(content);
        // getWindow is checked for null before any window flags are set.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // NOT_FOCUSABLE also leaves input focus and the soft keyboard with the activity.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Back cannot dismiss it, so the recording flow must call dismiss itself.
        setCancelable(false);
    }

    public static RecordingDialog create(Activity activity) {
        return new RecordingDialog(activity);
    }
}
