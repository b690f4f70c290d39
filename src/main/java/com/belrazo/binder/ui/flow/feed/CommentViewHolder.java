/*
 * Renders one comment message in a flow's feed as either rich text or an audio clip with a play
 * button, timer and progress bar, plus an optional to-do switch. setBaseObject wraps the message
 * in a CommentItem that holds the audio state, and it must run before bind, because bind and
 * updateAudioView read that wrapper. A play tap loads the media path and starts the shared
 * ProximityAudioPlayer singleton, registering this holder as its listener. The player's progress,
 * completion and stop callbacks then update the item's state and redraw the audio views. Changes
 * to the to-do switch are forwarded to an AudioCheckedChangeListener and recolour the switch
 * title.
 */
package com.belrazo.binder.ui.flow.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.audio2.ProximityAudioPlayer;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.pageview.comment.CommentItem;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.LayoutUtils;
import com.belrazo.binder.ui.vo.AudioState;

/**
 * Implementing PlaybackListener lets this holder be handed to the shared player, which then
 * reports progress, completion and stop for the clip this holder started.
 */
public class CommentViewHolder extends TodoViewHolder<Message2> implements ProximityAudioPlayer.PlaybackListener {

    private final static String TAG = CommentViewHolder.class.getSimpleName();
    private FlexibleRichTextView commentView;
    private ImageView playButton;
    private TextView timerText;
    private ProgressBar audioProgress;
    private ProgressBar sendingProgress;
    private LinearLayout audioLayout;
    /**
     * Wrapper of the bound message, rebuilt in setBaseObject; it carries the state, progress
     * percentage and remaining time that updateAudioView draws.
     */
    private CommentItem audioComment;
    /**
     * The item this holder started playing; null when nothing is playing, and cleared on
     * completion, stop, failed download or a second tap.
     */
    private CommentItem playingComment;
    /**
     * Stays null until the first play tap fetches the shared singleton, so cancelPlayback does
     * nothing before then.
     */
    private ProximityAudioPlayer audioPlayer;
    private final View todoOptionLayout;
    private BrandingSwitch todoSwitch;
    private TextView todoTitle;
    private AudioCheckedChangeListener checkedChangeListener;
    private RootViewClickListener rootViewClickListener;
    private ButtonClickListener buttonListener;

    /**
     * Zero here, like a null ellipsize, means bind leaves the text view's own setting untouched.
     */
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;

    public interface AudioCheckedChangeListener {
        void onTodoChecked(CompoundButton buttonView, boolean isChecked);
    }

    public interface ButtonClickListener {
        void onButtonClick(View v);
    }

    public interface RootViewClickListener {
        void onRootViewClick(View view);
    }

    public CommentViewHolder(Context context, View itemView, TodoActionListener onItemClickListener,
                             ButtonClickListener mxButtonListener, RootViewClickListener mxOnRootViewClickListener, View.OnClickListener onClickListener) {
        this(context, itemView, onItemClickListener, mxButtonListener, mxOnRootViewClickListener, onClickListener, false);
    }

    public CommentViewHolder(Context context, View itemView, TodoActionListener onItemClickListener,
                             ButtonClickListener mxButtonListener, RootViewClickListener mxOnRootViewClickListener, View.OnClickListener clickListener, boolean embedded) {
        super(context, itemView, onItemClickListener, embedded, !embedded);
        commentView = (FlexibleRichTextView)itemView.findViewById(R.id.tv_comment);
        commentView.setImgClickable(true);
        commentView.setTextColor(BinderAppDelegate.getColor(R.color.flow_text_color_1));
        commentView.setLinkTextColor(BinderAppDelegate.getColor(R.color.mxColorPrimary));
        commentView.setButtonStyle(FlexibleRichTextView.BUTTON_STYLE_FLOW);
        // Routes rich-text events: image taps hide the soft keyboard, button taps go to
        // buttonListener, text taps go to the root-view listener, and long presses are passed to
        // the row.
        FlexibleRichTextView.ViewClickListener listener = new FlexibleRichTextView.ViewClickListener() {

            @Override
            public void onImageClick(ImageView iv) {
                ActivityUtils.hideSoftKeyboard(CommentViewHolder.this.context, iv);
            }

            @Override
            public void onAttachmentClick(BBCodeAttachment attachment) {
            }

            @Override
            public void onButtonClick(View v) {
                // The field is read at click time; it is assigned at the end of the constructor,
                // after this listener is created, so it is set by the time a tap arrives.
                if (buttonListener != null) {
                    buttonListener.onButtonClick(v);
                }
            }

            @Override
            public void onTextClick(View view) {
                // Uses the constructor argument captured by this listener, not the
                // rootViewClickListener field.
                if (mxOnRootViewClickListener != null) {
                    mxOnRootViewClickListener.onRootViewClick(view);
                }
            }

            @Override
            public boolean onViewLongClick(View v) {
                // Forwards the long press to the whole row so that the row's own long-click
                // handling runs instead of the text view's.
                itemView.performLongClick();
                return true;
            }
        };
        commentView.setOnViewClickListener(listener);
        commentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemView.performLongClick();
                return true;
            }
        });
        audioLayout = (LinearLayout)itemView.findViewById(R.id.layout_audio);
        playButton = (ImageView)itemView.findViewById(R.id.iv_play_btn);
        sendingProgress = (ProgressBar)itemView.findViewById(R.id.pb_sending);
        audioProgress = (ProgressBar)itemView.findViewById(R.id.pb_audio_progressing);
        timerText = (TextView)itemView.findViewById(R.id.tv_timer_counter);
        // Some layouts may lack the to-do views, so every use of them below is null-checked.
        todoOptionLayout = (RelativeLayout) itemView.findViewById(R.id.layout_todo_option);
        todoSwitch = (BrandingSwitch) itemView.findViewById(R.id.btn_todo_switch);
        updateTodoVisibility();

        todoTitle = (TextView) itemView.findViewById(R.id.switch_todo_title);
        if (todoSwitch != null) {
            if (todoTitle != null) {
                // The initial title colour follows the switch's current checked state, before bind
                // sets that state from the flow.
                todoTitle.setTextColor(todoSwitch.isChecked() ? BinderAppDelegate.getColor(R.color.flow_todo_title_enable) : BinderAppDelegate.getColor(R.color.flow_todo_title_disable));
            }
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A real touch clears the inherited titleAlertEnabled flag; returning false
                    // lets the switch still handle the touch and toggle.
                    titleAlertEnabled = false;
                    return false;
                }
            });

            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // CompoundButton also fires this for a programmatic setChecked that changes
                    // the state, such as the one in bind, so the listener sees those changes too.
                    if (checkedChangeListener != null) {
                        checkedChangeListener.onTodoChecked(buttonView, isChecked);
                    }

                    if (todoTitle != null) {
                        todoTitle.setTextColor(isChecked ? BinderAppDelegate.getColor(R.color.flow_todo_title_enable) : BinderAppDelegate.getColor(R.color.flow_todo_title_disable));
                    }
                }
            });
        }

        buttonListener = mxButtonListener;
        rootViewClickListener = mxOnRootViewClickListener;
    }

    @Override
    public void setBaseObject(Message2 baseObject) {
        super.setBaseObject(baseObject);
        // Must run before bind, since bind and updateAudioView read audioComment without creating
        // it.
        audioComment = CommentItem.create(this.baseObject);
    }

    @Override
    public void bind(int position) {
        if (titleFocused && position == 0) {
            // the first item is not rebound while its title is focused
            return;
        }
        // The switch is synced to the flow's to-do flag before super.bind runs.
        if (flow != null && todoSwitch != null) {
            todoSwitch.setChecked(flow.isFlowTodo());
        }
        super.bind(position);
        if (baseObject != null) {
            Member actor = baseObject.getActor();
            bindActor(actor, baseObject.getCreatedTime());
            //check if comment has audio
            if (baseObject.hasMedia()) {
                // Audio rows hide the text view, and each tap toggles playback of this row's own
                // audioComment.
                audioLayout.setVisibility(View.VISIBLE);
                commentView.setVisibility(View.GONE);
                updateAudioView();
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playComment(view, audioComment);
                    }
                });
            } else {
                audioLayout.setVisibility(View.GONE);
                commentView.setVisibility(View.VISIBLE);
                // Only overrides set through setMaxLines or setEllipsize are applied; otherwise
                // the layout's values stay.
                if (maxLines != 0) {
                    commentView.setMaxLines(maxLines);
                }
                if (ellipsize != null) {
                    commentView.setEllipsize(ellipsize);
                }
                String comment = CommentUtils.getCommentText(baseObject);
                if (baseObject.isModified()) {
                    comment = comment + "";
                }
                commentView.setText(comment);
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {
    }

    /**
     * Draws the audio views for the current state. NORMAL shows the play icon and the full clip
     * length, sizes the bar from that length, and empties it. DOWNLOAD adds the sending spinner.
     * PLAYING shows the stop icon, the percentage and the remaining time. Any other state clears
     * the icon and text.
     */
    public void updateAudioView() {
        long commentTime = 0;
        if (audioComment != null) {
            commentTime = audioComment.getCommentTime();
        }
        if (sendingProgress != null) {
            // The spinner is hidden first, so only the DOWNLOAD branch leaves it showing.
            sendingProgress.setVisibility(View.GONE);
        }
        AudioState state = audioComment.getState();
        // A wrapper that has never had a state set is drawn as idle.
        if (state == null) {
            state = AudioState.NORMAL;
        }

        if (state == AudioState.NORMAL) {
            playButton.setImageResource(R.drawable.ic_feed_audio_play);
            String time = org.apache.commons.lang3.time.DateFormatUtils.format(commentTime, "");
            timerText.setText(time);
            ViewGroup.LayoutParams lp = audioProgress.getLayoutParams();
            // The bar's width scales with the clip's length, so longer clips get wider bubbles.
            lp.width = LayoutUtils.getMediaBubbleWidth(commentTime);
            audioProgress.setLayoutParams(lp);
            audioProgress.setProgress(0);
        } else if (state == AudioState.DOWNLOAD) {
            playButton.setImageResource(R.drawable.ic_feed_audio_play);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
            String time = org.apache.commons.lang3.time.DateFormatUtils.format(commentTime, "");
            timerText.setText(time);
            audioProgress.setProgress(0);
        } else if (state == AudioState.PLAYING) {
            playButton.setImageResource(R.drawable.ic_feed_audio_stop);
            audioProgress.setProgress(audioComment.getProgress());
            String time = org.apache.commons.lang3.time.DateFormatUtils.format((long)audioComment.getDuration(), "");
            timerText.setText(time);
        } else {
            playButton.setImageResource(0);
            timerText.setText("");
            audioProgress.setProgress(0);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tapping the clip that is already playing resets the player and returns the row to idle.
     * Otherwise any playback in the shared player is reset first, and this item is marked as
     * playing before its media download starts. When the download finishes, the file is played and
     * this holder becomes the listener.
     */
    private void playComment(View v, CommentItem item) {
        if (item != null) {
            audioPlayer = ProximityAudioPlayer.getInstance(BinderAppDelegate.getContext());

            // Both conditions must hold: this is the item this holder started, and the shared
            // player is still running.
            if (isCurrentlyPlaying(item)) {
                if (audioPlayer != null) {
                    audioPlayer.reset();
                }
                setAudioState(AudioState.NORMAL);
                playingComment = null;
            } else {
                // The singleton may be playing a clip started by another row, so it is reset
                // before this clip starts.
                if (isAudioPlaying()) {
                    if (audioPlayer != null) {
                        audioPlayer.reset();
                    }
                    stopPlaying();
                }
                // Set before the download finishes so that progress callbacks have an item to
                // update.
                playingComment = item;
                item.getComment().loadMediaPath(new Comment.ChangeListener() {

                    @Override
                    public void onDownloadCompleted(String requestId, String result) {
                        if (audioPlayer != null) {
                            audioPlayer.play(result);
                            audioPlayer.setPlayListener(CommentViewHolder.this);
                        }
                    }

                    @Override
                    public void onDownloadFailed(String requestId, int errorCode, String errorMessage) {
                        stopPlaying();
                    }

                    @Override
                    public void onDownloadProgress(String requestId, long bytes, long totalBytes) {
                        // Each download progress event switches the row to DOWNLOAD, which shows
                        // the spinner.
                        setAudioState(AudioState.DOWNLOAD);
                    }

                });
            }
        }
    }

    /**
     * Asks the shared singleton, so it is true even when another holder started the playback.
     */
    private boolean isAudioPlaying() {
        return ProximityAudioPlayer.getInstance(BinderAppDelegate.getContext()).isPlaying();
    }

    private boolean isCurrentlyPlaying(CommentItem item) {
        return playingComment != null && playingComment.equals(item) && ProximityAudioPlayer.getInstance(BinderAppDelegate.getContext()).isPlaying();
    }

    /**
     * Writes the state to audioComment, not playingComment, and redraws right away.
     */
    private void setAudioState(AudioState state) {
        audioComment.setState(state);
        updateAudioView();
    }

    /**
     * Does nothing unless this holder has a clip marked as playing.
     */
    private void stopPlaying() {
        if (playingComment != null) {
            setAudioState(AudioState.NORMAL);
            playingComment = null;
        }
    }

    /**
     * Stored only; it takes effect on the next bind of a text comment.
     */
    public void setMaxLines(final int maxLines) {
        this.maxLines = maxLines;
    }

    public void setEllipsize(final TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    @Override
    protected boolean isWritable() {
        // A null or read-only flow makes the row read-only even when canWrite is set.
        return canWrite && flow != null && !flow.isReadOnly();
    }

    @Override
    public void setWritable(final boolean isWritable) {
        super.setWritable(isWritable);
        // Re-evaluates the to-do option's visibility once the superclass has handled the new
        // value.
        updateTodoVisibility();
    }

    public void updateTodoVisibility() {
        if (todoOptionLayout != null) {
            // Shown only when writing is allowed and the to-do feature flag is enabled.
            todoOptionLayout.setVisibility((canWrite && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option)) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPlaybackCompleted() {
        setAudioState(AudioState.NORMAL);
        playingComment = null;
    }

    @Override
    public void onProgress(float duration, float position) {
        // The row is marked PLAYING on every tick, even when no item is tracked.
        setAudioState(AudioState.PLAYING);
        if (playingComment != null) {
            int progress = 0;
            // Within 400 of the end, the clip snaps to 100 percent with zero remaining instead of
            // being computed from the position.
            if (duration - position < 400) {
                progress = (int)(duration * 100 / duration);
                playingComment.setProgress(progress);
                playingComment.setDuration(duration - duration);
            } else {
                // For example, duration 10000 and position 2500 give 25 percent with 7500
                // remaining.
                progress = (int)(position * 100 / duration);
                playingComment.setProgress(progress);
                playingComment.setDuration(duration - position);
            }
            updateAudioView();
        }
    }

    @Override
    public void onPlaybackStopped() {
        setAudioState(AudioState.NORMAL);
        playingComment = null;
    }

    public void setAudioCheckedChangeListener(AudioCheckedChangeListener onCheckedChangeListener) {
        checkedChangeListener = onCheckedChangeListener;
    }

    /**
     * Acts only when this holder has obtained the player and the player is running; it stops and
     * resets the shared player, then returns the row to idle.
     */
    public void cancelPlayback() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.reset();
            }
            setAudioState(AudioState.NORMAL);
            playingComment = null;
        }
    }

}
