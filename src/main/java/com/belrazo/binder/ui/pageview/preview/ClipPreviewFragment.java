/*
 * A preview screen for a recorded clip, built from its fragment arguments. onCreate reads the clip
 * path, name and duration, and optionally a binder and folder, and shows an optional message
 * dialog. onViewCreated then reads the clip's metadata, writes a background image and a thumbnail
 * next to the file, shows the thumbnail and a duration and size line, and attaches the presenter.
 * A presenter exists only when a binder came in the arguments; it reports back through onClipSaved
 * and finishView. Back and discard delete the clip file.
 */
package com.belrazo.binder.ui.pageview.preview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseDialogFragment;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.MediaFileVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import org.parceler.Parcels;

/**
 * The screen of clip preview.
 */
public abstract class ClipPreviewFragment extends BaseFragment2 implements View.OnClickListener, BaseDialogFragment.DialogListener, ActionBarListenerProvider, ClipPreviewView {
    private static final String TAG = ClipPreviewFragment.class.getSimpleName();

    private ImageView thumbnailView;
    private Button shareButton;
    private Button discardButton;
    private TextView infoView;
    /**
     * initFromArguments creates this before any other use, so it is non-null from onCreate on;
     * extractMediaInfo adds length, size and image paths.
     */
    protected MediaFileVO clipInfo;

    /**
     * Non-null only when the "entity" argument unwraps to an ObjectItemVO; it decides whether a
     * presenter is created and whether onClipSaved navigates.
     */
    private Board2 binder = null;
    protected Folder2 folder = null;

    /**
     * Null when no binder was given, which is why every use checks it first.
     */
    protected ClipPreviewPresenter presenter;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be read first, because that creates clipInfo and the presenter used
        // later in the lifecycle.
        initFromArguments();

        String message = null;
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }
        // A non-empty "message" argument shows an OK dialog, with this fragment as the button
        // listener.
        if (message != null && !message.isEmpty()) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.OK, this);
            super.showDialog(builder.create(), "dialog_message");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Leaving with back deletes the recorded file before returning false.
        deleteClip();
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_clip_preview, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        infoView = (TextView) view.findViewById(R.id.tv_info);
        view.findViewById(R.id.image_play).setOnClickListener(this);
        shareButton = (Button) view.findViewById(R.id.clip_share_button);
        shareButton.setOnClickListener(this);
        discardButton = (Button) view.findViewById(R.id.clip_discard_button);
        discardButton.setOnClickListener(this);

        // Runs on the main thread, so one frame is decoded and two images are written before the
        // presenter attaches.
        prepareClip();

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching before super lets the presenter stop calling into views that are being torn
        // down.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is destroyed and dropped once, when the fragment itself is destroyed.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean root) {
        // The returned listener hands configuration to setupActionBar, which subclasses can
        // override.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                ClipPreviewFragment.this.setupActionBar(actionbar);
            }
        };
    }

    protected void setupActionBar(ActionBarView actionbar) {
        actionbar.hideLeftSwitcher();
        actionbar.setTitle(R.string.Preview);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.image_play) {
            // Opens the clip through a Uri from FileUriUtils, using the application context;
            // nothing happens when the path is empty.
            if (!TextUtils.isEmpty(clipInfo.getPath())) {
                ActivityUtils.openFile(BinderAppDelegate.getContext(), FileUriUtils.getUriForFile(BinderAppDelegate.getContext(), new File(clipInfo.getPath())));
            }
        } else if (id == R.id.clip_discard_button) {
            // Discard deletes the file and then closes the hosting activity.
            deleteClip();
            finishView();
        }
    }

    @Override
    public void finishView() {
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public void onClipSaved(BinderFile clip) {
        // The presenter calls this after a save; navigation with refresh happens only when both
        // the binder and the saved file are present.
        if (binder != null && clip != null) {
            ActivityNavigator.navigateToPageViewWithRefresh(getActivity(), binder, clip, true);
        }
    }

    private void deleteClip() {
        // forceDelete failures are only printed and not rethrown, so back and discard always
        // continue.
        if (clipInfo != null && !TextUtils.isEmpty(clipInfo.getPath())) {
            Log.i(TAG, "deleting clip: {}", clipInfo.getPath());
            try {
                org.apache.commons.io.FileUtils.forceDelete(new File(clipInfo.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Extracts the duration and size of the clip and saves its background and thumbnail images.
     *
     * @param clip the clip of the media.
     */
    private void extractMediaInfo(MediaFileVO clip) {
        String clipPath = clip.getPath();
        // clip stays unchanged when its path is empty or the file is missing.
        if (!TextUtils.isEmpty(clipPath)) {
            File clipFile = new File(clipPath);
            if (!clipFile.exists()) {
                return;
            }
            // Both generated images are written into the same directory as the clip.
            File cacheDir = clipFile.getParentFile();

            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(clipPath);
                String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    // Long.parseLong also throws NumberFormatException on null, so missing
                    // metadata leaves the length that came from the arguments.
                    long duration = Long.parseLong(durationStr);
                    clip.setLength(duration);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // note: in some weird situations, the frame at time 500ms maybe return null.
                // so, try to use the frame near this point.
                float time = 0.5f;
                // The first try is at 0.5 s, which is 500000 microseconds. If that frame is null,
                // time becomes -0.5, one more try is made at -500000, and since -0.5 <= 0 the loop
                // then falls back to the parameterless getFrameAtTime and exits. The loop body
                // therefore runs at most once.
                Bitmap bitmap = metadataRetriever.getFrameAtTime((int) (time * 1000 * 1000));
                while (bitmap == null) {
                    time--;
                    bitmap = metadataRetriever.getFrameAtTime((int) (time * 1000 * 1000));
                    if (time <= 0) {
                        if (bitmap == null) {
                            bitmap = metadataRetriever.getFrameAtTime();
                        }
                        break;
                    }
                }
                // Width, height and both images are produced only when some frame was obtained.
                if (bitmap != null) {
                    String widthStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    try {
                        // A missing or non-numeric width, or height below, becomes 1024.
                        int width = Integer.valueOf(widthStr);
                        clip.setWidth(width);
                    } catch (NumberFormatException e) {
                        clip.setWidth(1024);
                    }
                    String heightStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    try {
                        int height = Integer.valueOf(heightStr);
                        clip.setHeight(height);
                    } catch (NumberFormatException e) {
                        clip.setHeight(1024);
                    }

                    // The background and the thumbnail share one millisecond prefix, which pairs
                    // them and gives each run its own file names.
                    String prefix = String.valueOf(System.currentTimeMillis());

                    // save background
                    File backgroundFile = new File(cacheDir, prefix + "background" + ".jpg");
                    // calculateSize receives the clip size and a 1024 by 1024 bound; its result
                    // sets the saved width and height.
                    int[] backgroundSize = ImageSizeUtils.calculateSize(clip.getWidth(), clip.getHeight(),
                            1024, 1024);
                    String backgroundPath = ImageUtils.saveBitmap(bitmap, backgroundFile, backgroundSize[0], backgroundSize[1], 85);
                    clip.setBackgroundPath(backgroundPath);

                    // save thumbnail
                    File thumbnailFile = new File(clipFile.getParentFile(), prefix + "thumbnail" + ".jpg");
                    // The thumbnail uses the same calculation with a bound of 380 by 336.
                    int[] thumbnailSize = ImageSizeUtils.calculateSize(clip.getWidth(), clip.getHeight(),
                            380, 336);
                    String thumbnailPath = ImageUtils.saveThumbnail(bitmap, thumbnailFile, thumbnailSize[0], thumbnailSize[1], 90);
                    clip.setThumbnailPath(thumbnailPath);
                }
            } catch (Exception e) {
                // Any failure is logged, and clip keeps whatever fields were set before the
                // failure.
                Log.e(TAG, "createRecord()", e);
            } finally {
                try {
                    // Releasing in finally frees the retriever on every path once it has been
                    // created.
                    metadataRetriever.release();
                } catch (java.io.IOException e) {
                    Log.e(TAG, "createRecord()", e);
                }
            }
        }
    }

    private void initFromArguments() {
        // With no arguments, or missing keys, the clip gets length 0 and an empty name and path.
        clipInfo = new MediaFileVO();
        Bundle bundle = super.getArguments();
        if (bundle != null) {
            clipInfo.setLength(bundle.getLong("duration", 0));
            clipInfo.setName(bundle.getString("recordName", ""));
            clipInfo.setPath(bundle.getString("path", ""));
            // Only the object id is copied from the ObjectItemVO into a new Board2.
            Object obj = Parcels.unwrap(bundle.getParcelable("entity"));
            if (obj instanceof ObjectItemVO) {
                binder = new Board2();
                binder.setObjectId(((ObjectItemVO) obj).getObjectId());
            }
            obj = Parcels.unwrap(bundle.getParcelable("folder"));
            if (obj != null && obj instanceof BinderFolderVO) {
                folder = ((BinderFolderVO) obj).toEntity();
            }
        }

        if (binder != null) {
            // This is the only place a presenter is created; setChat binds it to the binder before
            // any save.
            presenter = new ClipPreviewPresenterImpl();
            presenter.setChat(binder);
            // The controller is looked up by the item id of the binder's user board; chatConfig
            // stays null when none is registered.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(binder.getUserBoard().getItemId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
    }

    private void prepareClip() {
        // Extraction must run before binding, so bindClipInfo sees the thumbnail path and the
        // length.
        extractMediaInfo(clipInfo);
        bindClipInfo();
    }

    /**
     * Set the data on the clip fragment.
     */
    private void bindClipInfo() {
        // Nothing is bound while the fragment is detached.
        if (clipInfo == null || super.isDetached()) {
            return;
        }
        // bind the thumbnail
        thumbnailView.setImageDrawable(Drawable.createFromPath(clipInfo.getThumbnailPath()));

        // set the info text
        String fileSizeStr = null;
        if (!TextUtils.isEmpty(clipInfo.getPath())) {
            File file = new File(clipInfo.getPath());
            if (file.exists()) {
                long fileSize = org.apache.commons.io.FileUtils.sizeOf(file);
                // byteCountToDisplaySize truncates by whole units; for example, 1,500,000 bytes
                // divided by 1,048,576 gives 1, shown as "1 MB".
                fileSizeStr = org.apache.commons.io.FileUtils.byteCountToDisplaySize(fileSize);
            }
        }
        if (TextUtils.isEmpty(fileSizeStr)) {
            // A missing or empty file shows a size of "0".
            fileSizeStr = "0";
        }
        // The text has the form "duration | size", with the duration formatted by KeyboardUtils.
        infoView.setText(String.format("%s | %s",
                KeyboardUtils.formatDuration(clipInfo.getLength()),
                fileSizeStr));
    }
}
