/*
 * Routes the chat add-file panel's actions to camera, gallery, contact, location, web note, web
 * clip, local file and binder pickers, and turns what they return into FlowCallback calls. Taps
 * arrive through the listener built in the constructor and handed to AddFileFragment. Each tap
 * starts one flow and then hides the panel. Results come back three ways: the host fragment
 * forwards onActivityResult and onRequestPermissionsResult, and Otto bus events arrive through
 * onSubscribeEvent. The constructor registers with the bus, so unregister must be called when the
 * host goes away. Several entry points return early once the host fragment has no activity.
 */
package com.belrazo.binder.ui.flow;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.entry.RepositoryListFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.location.LocationPickerFragment;
import com.belrazo.binder.ui.image.ImageSizeUtils.PhotoInfo;
import com.belrazo.binder.ui.image.ImageSizeUtils.ProcessDataInfo;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.pager2.PagerProvider;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.select.local.LocalFilePickerFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.CameraIntentHelper;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.GalleryIntents;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MediaPickResultHandler;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipper;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.parceler.Parcels;

/**
 * Each result goes straight to the callback field. After unregister sets that field to null,
 * results that still arrive are dropped without error.
 */
public class ChatFlowActions {
    private static final String TAG = ChatFlowActions.class.getSimpleName();
    /**
     * Built once in the constructor and given to each newly created panel, so a panel made here
     * reports its taps back into this object.
     */
    private AddFileFragment.OnAddFileListener buttonListener = null;
    /**
     * Cached panel fragment. It is either found in the R.id.layout_chat_buttons container or
     * created on first show, and it stays null until showFileSelector runs, which is why every
     * visibility check tests for null first.
     */
    private AddFileFragment chatButtons;
    private final Fragment fragment;
    /**
     * Not final because unregister clears it; every use checks it for null first.
     */
    private FlowCallback callback;
    private FileSelectorListener listener;
    /**
     * Set by setBinderId and read only by openLocation3. showFileSelector takes its own binderId
     * parameter, which shadows this field and leaves it unchanged.
     */
    private String binderId;

    public ChatFlowActions(Fragment originalFragment, FlowCallback callback, FileSelectorListener listener) {
        fragment = originalFragment;
        this.callback = callback;
        this.listener = listener;

        // This registration must be paired with unregister(); otherwise the bus keeps delivering
        // events here after the host fragment is gone.
        EventBus.getInstance().register(this);
        createButtonListener();
    }

    public void setBinderId(String id) {
        this.binderId = id;
    }

    /**
     * Maps each panel action id to one flow. The switch only starts pickers; what they return
     * comes back later through onActivityResult, permission results or bus events.
     */
    private void createButtonListener() {
        buttonListener = new AddFileFragment.OnAddFileListener(){
            @Override
            public void onAddFile(int actionId, View view, Bundle bundle) {

                switch (actionId) {
                    case 18:
                        takePhoto3();
                        break;
                    case 19:
                        takeVideo3();
                        break;
                    case 5:
                        openLocalStorage();
                        break;
                    case 21:
                        // shouldHandleFolder returns false in this class, so the repository list
                        // opens here unless a subclass overrides it. The panel's bundle is
                        // forwarded unchanged.
                        if (!shouldHandleFolder(fragment.getContext(), null)) {
                            ActivityUtils.startFragmentActivity(fragment.getContext(),
                                    ActivityNavigator.getActivityClass(8),
                                    RepositoryListFragment.class.getName(), bundle);
                        }
                        break;
                    // Request code 300 ties the editor's result to the case 300 branch of
                    // onActivityResult.
                    case 7:
                        // open the web note editor
                        WEditorFragment.startWebNoteEditor(fragment.getContext(), fragment,
                                300, null, null);
                        break;
                    case 4:
                        openLocalContact3();
                        break;
                    case 9:
                        openLocation3();
                        break;
                    case 11:
                        // nothing to do
                        break;
                    // Request code 301 ties the clipper's result to the case 301 branch of
                    // onActivityResult.
                    case 10:
                        //  Start Web Clipper
                        WebClipper.startWebClip(fragment, 301,
                                "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                        break;
                    // Closing tells the callback before the panel is hidden at the end of the
                    // listener.
                    case 6:
                        if (callback != null) {
                            callback.onFlowClosed();
                        }
                        break;
                    case 12:
                        importBinderPages();
                        break;
                    // Request code 7 has no branch in onActivityResult's switch, so the picked
                    // images reach only MediaPickResultHandler.
                    case 16:
                        GalleryIntents.pickImages(fragment.getContext(), fragment, 7);
                        break;
                    case 17:
                        pickVideos3();
                        break;
                    // Any id not listed is handed to the pager provider as a page type, with the
                    // app folder as downloads, MEET as the source and flattened set. Nothing
                    // happens if the factory or the provider is null.
                    default:
                        AppFactory factory = BinderAppDelegate.getInstance().getPushFactory();

                        if (factory != null) {
                            PagerProvider pagerProvider = factory.getPagerProvider();
                            if (pagerProvider != null) {
                                Bundle args = new Bundle();
                                args.putString("downloads", BinderAppDelegate.getInstance().getAppFolder());
                                args.putString("REQUEST_FROM", "MEET");
                                args.putBoolean("flattened", true);
                                pagerProvider.addPage(fragment.getContext(), actionId, args);
                            }
                        }
                        break;
                }

                // Runs after every branch, so the panel hides even for id 11, which does nothing
                // else.
                dismissFileSelector();
            }
        };
    }

    /**
     * The callback is cleared before the bus registration is dropped. Results that still arrive
     * through onActivityResult or the media handler are then discarded rather than delivered. The
     * panel and the listener are left as they are.
     */
    public void unregister() {
        callback = null;
        EventBus.getInstance().unregister(this);
    }

    /**
     * Handles three event ids and ignores all others. The casts assume each event carries the
     * types shown; a different type throws ClassCastException.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent e) {
        switch (e.getId()) {
            // Folder picks count only when the event's bundle has REQUEST_FROM set to MEET, the
            // value openLocalStorage and the default panel action pass. Events without a bundle
            // are ignored.
            case 123: {
                if (isFromMeet(e)) {
                    Folder2 folder = (Folder2) e.getData();
                    List<String> paths = (List<String>) e.getExtra();

                    if (callback != null) {
                        callback.onFolderFilesPicked(folder, paths);
                    }
                }
                break;
            }
            // Agent picks are forwarded with no source check and no null check on data or extra.
            case 183: {
                Device agent = (Device) e.getData();
                FileEntry entry = (FileEntry) e.getExtra();

                if (callback != null) {
                    callback.onAgentEntryPicked(agent, entry);
                }
                break;
            }
            // Id 184 matches the action_id that importBinderPages gives the binder selector. The
            // extra must be a Bundle holding binder_id.
            case 184:
                List<FileItem> files = (List<FileItem>) e.getData();
                String binderId = ((Bundle) e.getExtra()).getString("binder_id", null);

                // Both the list and the binder id must be present. An empty list still passes and
                // reaches the callback as an empty list, and each FileItem's entity is cast to
                // BinderFile.
                if (files != null && binderId != null) {
                    List<BinderFile> binderFiles = new ArrayList<>();
                    for (FileItem file : files) {
                        binderFiles.add((BinderFile) file.getEntity());
                    }

                    if (callback != null) {
                        callback.onBinderFilesPicked(binderId, binderFiles);
                    }
                } else {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                }
                break;
        }
    }

    /**
     * True only while the cached panel exists and is visible, so it is false before the first
     * show.
     */
    public boolean isFileSelectorShowing() {
        return (chatButtons != null && chatButtons.isVisible());
    }

    /**
     * The listener is told only when a visible panel is actually dismissed, so repeated calls give
     * a single onFileSelectorHidden.
     */
    public void dismissFileSelector() {
        if (chatButtons != null && chatButtons.isVisible()) {
            chatButtons.dismiss();

            if (listener != null) {
                listener.onFileSelectorHidden();
            }
        }
    }

    /**
     * Works as a toggle: a visible panel is dismissed, otherwise the panel is shown. The fragment
     * manager is searched first, so a panel already in the container is reused instead of a second
     * one being added.
     */
    public void showFileSelector(android.support.v4.app.FragmentManager fm, String binderId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }

        if (chatButtons != null && chatButtons.isVisible()) {
            chatButtons.dismiss();

            if (listener != null) {
                listener.onFileSelectorHidden();
            }
        } else {
            chatButtons = (AddFileFragment) FragmentUtils.findFragmentById(fm,
                    R.id.layout_chat_buttons);

            if (chatButtons == null) {
                chatButtons = AddFileFragment.newInstance(buttonListener, binderId, false);

                // Arguments from newInstance are extended in place before the fragment is added.
                // REQUEST_FROM is FLOW here, unlike the MEET tag used by the pickers.
                // current_binder_id is added only for a non-empty id.
                Bundle args = chatButtons.getArguments();
                args.putString("REQUEST_FROM", "FLOW");

                if (!TextUtils.isEmpty(binderId)) {
                    args.putString("current_binder_id", binderId);
                }

                FragmentUtils.addFragmentNoTag(fm, chatButtons, args, R.id.layout_chat_buttons);
            } else {
                // A panel found in the container is shown again; it is not given a new listener
                // here.
                chatButtons.show(fm, null);
            }

            // Fires on both the create path and the reuse path.
            if (listener != null) {
                listener.onFileSelectorShown();
            }
        }
    }

    /**
     * Handles this class's own request codes in the switch. Every result, including those already
     * handled, is then passed to MediaPickResultHandler, which reports media results through the
     * message callback below. The host fragment must forward all of its results here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        switch (requestCode) {
            case 301:
                 // A returned URL wins when both extras are present. A clip file is reported as a
                 // one-item list with no folder.
                 if (resultCode == Activity.RESULT_OK) {
                     if (data.getExtras().containsKey("web_url")) {
                         String url = data.getExtras().getString("web_url");

                        if (callback != null) {
                            callback.onUrlPicked(url, null);
                        }
                     } else if (data.getExtras().containsKey("web_clip_path")) {
                         String fn = data.getExtras().getString("web_clip_path");

                         if (callback != null) {
                             callback.onFolderFilesPicked(null, Arrays.asList(fn));
                         }
                     }
                 }
                 break;
            // Reads the picked contact's lookup key and fetches its vCard through the contacts
            // vCard URI. The card is written as a .vcf file in the user temp folder and reported
            // as a one-item list.
            case 135: { //CONTACTS
                if (data != null) {
                    Uri contactData = data.getData();
                    if (contactData != null) {
                        Cursor c = fragment.getActivity().getContentResolver().query(contactData, null,
                                null, null, null);
                        // When the cursor has no row, nothing is written and no callback is made.
                        if (c.moveToFirst()) {

                            String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                            try {
                                AssetFileDescriptor fd = fragment.getActivity().getContentResolver().
                                        openAssetFileDescriptor(uri, "r");
                                FileInputStream fis = fd.createInputStream();
                                // The stream is read to its end, so the declared length is not
                                // needed.
                                byte[] buf = org.apache.commons.io.IOUtils.toByteArray(fis);
                                String vcardstring = new String(buf);
                                // The file is named after the first card's formatted name, so a
                                // contact shown as Team Desk becomes Team Desk.vcf in the temp
                                // folder.
                                String vCardName = ezvcard.Ezvcard.parse(vcardstring).first().getFormattedName().getValue() + ".vcf";
                                String tmpFolder = BinderAppDelegate.getUserTmpFolder();
                                String vFile = tmpFolder + java.io.File.separator + vCardName;
                                // Canonical paths are compared so the file must land directly in
                                // the temp folder. A name such as ../x, or one containing a
                                // separator, resolves to a different parent and is refused with an
                                // IOException, which the catch below logs.
                                File vCardParent = new File(vFile).getCanonicalFile().getParentFile();
                                if (vCardParent == null || !vCardParent.equals(new File(tmpFolder).getCanonicalFile())) {
                                    throw new IOException("Invalid contact file name: " + vCardName);
                                }
                                // Passing false overwrites any existing file with the same name.
                                FileOutputStream mFileOutputStream = new FileOutputStream(vFile, false);
                                mFileOutputStream.write(vcardstring.toString().getBytes());
                                mFileOutputStream.close();
                                fis.close();

                                if (callback != null) {
                                    callback.onFolderFilesPicked(null, Arrays.asList(vFile));
                                }
                                Log.d(TAG, vcardstring);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "Upload contact error:", e);
                            }
                        }
                        // Closed whether or not a row was found.
                        c.close();
                    }
                }
                break;
            }
            // Only results that carry the create-web-note action are used. The file URI is turned
            // into a local path before it reaches the callback, with the file_name extra as the
            // name.
            case 300: {
                if (resultCode == Activity.RESULT_OK) {
                    String action = data.getAction();
                    if ("com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".equals(action)) {
                        Uri uri = data.getData();
                        String fileName = data.getExtras().getString("file_name");

                        if (callback != null) {
                            callback.onWebNotePicked(FileUriUtils.getFilePath(BinderAppDelegate
                                    .getContext(), uri), fileName);
                        }
                    }
                }
                break;
            }
            // Builds a Page holding only the item id and object id of the wrapped BinderPageVO.
            // Any other wrapped type, or no data, leaves page null.
            case 302: {
                Page page = null;

                if (data != null) {
                    Object po = Parcels.unwrap(data.getParcelableExtra("entity"));
                    if (po instanceof BinderPageVO) {
                        page = new Page();
                        page.setItemId(((BinderPageVO) po).getItemId());
                        page.setObjectId(((BinderPageVO) po).getObjectId());
                    }

                }

                //Make sure it is unlocked.
                MeetManager.getInstance().lockWebEditor(page, false);

                // The unlock above runs whatever the result code is, so a cancelled edit is
                // released too. An update is applied only on success, with the update action and a
                // URI, using that URI's path.
                if (resultCode == Activity.RESULT_OK) {
                    String action = data.getAction();
                    if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            MeetManager.getInstance().updateWebNote(page, uri.getPath());
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }

        // The handler receives the same request code, result code and data. Only message what 1012
        // with a bundle is acted on, and arg1 decides both the type of obj and the method it goes
        // to.
        MediaPickResultHandler.handleActivityResult(fragment.getContext(), new MediaPickResultHandler.OnResultCallback() {
            @Override
            public void onResult(Message msg) {
                switch (msg.what) {
                    case 1012: {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            if (msg.arg1 == 2) {
                                List<PhotoInfo> pics = (List<PhotoInfo>) msg.obj;
                                onPickPhotos2(pics);
                            } else if (msg.arg1 == 4) {
                                ProcessDataInfo pdInfo = (ProcessDataInfo) msg.obj;
                                onPickVideos2(pdInfo);
                            } else if (msg.arg1 == 5) {
                                ProcessDataInfo pdInfo = (ProcessDataInfo) msg.obj;
                                onTakeVideo(pdInfo);
                            } else if (msg.arg1 == 1) {
                                PhotoInfo photo = (PhotoInfo) msg.obj;
                                onTakePhoto(photo);
                            } else if (msg.arg1 == 8) {
                                PhotoInfo geo = (PhotoInfo) msg.obj;
                                onGeoLocation2(geo);
                            }
                        }
                        break;
                    }
                }
            }
        }, requestCode, resultCode, data);
    }

    /**
     * Each permission code reruns the opener that asked for it once the first result is granted. A
     * denial, or the empty result array Android returns when the request is interrupted, does
     * nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                     int[] grantResults) {
        switch (requestCode) {
            case 107: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLocalStorage();
                }
            }
            break;
            case 111: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // openLocation3 checks the location provider again first, so the retry may go
                    // to the provider rather than the picker.
                    openLocation3();
                }
            }
            break;
            case 108: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLocalContact3();
                }
            }
            break;
            default:
                break;
        }
    }

    private void openLocalStorage() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }

        // Without the permission, it is requested with code 107 and the picker opens only once it
        // is granted. Otherwise the picker opens directly.
        if (!KeyboardUtils
                .hasPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Request <READ_EXTERNAL_STORAGE> permission");
            fragment.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    107);
        } else {
            // The MEET tag here is the value that case 123 of onSubscribeEvent checks for.
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", "MEET");
            ActivityUtils.startFragmentActivity(fragment.getContext(),
                    ActivityNavigator.getActivityClass(8),
                    LocalFilePickerFragment.class.getName(), bundle);
        }
    }

    /**
     * Request code 5 has no branch in onActivityResult's switch, so the result arrives only
     * through MediaPickResultHandler.
     */
    private void pickVideos3(){
        if (isFragmentDestroyed()) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "pickVideos()");
        GalleryIntents.pickVideos(fragment, 5);
    }

    private void takePhoto3() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "takePhoto()");
        // The capture flag is set before launching and cleared in onTakePhoto. Request code 3 has
        // no switch branch, so the result reaches only MediaPickResultHandler.
        KeyboardUtils.setCaptureInProgress(true, fragment.getActivity());
        CameraIntentHelper.launchCamera(fragment, 3);
    }

    private void takeVideo3() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "takeVideo()");
        // The flag set here is cleared in onTakeVideo once the handler reports the capture.
        KeyboardUtils.setCaptureInProgress(true, fragment.getActivity());
        CameraIntentHelper.launchVideoCapture(fragment, 6);
    }

    /**
     * Opens the binder selector with files shown and both create and current binder hidden. Its
     * action_id of 184 is the bus event id that case 184 of onSubscribeEvent handles.
     */
    private void importBinderPages() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        Bundle args = new Bundle();
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 184);

        ActivityUtils.startFragmentActivityWithTag(fragment.getContext(),
                ActivityNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * Without READ_CONTACTS it asks with code 108, and onRequestPermissionsResult calls this again
     * on a grant. With the permission, the system contact picker returns through request code 135.
     */
    protected void openLocalContact3() {
        Log.d(TAG, "openLocalContact()");

        if (!KeyboardUtils.hasPermission(fragment.getActivity(), Manifest.permission.READ_CONTACTS)) {
            Log.i(TAG, "Request <READ_CONTACTS> permission");
            fragment.requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 108);
        } else {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
            contactPickerIntent.setData(ContactsContract.Contacts.CONTENT_URI);
            fragment.startActivityForResult(contactPickerIntent, 135);
        }
    }

    private void openLocation3() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "openLocation: original fragment is destroyed!!");
            return;
        }

        // A registered location provider handles the request for the current binder.
        if (AppSession.getLocationProvider() != null && !TextUtils.isEmpty(binderId)) {
            AppSession.getLocationProvider().openLocation(binderId, null);
        } else {
            Log.d(TAG, "openLocation()");
            // Without a provider or a binder id, this falls back to the picker behind the
            // fine-location permission. A missing permission is requested with code 111; otherwise
            // LocationPickerFragment starts with request code 10.
            if (!KeyboardUtils.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.i(TAG, "Request <ACCESS_FINE_LOCATION> permission");
                fragment.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        111);
            } else {
                ActivityUtils.startFragmentForResult(fragment.getContext(), fragment, 10,
                        ActivityNavigator.getActivityClass(8),
                        LocationPickerFragment.class.getName(), null, null);
            }
        }
    }

    /**
     * A null list is logged and dropped; an empty list is still forwarded.
     */
    private void onPickPhotos2(List<PhotoInfo> pics) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
        } else {
            if (callback != null) {
                callback.onPhotosPicked(pics);
            }
        }
    }

    private void onPickVideos2(ProcessDataInfo pdInfo) {
        if (pdInfo == null) return;

        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickVideos() - succeed");
        // A pick that gives only a content URI is copied into the download directory, so the
        // callback gets a file path and a null URI. A pick that already has a path is passed on
        // unchanged. The object is modified in place.
        if (TextUtils.isEmpty(pdInfo.filePath) && pdInfo.uri != null) {
            File output = FileUtils.copyUriToDirectory(BinderAppDelegate.getContext(),
                    pdInfo.uri, ClientProvider.getInstance().getDownloadDirectory());

            pdInfo.filePath = output.getAbsolutePath();
            pdInfo.uri = null;
        }

        if (callback != null) {
            callback.onVideoPicked(pdInfo);
        }
    }

    private void onTakeVideo(ProcessDataInfo pdInfo) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }

        // Cleared before the null check so that a capture returning nothing still resets the flag.
        KeyboardUtils.setCaptureInProgress(false, fragment.getActivity());
        if (pdInfo == null) return;

        // Same copy rule as onPickVideos2: a result with only a URI becomes a file in the download
        // directory.
        if (TextUtils.isEmpty(pdInfo.filePath) && pdInfo.uri != null) {
            File output = FileUtils.copyUriToDirectory(BinderAppDelegate.getContext(),
                    pdInfo.uri, ClientProvider.getInstance().getDownloadDirectory());

            pdInfo.filePath = output.getAbsolutePath();
            pdInfo.uri = null;
        }

        if (callback != null) {
            callback.onVideoPicked(pdInfo);
        }
    }

    private void onTakePhoto(PhotoInfo photo) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        // Cleared before the null check so a capture without a photo still resets the flag. A
        // photo is sent as a one-item list through the same callback as gallery picks.
        KeyboardUtils.setCaptureInProgress(false, fragment.getActivity());
        if (photo == null) return;

        if (callback != null) {
            callback.onPhotosPicked(Arrays.asList(photo));
        }
    }

    private void onGeoLocation2(PhotoInfo info) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onGeoLocation()");
        if (info == null) {
            Log.e(TAG, "Invalid parameters info=" + info);
        } else {
            // A display name for the location is resolved through PageUtils with the host activity
            // before the callback is made.
            String name = PageUtils.getLocationName(info, fragment.getActivity());

            if (callback != null) {
                callback.onGeoLocationPicked(info, name);
            }
        }
    }

    /**
     * A fragment without an activity counts as destroyed, so pickers are not started and results
     * are dropped in that state.
     */
    private boolean isFragmentDestroyed() {
        return fragment == null || fragment.getActivity() == null;
    }
    /**
     * False when the event has no bundle or when REQUEST_FROM is anything other than MEET.
     */
    private boolean isFromMeet(BusEvent e) {
        boolean fromMeet = false;

        if (e.getBundle() != null) {
            String requestFrom = e.getBundle().getString("REQUEST_FROM");
            fromMeet = "MEET".equals(requestFrom);
        }

        return fromMeet;
    }

    /**
     * Always returns false here, so case 21 opens the repository list. A subclass can override it
     * to take over folder handling.
     */
    public boolean shouldHandleFolder(Context context, Folder2 folder) {
        return false;
    }

    /**
     * Receives every picked item. Single files such as a vCard or a web clip arrive as one-item
     * path lists with a null folder.
     */
    public interface FlowCallback {
        void onFlowClosed();
        void onPhotosPicked(List<PhotoInfo> pics);
        void onVideoPicked(ProcessDataInfo pdInfo);
        void onWebNotePicked(String path, String fileName);
        void onUrlPicked(String url, String name);
        void onGeoLocationPicked(PhotoInfo info, String currentLocation);
        void onFolderFilesPicked(Folder2 folder, List<String> paths);
        void onAgentEntryPicked(Device appDevice, FileEntry entry);
        void onBinderFilesPicked(String binderId, List<BinderFile> files);
    }

    /**
     * showFileSelector and dismissFileSelector call these each time the panel is shown or hidden.
     */
    public interface FileSelectorListener {
        void onFileSelectorShown();
        void onFileSelectorHidden();
    }
}
