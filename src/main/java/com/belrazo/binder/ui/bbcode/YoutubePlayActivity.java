/*
 * Plays one video, given by id, inside an AppCompat activity. onCreate inflates a
 * YoutubePlayerView, initializes it with the id from the "extra_id" extra and the shared
 * WebChromeClient, and keeps it in playerViews. The chrome client handles fullscreen by laying the
 * web page's custom view over the decor view, hiding the system bars and forcing landscape, then
 * restoring the saved UI flags and orientation when the view is hidden. Lifecycle methods drive
 * the players: back leaves fullscreen first, onPause pauses or stops them, and onDestroy releases
 * them.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belrazo.binder.R;

import java.util.ArrayList;
import java.util.List;

public class YoutubePlayActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout playerContainer;

    private List<YoutubePlayerView> playerViews;

    public static void start(Context context, String videoId) {
        Intent starter = new Intent(context, YoutubePlayActivity.class);
        // onCreate reads this extra through getExtras(), so the activity has to be launched with
        // it.
        starter.putExtra("extra_id", videoId);
        context.startActivity(starter);
    }

    private WebChromeClient.CustomViewCallback customViewCallback;

    private View loadingView;

    /**
     * Play Video in Full screen
     */
    private View customView;


    private int savedSystemUiVisibility;
    private int savedOrientation;

    private View backButton;


    /**
     * Shared between the player view and exitFullscreen, which calls its onHideCustomView
     * directly.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once on first request and reused for later loading indicators.
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(YoutubePlayActivity.this);
                loadingView = inflater.inflate(R.layout.video_layout_loading, null);
            }
            return loadingView;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A blank 50x50 bitmap is returned as the poster image.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                // Hides the fullscreen view that is already showing, restoring the saved UI state,
                // and returns without adding the new view.
                onHideCustomView();
                return;
            }
            customView = view;
            // Saved before any change so onHideCustomView can put the UI flags and orientation
            // back.
            savedSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getRequestedOrientation();
            customViewCallback = callback;

            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));



            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
            }

            // Immersive fullscreen: the status and navigation bars are hidden and the layout
            // extends under where they were.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }

        @Override
        public void onHideCustomView() {
            // Hide the custom view.
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();

            decor.removeView(customView);
            // Clearing this lets a later onShowCustomView add a new view instead of taking the
            // early-return branch.
            customView = null;


            if (backButton != null) {
                backButton.setVisibility(View.GONE);
            }
            // Restore the previous system UI visibility and orientation.
            getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            setRequestedOrientation(savedOrientation);

            if (customViewCallback != null)
                customViewCallback.onCustomViewHidden();
            // Cleared after use so the callback is told only once that the view was hidden.
            customViewCallback = null;

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_play);

        findViewById(R.id.iv_close).setOnClickListener(this);

        String vid = getIntent().getExtras().getString("extra_id");

        View playerView = LayoutInflater.from(this).inflate(R.layout.layout_youtube_player, null);
        YoutubePlayerView youtubePlayerView = (YoutubePlayerView) playerView.findViewById(R.id.youtubePlayerView);
        youtubePlayerView.setAutoPlayerHeight(this);
        // The callback is bound to this same view, so onStateChange can skip it when stopping the
        // other players.
        youtubePlayerView.initialize(vid, new YoutubePlayerCallback(youtubePlayerView), chromeClient);

        backButton = findViewById(R.id.detail_video_back);

        if (playerViews == null)
            playerViews = new ArrayList<>();
        playerContainer = (LinearLayout) findViewById(R.id.ll_player_container);
        playerContainer.addView(playerView);
        // Registering the view here lets onPause, onDestroy and the state callback reach it.
        playerViews.add(youtubePlayerView);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            finish();
        }
    }

    public boolean exitFullscreen() {
        boolean exit = false;

        // Hides only when both a custom view and its callback are present, and returns true only
        // when it did so.
        if (customView != null && customViewCallback != null) {
            chromeClient.onHideCustomView();
            exit = true;
        }
        return exit;
    }

    @Override
    public void onBackPressed() {
        // The result is ignored; super.onBackPressed always runs next, so back both leaves
        // fullscreen and closes the activity.
        exitFullscreen();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        if (playerViews != null) {
            for (YoutubePlayerView v : playerViews) {
                // A playing video is paused so it can resume, while one still buffering is
                // stopped.
                if (v.getPlayerState() == YoutubePlayerView.PlayerState.PLAYING) {
                    v.pause();
                } else if (v.getPlayerState() == YoutubePlayerView.PlayerState.BUFFERING) {
                    v.stop();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerViews != null) {
            for (YoutubePlayerView v : playerViews) {
                if (v != null) {
                    // Each registered player is released after the activity's own teardown.
                    v.destroy();
                }
            }
        }

    }

    private class YoutubePlayerCallback implements YoutubePlayerView.PlayerListener {

        private YoutubePlayerView playerView;

        YoutubePlayerCallback(YoutubePlayerView playerView) {
            this.playerView = playerView;
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onPlaybackQualityChange(String event) {
        }

        @Override
        public void onStateChange(YoutubePlayerView.PlayerState state) {
            // only one player may play at a time: stop the others
            if (state == YoutubePlayerView.PlayerState.PLAYING
                    && playerView != null
                    && playerViews != null) {
                for (YoutubePlayerView v : playerViews) {
                    if(v == null || v == playerView)
                        continue;
                    if (v.getPlayerState() == YoutubePlayerView.PlayerState.PLAYING
                            || v.getPlayerState() == YoutubePlayerView.PlayerState.PAUSED) {
                        v.stop();
                    }
                }
            }
        }

        @Override
        public void onCurrentSecond(double second) {

        }

        @Override
        public void onPlaybackRateChange(String event) {

        }

        @Override
        public void onDuration(double duration) {

        }

        @Override
        public void onError(String errorCode) {

        }

        @Override
        public void onApiChange(String event) {

        }

        @Override
        public void onLog(String event) {

        }
    }
}
