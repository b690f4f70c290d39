/*
 * Stacks a thumbnail, a hidden VideoView, a centred play button and a bottom ActionLayer in one
 * frame built in the constructor. On attach, the page is taken from the tag and its thumbnail is
 * shown from a local file or downloaded. Play uses the local media file or downloads it, showing
 * progress in the action layer, then swaps the thumbnail and button for the video. stopPlayback
 * swaps them back and runs on completion, on hide and on detach.
 */
package com.belrazo.binder.ui.page.html;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;

import java.io.File;

/**
 * Page view of a media page (audio, video or recorded clip). It shows the page's thumbnail with a
 * play button; play downloads the media (showing progress) and plays it in place with media
 * controls. The page comes from the view's tag (a Page, or a BinderFile's first page).
 */
public class HtmlPageView extends BasePageView implements View.OnClickListener {

    private final ImageView thumbnailView;
    private final ImageButton playButton;
    private final VideoView videoView;
    private final ActionLayer actionLayer;
    private Page page;
    /**
     * True from the start of a media download until it completes or fails.
     */
    private boolean loading;

    public HtmlPageView(Context context) {
        super(context);
        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(thumbnailView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        videoView = new VideoView(context);
        videoView.setVisibility(GONE);
        addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(this);
        addView(playButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        actionLayer = new ActionLayer(context);
        addView(actionLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag is read on attach, so it must be set before the view is added; other tag types
        // leave page unchanged.
        Object tag = getTag();
        if (tag instanceof Page) {
            page = (Page) tag;
        } else if (tag instanceof BinderFile) {
            page = ((BinderFile) tag).getFirstPage();
        }
        // The page is also handed to the base class as its entity.
        entity = page;
        showThumbnail();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window stops playback, so media does not keep playing off screen.
        stopPlayback();
    }

    @Override
    public void onHidden() {
        // Hiding the page stops playback too.
        stopPlayback();
    }

    private void showThumbnail() {
        if (page == null) return;
        String path = page.getThumbnailPath();
        // A thumbnail already on disk is decoded at once; otherwise it is downloaded, and the
        // callback decodes the path it returns.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            thumbnailView.setImageBitmap(BitmapFactory.decodeFile(path));
            return;
        }
        page.loadThumbnail(new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String name, String value) {
                // An empty path leaves the thumbnail empty, as a failed download does.
                if (!TextUtils.isEmpty(value)) {
                    thumbnailView.setImageBitmap(BitmapFactory.decodeFile(value));
                }
            }

            @Override
            public void onDownloadFailed(String name, int oldValue, String newValue) {
            }

            @Override
            public void onDownloadProgress(String name, long oldValue, long newValue) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            playMedia();
        }
    }

    /** Downloads the media when needed, then plays it. */
    @Override
    public void playMedia() {
        // Ignored when there is no page or a download is running, so repeated taps start only one
        // download.
        if (page == null || loading) return;
        String path = page.getVectorPath();
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            play(path);
            return;
        }
        loading = true;
        actionLayer.showProgress();
        page.loadVector(new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String name, String value) {
                // loading and the progress are reset on both completion and failure, so play can
                // be tried again.
                loading = false;
                actionLayer.hideProgress();
                if (!TextUtils.isEmpty(value)) play(value);
            }

            @Override
            public void onDownloadFailed(String name, int oldValue, String newValue) {
                loading = false;
                actionLayer.hideProgress();
            }

            @Override
            public void onDownloadProgress(String name, long oldValue, long newValue) {
                // The two long values are passed to the action layer as ints.
                actionLayer.setProgress((int) oldValue, (int) newValue);
            }
        });
    }

    private void play(String path) {
        playButton.setVisibility(GONE);
        thumbnailView.setVisibility(GONE);
        videoView.setVisibility(VISIBLE);
        // A new controller is made on each play and anchored to the video.
        MediaController controller = new MediaController(getContext());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the view goes back to the thumbnail and play button.
                stopPlayback();
            }
        });
        videoView.setVideoPath(path);
        videoView.start();
    }

    private void stopPlayback() {
        // The video is stopped only while playing, but the views are swapped back in every case.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.setVisibility(GONE);
        thumbnailView.setVisibility(VISIBLE);
        playButton.setVisibility(VISIBLE);
    }
}
