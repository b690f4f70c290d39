/*
 * Builds the screen shown after leaving a meet. It shows one message line chosen from the
 * arguments, and an action bar with a title and a Done button. Clicking Done closes the whole
 * activity, not just this fragment.
 */
package com.belrazo.binder.ui.meet.recording;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Shown when the user has left a meet: the meet has ended and, when it was recorded
 * ("key_is_recording"), the recording is on its way to the meet's conversation.
 */
public class MeetRecordingFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        // Missing arguments and a missing flag both count as not recorded, so the plain ended
        // message is shown.
        boolean recording = getArguments() != null && getArguments().getBoolean("key_is_recording", false);
        TextView messageView = (TextView) rootView.findViewById(R.id.tv_message);
        messageView.setText(recording ? R.string.Msg_Recording_Processing : R.string.Meet_ended);
        return rootView;
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // A new listener is built on each call. It only configures the bar, and hides the left
        // control, so Done is the only control shown there.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Meet_ended);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Done);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Only the action bar's right text button is acted on; other views routed here are
        // ignored.
        if (v.getId() == R.id.btn_right_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }
}
