/*
 * Lets the user change their profile picture by taking a photo, picking one from the gallery, or
 * deleting the current one, and shows the result through the AvatarView callbacks. An
 * AvatarPresenterImpl is created and started in onCreate, bound to this fragment once the views
 * exist, unbound in onDestroyView and released in onDestroy. A camera or gallery result is sent to
 * a crop screen. The cropped bitmap is saved as three thumbnail sizes, whose paths go to the
 * presenter for upload. Deleting goes through the presenter, which then calls showInitials.
 */
package com.belrazo.binder.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BitmapUtils;
import com.belrazo.binder.ui.util.CameraIntentHelper;
import com.belrazo.binder.ui.util.GalleryIntents;
import com.belrazo.binder.ui.util.MediaPickResultHandler;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Profile avatar fragment
 */

public class ProfileAvatarFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider, AvatarView {
    private final static String TAG = ProfileAvatarFragment.class.getSimpleName();

    private MXAvatarImageView avatarView = null;
    private Button takePhotoButton = null;
    private Button pickPhotoButton = null;
    private Button deletePhotoButton = null;

    private AvatarPresenter presenter;

    /**
     * Absolute path of the file the camera writes to. It is set in onTakePhotoClicked before the
     * camera starts and read when the camera result (request code 3) arrives.
     */
    String photoTakenPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new AvatarPresenterImpl();
        // Started before any view exists; attachView follows in onViewCreated.
        presenter.start(null);

        icepick.Icepick.restoreInstanceState(this, savedInstanceState);

        Log.i(TAG, "onCreate(), mPhotoTakenPath={}", photoTakenPath);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i(TAG, "onSaveInstanceState(), mPhotoTakenPath={}", photoTakenPath);

        icepick.Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        // Unbinds the view while the presenter stays alive. AvatarPresenterImpl only refreshes the
        // view while one is attached.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Releasing unregisters the presenter's listener, and clearing the field makes the
            // later null checks in this class skip presenter calls.
            presenter.release();
            presenter = null;
        }
        if (avatarView != null) {
            avatarView.setAvatarPictureResource(0);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Change);
                actionbar.setBackButton(R.string.Back);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_avatar, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);

        takePhotoButton = (Button) view.findViewById(R.id.btn_take_photo);
        takePhotoButton.setOnClickListener(this);

        pickPhotoButton = (Button) view.findViewById(R.id.btn_pick_photo);
        pickPhotoButton.setOnClickListener(this);

        deletePhotoButton = (Button) view.findViewById(R.id.btn_delete_photo);
        deletePhotoButton.setOnClickListener(this);

        // Attached only after avatarView is looked up, because AvatarPresenterImpl.attachView
        // calls showAvatar at once, and showAvatar does nothing while avatarView is null.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_take_photo) {
            onTakePhotoClicked();
        } else if (id == R.id.btn_pick_photo) {
            onPickPhotoClicked();
        } else if (id == R.id.btn_delete_photo) {
            onDeletePhotoClicked();
        } else if (id == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", requestCode, resultCode);

        // Cancelled or failed results are ignored. The camera result (3) and the gallery result
        // (2) each lead to a crop screen, and the crop result then delivers the final image.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                // An empty path means no capture file was recorded, so no crop is started.
                if (!TextUtils.isEmpty(photoTakenPath)) {
                    CameraIntentHelper.cropImageFromPath(getActivity(),
                            this,
                            photoTakenPath);
                }

            } else if (requestCode == 2) {
                // The gallery returns the picked image as a URI in the result intent.
                CameraIntentHelper.cropImage(getActivity(),
                        this,
                        data.getData());

            } else if (requestCode == 6709) {
                Log.d(TAG, "crop completed");

                Bitmap photo;
                // The cropped image is read back as a bitmap from the crop output URI. If reading
                // fails, the error is logged and nothing is uploaded.
                try {
                    photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                            com.soundcloud.android.crop.Crop.getOutput(data));
                    onPhotoSelected(photo);

                } catch (IOException e) {
                    Log.e(TAG, "Error when get bitmap from data.", e);
                }
            }
        }
    }

    @Override
    public void showAvatar(Contact user) {
        // A null user yields a null picture URL and null initials. The 4x picture is the one
        // displayed.
        String avatar = null;
        if (user != null) {
            avatar = user.getPicture4x();
        }
        if (avatarView != null) {
            avatarView.setAvatarFromUrl(avatar,
                    user != null ? NameUtils.getInitials(user.getFirstName(), user.getLastName()) : null);
        }
    }

    @Override
    public void showInitials(Contact user) {
        if(avatarView != null) {
            String initials = null;
            if(user != null) {
                initials = NameUtils.getInitials(user.getFirstName(), user.getLastName());
            }
            // Shown after the avatar is deleted, with initials built from the first and last name.
            avatarView.setAvatarResourceWithText(0, initials);
        }
    }

    private void onPhotoSelected(Bitmap bmpSelected) {
        if (bmpSelected == null) {
            Log.e(TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
        } else {
            // The three thumbnails are saved in the order of the presenter's 1x, 2x and 4x
            // arguments.
            String avatar1x = BitmapUtils.save50Thumbnail(bmpSelected);
            String avatar2x = BitmapUtils.save100Thumbnail(bmpSelected);
            String avatar4x = BitmapUtils.save200Thumbnail(bmpSelected);

            if (presenter != null) {
                presenter.uploadAvatar(avatar1x, avatar2x, avatar4x);
            }
            // Recycled only after all three thumbnails are saved and the upload call has returned,
            // since the saves read this bitmap.
            ViewInjector.recycle(bmpSelected);
        }
    }

    private void onDeletePhotoClicked() {
        Log.d(TAG, "clickOnDeletePhoto()");

        // AvatarPresenterImpl.deleteAvatar throws if no view is attached. Button clicks arrive
        // between onViewCreated, which attaches the view, and onDestroyView, which detaches it.
        if (presenter != null) {
            presenter.deleteAvatar();
        }
    }

    private void onPickPhotoClicked() {
        Log.d(TAG, "clickOnPickPhoto");
        // Request code 2 is the one onActivityResult treats as a gallery pick.
        GalleryIntents.launchGallery(this,
                2);
    }

    private void onTakePhotoClicked() {
        Log.d(TAG, "clickOnTakePhoto()");
        // save the file path
        File photoFile = MediaPickResultHandler.createCaptureImageFile();
        // The path is stored before the camera starts so that the code-3 result can crop that
        // file. If the file could not be created, the camera is not launched.
        if (photoFile != null) {
            photoTakenPath = photoFile.getAbsolutePath();
            Log.i(TAG, "clickOnTakePhoto(), mPhotoTakenPath={}", photoTakenPath);
            CameraIntentHelper.startCameraCapture(this,
                    3,
                    CameraIntentHelper.getUriForFile(photoFile));
        } else {
            Log.e(TAG, "Failed to call createCaptureImageFile()");
        }
    }
}
