/*
 * A panel that lends its frame to the meet's shared video view. The shared view is taken from
 * MeetManager and its owner is set to this panel's frame, in normal window mode, only while the
 * video is joined. setNeedAttach may be called before or after the view exists. The needAttach
 * flag carries the request until onViewCreated, and videoFrame being non-null marks that the view
 * exists. onDestroyView gives the video view back by clearing its owner, and resetLayout restores
 * full-panel margins before attaching again.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.meet.video.VideoWindowMode;
import com.belrazo.binder.ui.meet.video.widget.MainScreenView;

/**
 * The video panel of the live meet (AbsMeetFragment's video_container): it lends its frame to the
 * meet's video view while the panel is shown. A tap toggles the meet's toolbar.
 */
public class VideoFragment extends BaseFragment2 {

    /**
     * The meet screen that holds this panel
     */
    public interface VideoListener {
        void onToggleToolbar();
    }

    /**
     * Null before onViewCreated and after onDestroyView; every path that reaches attachVideo
     * checks it first, since attachVideo dereferences it unguarded.
     */
    private MXVideoFrame videoFrame;
    /**
     * Remembered across view recreation, so a recreated view attaches the video again in
     * onViewCreated.
     */
    private boolean needAttach;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_meet_video, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoFrame = (MXVideoFrame) view.findViewById(R.id.video_frame);
        videoFrame.setup();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is looked up on each tap, so a panel hosted by anything but a
                // VideoListener simply ignores taps.
                if (getParentFragment() instanceof VideoListener) {
                    ((VideoListener) getParentFragment()).onToggleToolbar();
                }
            }
        });
        // Covers the case where setNeedAttach(true) ran before the view existed and so could not
        // attach then.
        if (needAttach) {
            attachVideo();
        }
    }

    @Override
    public void onDestroyView() {
        // A frame that holds nothing does not clear the shared video view's owner.
        MainScreenView videoView = MeetManager.getInstance().getVideoView();
        if (videoFrame != null && videoFrame.getChildCount() != 0 && videoView != null) {
            videoView.setOwnerView(null);
        }
        // Cleared so that setNeedAttach or resetLayout called while no view exists does nothing
        // instead of touching a dead view.
        videoFrame = null;
        super.onDestroyView();
    }

    /**
     * The video is attached now when the view exists, else once it is created.
     */
    public void setNeedAttach(boolean needAttach) {
        this.needAttach = needAttach;
        // With no view, only the flag is stored and onViewCreated does the attach; passing false
        // never detaches.
        if (needAttach && videoFrame != null) {
            attachVideo();
        }
    }

    /**
     * Gives the video the whole panel again, in the normal window mode.
     */
    public void resetLayout() {
        if (videoFrame == null) {
            return;
        }
        // The cast assumes the frame's parent in fragment_meet_video is a FrameLayout.
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        lps.setMargins(0, 0, 0, 0);
        videoFrame.setLayoutParams(lps);
        attachVideo();
    }

    private void attachVideo() {
        MainScreenView videoView = MeetManager.getInstance().getVideoView();
        // If the video view is missing or the video is not joined, nothing changes, including the
        // frame's visibility.
        if (videoView != null && MeetManager.getInstance().isVideoJoined()) {
            videoFrame.setVisibility(View.VISIBLE);
            videoView.setOwnerView(videoFrame);
            videoView.setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
        }
    }
}
