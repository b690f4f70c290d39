/*
 * Loads a page into the WebView that builds a YouTube iframe player for one video, and carries the
 * player's events back to Java through a JavaScript bridge object. The page's handlers call Bridge
 * methods on the WebView's JavaScript thread, and each one reposts to the main looper before
 * touching playerState or the listener. play, pause and stop run script against the page's player
 * variable, so they do nothing until the iframe API has created it. initialize must come first.
 * destroy drops the listener, so events already queued reach no one.
 */
package com.belrazo.binder.ui.bbcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView hosting the YouTube iframe player. Player events reach the
 * {@link PlayerListener} on the main thread; the last reported state is kept
 * so callers can pause/stop players by state.
 */
public class YoutubePlayerView extends WebView {

    /**
     * NONE is both the starting value and the result for codes that toState does not map.
     */
    public enum PlayerState {
        UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED, NONE
    }

    public interface PlayerListener {
        void onReady();

        void onStateChange(PlayerState state);

        void onPlaybackQualityChange(String event);

        void onPlaybackRateChange(String event);

        void onError(String errorCode);

        void onApiChange(String event);

        void onCurrentSecond(double second);

        void onDuration(double duration);

        void onLog(String event);
    }

    /**
     * Bridge calls arrive off the main thread, and every one is posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    /**
     * Written only on the main thread, by the posted state-change task; it stays NONE until the
     * first state event.
     */
    private PlayerState playerState = PlayerState.NONE;

    public YoutubePlayerView(Context context) {
        super(context);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sizes the view to a 16:9 box as wide as the activity's screen. */
    public void setAutoPlayerHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, a screen 1080 px wide gives 1080 * 9 / 16 = 607 after integer division.
        int height = dm.widthPixels * 9 / 16;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // If the view has no layout params yet, it also gets a match-parent width; otherwise only
        // the height changes.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            lp.height = height;
        }
        setLayoutParams(lp);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize(String videoId, PlayerListener listener, WebChromeClient chromeClient) {
        this.listener = listener;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the player start without a tap on the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A null client keeps whatever chrome client is already set.
        if (chromeClient != null) {
            setWebChromeClient(chromeClient);
        }
        // The page's script calls AndroidBridge; only Bridge's @JavascriptInterface methods can be
        // reached from it.
        addJavascriptInterface(new Bridge(), "AndroidBridge");
        // The base URL gives the page a youtube.com origin instead of a blank one.
        loadDataWithBaseURL("https://www.youtube.com", buildHtml(videoId), "text/html", "utf-8", null);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void play() {
        // The window.player check makes this do nothing before the API has built the player.
        loadUrl("javascript:if(window.player){player.playVideo();}");
    }

    public void pause() {
        loadUrl("javascript:if(window.player){player.pauseVideo();}");
    }

    public void stop() {
        loadUrl("javascript:if(window.player){player.stopVideo();}");
    }

    @Override
    public void destroy() {
        // The listener is cleared first, so bridge events already posted to the handler find null
        // and are dropped.
        listener = null;
        stopLoading();
        removeAllViews();
        super.destroy();
    }

    /** Maps the iframe API's numeric state to {@link PlayerState}. */
    static PlayerState toState(int code) {
        // Codes follow the iframe API's state values; 4 and every other unmapped code fall to
        // NONE.
        switch (code) {
            case -1: return PlayerState.UNSTARTED;
            case 0: return PlayerState.ENDED;
            case 1: return PlayerState.PLAYING;
            case 2: return PlayerState.PAUSED;
            case 3: return PlayerState.BUFFERING;
            case 5: return PlayerState.CUED;
            default: return PlayerState.NONE;
        }
    }

    private static String buildHtml(String videoId) {
        // Only letters, digits, _ and - are kept, so the id cannot close the quoted script string
        // it is pasted into; a null id becomes empty.
        String id = videoId == null ? "" : videoId.replaceAll("[^A-Za-z0-9_-]", "");
        // onReady also reports the duration once, and a one-second interval reports the current
        // time for as long as the page runs, even while paused.
        return "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;background:#000}#player{width:100%;height:100vh}</style></head><body>"
                + "<div id='player'></div><script src='https://www.youtube.com/iframe_api'></script><script>"
                + "var player;function onYouTubeIframeAPIReady(){player=new YT.Player('player',{videoId:'" + id + "',"
                + "playerVars:{playsinline:1},events:{"
                + "onReady:function(){AndroidBridge.onReady();AndroidBridge.onDuration(player.getDuration());},"
                + "onStateChange:function(e){AndroidBridge.onStateChange(e.data);},"
                + "onPlaybackQualityChange:function(e){AndroidBridge.onPlaybackQualityChange(''+e.data);},"
                + "onPlaybackRateChange:function(e){AndroidBridge.onPlaybackRateChange(''+e.data);},"
                + "onError:function(e){AndroidBridge.onError(''+e.data);},"
                + "onApiChange:function(e){AndroidBridge.onApiChange(''+e.data);}}});"
                + "setInterval(function(){if(player&&player.getCurrentTime){AndroidBridge.onCurrentSecond(player.getCurrentTime());}},1000);}"
                + "</script></body></html>";
    }

    /**
     * Each method only copies its argument into a task for the main handler.
     */
    private final class Bridge {
        @JavascriptInterface
        public void onReady() {
            mainHandler.post(() -> { if (listener != null) listener.onReady(); });
        }

        @JavascriptInterface
        public void onStateChange(int state) {
            mainHandler.post(() -> {
                // The state is stored before the listener hears it, so getPlayerState already
                // returns the new value inside onStateChange.
                playerState = toState(state);
                if (listener != null) listener.onStateChange(playerState);
            });
        }

        @JavascriptInterface
        public void onPlaybackQualityChange(String q) {
            mainHandler.post(() -> { if (listener != null) listener.onPlaybackQualityChange(q); });
        }

        @JavascriptInterface
        public void onPlaybackRateChange(String r) {
            mainHandler.post(() -> { if (listener != null) listener.onPlaybackRateChange(r); });
        }

        @JavascriptInterface
        public void onError(String code) {
            mainHandler.post(() -> { if (listener != null) listener.onError(code); });
        }

        @JavascriptInterface
        public void onApiChange(String e) {
            mainHandler.post(() -> { if (listener != null) listener.onApiChange(e); });
        }

        @JavascriptInterface
        public void onCurrentSecond(double s) {
            mainHandler.post(() -> { if (listener != null) listener.onCurrentSecond(s); });
        }

        @JavascriptInterface
        public void onDuration(double d) {
            mainHandler.post(() -> { if (listener != null) listener.onDuration(d); });
        }
    }
}
