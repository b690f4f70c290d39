/*
 * Starts each way of adding content to a live meet and reports what comes back through
 * MeetFilePickerCallback. The sources are local files, gallery photos and videos, the camera, web
 * clips and notes, the docs repository, binder pages, desktop clips, location, the whiteboard and
 * options from the pager provider. Results arrive by three routes. Selector screens post
 * BusEvents, which onSubscribeEvent gets while this object is registered. Activity and permission
 * results land on the wrapped fragment and reach this class only through handleActivityResult and
 * handlePermissionResult. The current-place lookup in shareLocation feeds a made-up result back
 * into handleActivityResult. The constructor registers on EventBus and release unregisters and
 * drops the callback, after which every report is skipped.
 */
package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.agent.Analytics;
import com.belrazo.binder.ui.agent.BinderClipFragment;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.HasSettingsProvider;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.entry.RepositoryListFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.image.ImageSizeUtils.PhotoInfo;
import com.belrazo.binder.ui.image.ImageSizeUtils.ProcessDataInfo;
import com.belrazo.binder.ui.pager2.PagerProvider;
import com.belrazo.binder.ui.location.LocationPickerFragment;
import com.belrazo.binder.ui.location.FeedItem;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.select.local.LocalFilePickerFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.CameraIntentHelper;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.GalleryIntents;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MediaPickResultHandler;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipper;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.parceler.Parcels;

public class MeetFilePicker {
    private static final String TAG = MeetFilePicker.class.getSimpleName();
    /**
     * Every picker is started from this fragment, so its results land in that fragment's
     * onActivityResult and must be passed on here.
     */
    private final Fragment fragment;
    /**
     * Set to null by release. Every report checks it first, so results that arrive late are
     * dropped without error.
     */
    private MeetFilePickerCallback callback;

    /**
     * Built on the first showFileSelector call and then reused. The listener dismisses it after
     * any option is chosen.
     */
    private AddFileFragment fileSelector;
    private AddFileFragment.OnAddFileListener fileListener;
    /**
     * True while a permission request made by shareLocation is open. This lets a grant of request
     * 111 resume shareLocation instead of openLocation. It is cleared once shareLocation gets past
     * the permission check.
     */
    private boolean locationPending;

    public MeetFilePicker(Fragment originalFragment, MeetFilePickerCallback callback) {
        this.fragment = originalFragment;
        this.callback = callback;
        EventBus.getInstance().register(this);
    }

    public void release() {
        callback = null;
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getId()) {
            case 123: {
                if (isFromMeet(event)) {
                    Folder2 folder = (Folder2) event.getData();
                    // The extra is a list of file paths, and each path is reported in its own
                    // onFilePicked call. For example, three paths give three calls in list order.
                    List<String> fileList = (List<String>) event.getExtra();
                    for (int i = 0; i < fileList.size(); i++) {
                        if (callback != null) {
                            callback.onFilePicked(fileList.get(i));
                        }
                    }
                }
                break;
            }
            case 140: {
                List<FileItem> decoratedFiles = (List<FileItem>) event.getData();
                // The binder id comes from the extra Bundle under binder_id. If the file list or
                // the id is null, an error is logged and nothing is reported.
                String binderId = ((Bundle) event.getExtra()).getString("binder_id", null);
                if (decoratedFiles != null && binderId != null) {
                    List<BinderFile> files = new ArrayList<>();
                    for (FileItem decoratedFile : decoratedFiles) {
                        // Each FileItem is unwrapped to its entity and cast to BinderFile.
                        files.add((BinderFile) decoratedFile.getEntity());
                    }
                    if (callback != null) {
                        callback.onPagesImported(binderId, files);
                    }
                } else {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                }
                break;
            }
            case 160: {
                Device agent = (Device) event.getData();
                FileEntry entry = (FileEntry) event.getExtra();
                if (callback != null) {
                    callback.onAgentEntrySelected(agent, entry);
                }
                break;
            }
        }
    }

    /**
     * Shows the add-file selector for the meet binder's user board. It does nothing if the
     * fragment has lost its activity.
     */
    public void showFileSelector(FragmentManager fm) {
        if (isDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }

        if (fileSelector == null) {
            fileSelector = AddFileFragment.newInstance(getFileListener(),
                    MeetManager.getInstance().getMeetBinder().getUserBoard().getBoardId(), true);
        }

        // REQUEST_FROM=MEET is written into the arguments before every show. This is the same pair
        // that isFromMeet accepts on event 123.
        Bundle args = fileSelector.getArguments();
        args.putString("REQUEST_FROM", "MEET");
        fileSelector.setArguments(args);
        fileSelector.show(fm, null);
    }

    /**
     * Starts what an add-file option picks: the selector's options, and those of the meet chat's
     * add-file panel, which the meet screen hands here.
     */
    public AddFileFragment.OnAddFileListener getFileListener() {
        // Created once and then shared, so the selector and any other caller of this method use
        // the same listener object.
        if (fileListener == null) {
            fileListener = new AddFileFragment.OnAddFileListener() {
                @Override
                public void onAddFile(int id, View v, Bundle extras) {
                    switch (id) {
                        // local storage
                        case 5: {
                            openLocalStorage();
                            break;
                        }

                        // images
                        case 16: {
                            // The container flag picks the gallery call. Photos come back under
                            // request code 2 when the flag is on and code 7 when it is off.
                            if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_app_in_container)) {
                                GalleryIntents.pickPhotos(fragment.getContext(), fragment, 7);
                            } else {
                                GalleryIntents.pickPhotos(fragment, 2);
                            }
                            break;
                        }

                        // open camera
                        case 18: {
                            takePhoto();
                            break;
                        }

                        // video
                        case 17: {
                            pickVideos();
                            break;
                        }

                        // record video
                        case 19: {
                            takeVideo();
                            break;
                        }

                        // web page
                        case 10: {
                            WebClipper.startClipper(fragment, 301,
                                    "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                            break;
                        }

                        // web note
                        case 7: {
                            WEditorFragment.launch(fragment.getContext(), fragment, 300, null, null);
                            break;
                        }

                        // docs
                        case 21: {
                            // The SDK host gets the first chance to handle docs. Only when
                            // shareFolder returns false is the repository list opened, with the
                            // caller's extras copied and REQUEST_FROM added.
                            if (!shareFolder(fragment.getContext(), null)) {
                                Bundle args = new Bundle();
                                if (extras != null) {
                                    args.putAll(extras);
                                }
                                args.putString("REQUEST_FROM", "MEET");
                                ActivityUtils.startFragmentActivity(fragment.getContext(), ActivityNavigator.getActivityClass(8), RepositoryListFragment.class.getName(), args);
                            }
                            break;
                        }

                        // binder clip
                        case 11: {
                            Analytics.trackEvent(160);
                            // the desktop files picked there come back as event 160
                            Bundle clipArgs = new Bundle();
                            clipArgs.putInt("action_id", 160);
                            ActivityUtils.startFragmentActivity(fragment.getContext(), ActivityNavigator.getActivityClass(2), BinderClipFragment.class.getName(), clipArgs);
                            break;
                        }

                        // import old binder pages
                        case 12: {
                            importBinderPages();
                            break;
                        }

                        // location
                        case 9: {
                            openLocation();
                            break;
                        }

                        case 6: {
                            if (callback != null) {
                                callback.onWhiteboardPicked();
                            }
                            break;
                        }
                        // Any id not listed above goes to the pager provider, if the push factory
                        // supplies one. The provider gets the app folder under downloads, the meet
                        // tag and flattened=true.
                        default: {
                            AppFactory factory = BinderAppDelegate.getInstance().getPushFactory();
                            if (factory != null) {
                                PagerProvider provider = factory.getPagerProvider();
                                if (provider != null) {
                                    Bundle args = new Bundle();
                                    args.putString("downloads", BinderAppDelegate.getInstance().getAppFolder());
                                    args.putString("REQUEST_FROM", "MEET");
                                    args.putBoolean("flattened", true);
                                    provider.addPage(fragment.getContext(), id, args);
                                }
                            }
                            break;
                        }
                    }
                    // Runs after every option, unknown ids included. If the selector was never
                    // built, nothing is dismissed.
                    if (fileSelector != null) {
                        fileSelector.dismiss();
                    }
                }
            };
        }
        return fileListener;
    }

    /**
     * Processes the results of the pickers and editors started from this helper.
     *
     * @param data The incoming data.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the request codes started here by code: 132 local file, 300 web note, 301 web
        // clip and 302 web note edit. Then it always passes the same result to
        // MediaPickResultHandler, which decodes media and location picks. Nothing is handled once
        // the fragment has no activity.
        if (isDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        switch (requestCode) {
            case 132: {
                // Request 132 comes from the GET_CONTENT picker in openLocalStorage. A cancelled
                // pick carries no uri and is ignored.
                Uri uri = data != null ? data.getData() : null;
                if (uri != null) {
                    String fileName = null;
                    String scheme = uri.getScheme();
                    // For a content uri, the display name is read through the resolver and cut to
                    // its last separator segment, so "docs/report.pdf" becomes "report.pdf". A
                    // file uri uses its last path segment. Any other scheme, or a name that could
                    // not be found, falls back to a random UUID that has no extension.
                    if ("content".equals(scheme)) {
                        fileName = FileUriUtils.getFileName(uri, fragment.getActivity().getContentResolver());
                        if (fileName != null && fileName.contains(File.separator)) {
                            String[] list = fileName.split(File.separator);
                            fileName = list[list.length - 1];
                        }
                    } else if ("file".equals(scheme)) {
                        fileName = uri.getLastPathSegment();
                    }

                    if (fileName == null) {
                        Log.d(TAG, "use UUID as file name");
                        fileName = UUID.randomUUID().toString();
                    }
                    // The content is copied into the client download directory under that name,
                    // and the absolute path of the copy is what gets reported.
                    File file = new File(ClientProvider.getInstance().getDownloadDirectory(), fileName);
                    FileUtils.copyUriToFile(fragment.getContext(), uri, file);
                    Log.d(TAG, "pick file, uri=" + uri + ", name=" + file.getName());
                    if (callback != null) {
                        callback.onFilePicked(file.getAbsolutePath());
                    }
                }
                break;
            }
            case 300:
                // Only the create-web-note action is reported, with file_name taken from the
                // editor's extras.
                if (resultCode == Activity.RESULT_OK) {
                    String action = data.getAction();
                    if ("com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(action)) {
                        Uri uri = data.getData();
                        String fileName = data.getExtras().getString("file_name");
                        if (callback != null) {
                            callback.onWebNotePicked(FileUriUtils.getFilePath(BinderAppDelegate.getContext(), uri), fileName);
                        }
                    }
                }
                break;
            case 301:
                if (resultCode == Activity.RESULT_OK) {
                    // Request 301 comes from the web clipper started by option 10. A web_url extra
                    // is checked first and reported as a web page with the branded Web_Page string
                    // as its title. Otherwise a web_clip_path is reported as a plain file.
                    if (data.getExtras().containsKey("web_url")) {
                        String url = data.getExtras().getString("web_url");
                        if (callback != null) {
                            callback.onWebPagePicked(url, BinderAppDelegate.getBrandedString(R.string.Web_Page));
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String filePath = data.getExtras().getString("web_clip_path");
                        if (callback != null) {
                            callback.onFilePicked(filePath);
                        }
                    }
                }
                break;
            case 302: {
                // 302 is not started here. lockWebEditor(page, false) runs for every 302 result
                // whatever the result code. page is null when the entity extra is missing or not a
                // BinderPageVO.
                Page page = null;
                if (data != null) {
                    Object object = Parcels.unwrap(data.getParcelableExtra("entity"));
                    if (object instanceof BinderPageVO) {
                        page = new Page();
                        page.setItemId(((BinderPageVO) object).getItemId());
                        page.setObjectId(((BinderPageVO) object).getObjectId());
                    }
                }
                MeetManager.getInstance().lockWebEditor(page, false);
                // The web note is updated only for a RESULT_OK UPDATE_WEB_NOTE result that has a
                // uri. The page may still be null at this point.
                if (resultCode == Activity.RESULT_OK) {
                    String action = data.getAction();
                    if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            MeetManager.getInstance().updateWebNote(page, FileUriUtils.getFilePath(BinderAppDelegate.getContext(), uri));
                        }
                    }
                }
                break;
            }
        }

        // Called for every request code, including the ones handled above. It reports through a
        // Message with what 1012, and arg1 tells which kind of pick produced msg.obj.
        MediaPickResultHandler.handleActivityResult(fragment.getContext(), new MediaPickResultHandler.OnResultCallback() {
            @Override
            public void onResult(Message msg) {
                switch (msg.what) {
                    case 1012: {
                        Bundle bundle = msg.getData();
                        // The bundle must be non-null for the result to be used, even though the
                        // payload itself is read from msg.obj.
                        if (bundle != null) {
                            // arg1 sets the type of msg.obj: 2 is a PhotoInfo list, 4 and 5 are a
                            // ProcessDataInfo for a picked and a recorded video, 1 and 6 are a
                            // single camera PhotoInfo, and 8 is a PhotoInfo used as a location.
                            if (msg.arg1 == 2) {
                                List<PhotoInfo> pics = (List<PhotoInfo>) msg.obj;
                                onPickPhotos(pics);
                            } else if (msg.arg1 == 4) {
                                ProcessDataInfo clip = (ProcessDataInfo) msg.obj;
                                onPickVideos(clip);
                            } else if (msg.arg1 == 5) {
                                ProcessDataInfo clip = (ProcessDataInfo) msg.obj;
                                onTakeVideo(clip);
                            } else if (msg.arg1 == 1 || msg.arg1 == 6) {
                                PhotoInfo pic = (PhotoInfo) msg.obj;
                                onTakePhoto(pic);
                            } else if (msg.arg1 == 8) {
                                PhotoInfo location = (PhotoInfo) msg.obj;
                                onGeoLocation(location);
                            }
                        }
                        break;
                    }
                }
            }
        }, requestCode, resultCode, data);
    }

    /**
     * Resumes an action after its permission is granted. Only the first grant result is checked. A
     * denial or an empty result array does nothing, and any other request code is ignored.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 107:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLocalStorage();
                }
                break;
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A request from shareLocation resumes shareLocation. One from openLocation
                    // resumes openLocation.
                    if (locationPending) {
                        shareLocation();
                    } else {
                        openLocation();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE first, and handlePermissionResult calls this method again
     * once it is granted. With the container flag on, the system GET_CONTENT picker opens for
     * openable local content and returns under request 132. With the flag off, the in-app
     * LocalFilePickerFragment opens tagged with REQUEST_FROM=MEET.
     */
    private void openLocalStorage() {
        if (isDestroyed()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }

        if (KeyboardUtils.shouldRequestPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Request <READ_EXTERNAL_STORAGE> permission");
            fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    107);
        } else {
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_app_in_container)) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                fragment.startActivityForResult(intent, 132);
            } else {
                Bundle args = new Bundle();
                args.putString("REQUEST_FROM", "MEET");
                ActivityUtils.startFragmentActivity(fragment.getContext(), ActivityNavigator.getActivityClass(8),
                        LocalFilePickerFragment.class.getName(), args);
            }
        }
    }

    private void pickVideos() {
        if (isDestroyed()) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "pickVideos()");
        GalleryIntents.pickVideos(fragment, 5);
    }

    private void takePhoto() {
        if (isDestroyed()) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "takePhoto()");
        // Marks a camera launch as pending. onTakePhoto and onTakeVideo clear the mark when the
        // result comes back.
        KeyboardUtils.setCameraPending(true, fragment.getActivity());
        CameraIntentHelper.launchCamera(fragment, 3);
    }


    private void takeVideo() {
        if (isDestroyed()) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "takeVideo()");
        KeyboardUtils.setCameraPending(true, fragment.getActivity());
        CameraIntentHelper.launchVideoCapture(fragment, 6);
    }

    /**
     * Opens the binder selector with files shown and the create and current binder entries hidden.
     * action_id 140 matches the case 140 handler in onSubscribeEvent, which receives the chosen
     * pages.
     */
    private void importBinderPages() {
        if (isDestroyed()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("show_files", true);
        bundle.putBoolean("show_create_binder", false);
        bundle.putBoolean("show_current_binder", false);
        bundle.putInt("action_id", 140);
        ActivityUtils.startFragmentActivity(fragment.getContext(), ActivityNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
    }

    private void openLocation() {
        if (isDestroyed()) {
            Log.w(TAG, "openLocation: original fragment is destroyed!!");
            return;
        }

        // An SDK location provider with a user board takes precedence and needs no permission
        // here. Otherwise ACCESS_FINE_LOCATION is requested under 111, or the in-app
        // LocationPickerFragment opens for request 10.
        Board userBinder = MeetManager.getInstance().getMeetBinder().getUserBoard();
        if (AppSession.getLocationProvider() != null && userBinder != null) {
            AppSession.getLocationProvider().openLocation(userBinder.getBoardId(), null);
        } else {
            Log.d(TAG, "openLocation()");
            if (KeyboardUtils.shouldRequestPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.i(TAG, "Request <ACCESS_FINE_LOCATION> permission");
                fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        111);
            } else {
                // Launch the place picker
                ActivityUtils.startFragmentActivityForResult(fragment.getContext(),
                        fragment, 10, ActivityNavigator.getActivityClass(8), LocationPickerFragment.class.getName(), null, null);
            }
        }
    }

    /**
     * Reports each photo in the list through its own onFilePicked call. A null list is logged, and
     * an empty list reports nothing.
     */
    private void onPickPhotos(List<PhotoInfo> pics) {
        if (isDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }

        for (int i = 0; i < pics.size(); i++) {
            PhotoInfo info = pics.get(i);
            if (callback != null) {
                callback.onFilePicked(info.filePath);
            }
        }
    }

    private void onPickVideos(ProcessDataInfo info) {
        if (info == null) {
            return;
        }

        if (isDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        // Copy content URIs into the download directory so a file path is available
        if (TextUtils.isEmpty(info.filePath) && info.uri != null) {
            File file = FileUtils.copyUriToDirectory(fragment.getContext(), info.uri,
                    ClientProvider.getInstance().getDownloadDirectory());
            // The uri is cleared after the copy, so the callback gets a path only. Unlike the
            // camera handlers, this path never touches the camera-pending mark.
            info.filePath = file.getAbsolutePath();
            info.uri = null;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        if (callback != null) {
            callback.onVideoPicked(info);
        }
    }

    private void onTakeVideo(ProcessDataInfo info) {
        if (isDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }

        // The mark is cleared before the null check, so a capture that returns no info still
        // clears it, as long as the fragment is alive.
        KeyboardUtils.setCameraPending(false, fragment.getActivity());
        if (info == null) {
            return;
        }

        // A recorded video that came back only as a content uri is copied into the download
        // directory, the same way as in onPickVideos.
        if (TextUtils.isEmpty(info.filePath) && info.uri != null) {
            File file = FileUtils.copyUriToDirectory(fragment.getContext(), info.uri,
                    ClientProvider.getInstance().getDownloadDirectory());
            info.filePath = file.getAbsolutePath();
            info.uri = null;
        }

        if (callback != null) {
            callback.onVideoPicked(info);
        }
    }

    private void onTakePhoto(PhotoInfo info) {
        if (isDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        KeyboardUtils.setCameraPending(false, fragment.getActivity());
        if (info == null) {
            return;
        }

        if (callback != null) {
            callback.onFilePicked(info.filePath);
        }
    }

    private void onGeoLocation(PhotoInfo info) {
        if (isDestroyed()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onGeoLocation()");
        if (info == null) {
            Log.e(TAG, "Invalid parameters info=" + info);
            return;
        }

        // The place name comes from PageUtils and is passed along with the location info.
        String fileName = PageUtils.getLocationName(info, fragment.getActivity());

        if (callback != null) {
            callback.onLocationPicked(info, fileName);
        }
    }

    /**
     * True once the fragment is gone or detached from its activity. Entry points check this first
     * and return without reporting.
     */
    private boolean isDestroyed() {
        return fragment == null || fragment.getActivity() == null;
    }

    /**
     * A missing bundle or any REQUEST_FROM value other than MEET yields false.
     */
    private boolean isFromMeet(BusEvent event) {
        boolean fromMeet = false;
        if (event.getBundle() != null) {
            String eventFrom = event.getBundle().getString("REQUEST_FROM");
            fromMeet = "MEET".equals(eventFrom);
        }
        return fromMeet;
    }

    /**
     * Returns true when the SDK host handles adding sharing files itself.
     */
    public boolean shareFolder(Context context, Folder2 folder) {
        // Records the folder (null for the docs option) against the meet binder as the current
        // folder. It then looks up the SDK session controller under the meet session key. If that
        // controller has an add-sharing-files listener, the listener is fired with nulls and true
        // is returned, so the caller skips its own repository screen.
        AppSession.setCurrentFolder(MeetManager.getInstance().getMeetBinder(), folder);
        boolean ret = false;
        MeetSessionControllerImpl meetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetController != null && meetController.getAddSharingFilesActionListener() != null) {
            meetController.getAddSharingFilesActionListener().onAction(null, null);
            ret = true;
        }
        return ret;
    }

    /**
     * Sends the current place without a picker. If the permission is missing, it is requested and
     * this method runs again once it is granted. With the permission, the map component looks up
     * the current place, and a success is sent back into handleActivityResult as request 10. That
     * is the same code the location picker uses, so both routes are handled by
     * MediaPickResultHandler.
     */
    public void shareLocation() {
        Context context = fragment.getContext();
        // Without the permission, it is requested and locationPending is set, so a grant resumes
        // here and not in openLocation.
        if (KeyboardUtils.shouldRequestPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Request <ACCESS_FINE_LOCATION> permission");
            locationPending = true;
            fragment.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    111);
        } else {
            if (fragment instanceof BaseView) {
                ((BaseView) fragment).hideLoading();
            }
            locationPending = false;

            HasSettingsProvider factory = BinderAppDelegate.getInstance().getUiFactory();
            if (factory != null) {
                factory.getMapComponent().loadCurrentPlace(context, new Callbacks.Callback() {

                    @Override
                    public void onCompleted(Object response) {
                        handlePlace((FeedItem) response);
                    }

                    // Wraps the place in an Intent under the place extra, so it looks like a
                    // RESULT_OK result from the location picker.
                    public void handlePlace(FeedItem response) {
                        if (fragment instanceof BaseView) {
                            ((BaseView) fragment).hideProgress();
                        }

                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("place", response);
                        i.putExtras(bundle);

                        handleActivityResult(10, Activity.RESULT_OK, i);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "errorCode:" + errorCode + ", message:" + message);
                        if (fragment instanceof BaseView) {
                            ((BaseView) fragment).hideProgress();
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives every result this helper collects. Each kind of content has its own method, and
     * every call runs only while the helper is not released.
     */
    public interface MeetFilePickerCallback {
        void onWhiteboardPicked();

        void onAgentEntrySelected(Device agent, FileEntry entry);

        void onLocationPicked(PhotoInfo info, String fileName);

        void onVideoPicked(ProcessDataInfo info);

        void onPagesImported(String binderId, List<BinderFile> files);

        void onFilePicked(String filePath);

        void onWebPagePicked(String url, String title);

        /**
         * mWebNotePath is the local path resolved from the editor's result uri. fileName is the
         * file_name extra.
         */
        void onWebNotePicked(String mWebNotePath, String fileName);
    }

}
