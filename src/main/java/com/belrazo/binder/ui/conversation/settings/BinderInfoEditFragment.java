/*
 * Screen for editing a binder's cover, name and description, split into view and presenter: this
 * fragment implements BinderInfoEditView and delegates every change to a
 * BinderInfoEditPresenterImpl. onCreate unwraps a UserBinderVO from the "vo" argument, converts it
 * to a Board and initializes the presenter; onViewCreated binds the views and then attaches
 * itself, after which the presenter's change callbacks render through showBinder. Tapping a row
 * opens a child editor: the cover chooser is registered with request code 103, and results
 * arriving in onActivityResult with codes 101 to 103 are handled as new covers. The description
 * editor reports back by calling setDescription on this fragment, its target.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.resource.ResourceUri;
import com.belrazo.binder.ui.timeline.widgets.CoverChooseFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.GalleryIntents;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class BinderInfoEditFragment
        extends BaseFragment3<BinderInfoEditPresenter>
        implements View.OnClickListener, ActionBarListenerProvider, BinderInfoEditView{
    /**
     * Board converted from the "vo" argument; stays null when there are no arguments or the
     * unwrapped object is not a UserBinderVO. It must be non-null for the presenter to create its
     * interactor, which attachView in onViewCreated requires, and openNameEditor reads its name.
     */
    private Board binder;
    protected BinderCoverContainer coverContainer;
    private TextView nameView;
    private RelativeLayout coverLayout;
    private TextView descriptionView;
    public BinderInfoEditFragment() {
        // Required empty public constructor
    }

    /**
     * Always shows a back button and the Edit title, whether or not this is the root view.
     */
    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Back);
                actionbar.setTitle(getString(R.string.Edit));
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Parcels.unwrap restores the object wrapped with Parceler; the instanceof check also
            // rejects a null result.
            Object binderVO = Parcels.unwrap(getArguments().getParcelable("vo"));
            if (binderVO instanceof UserBinderVO) {
                binder = ((UserBinderVO) binderVO).toEntity();
            }
        }

        // The presenter is created and initialized before any view exists; it is attached only in
        // onViewCreated, once the views it renders into have been found.
        presenter = new BinderInfoEditPresenterImpl();
        presenter.initialize(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_binder_info_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coverLayout = (RelativeLayout) view.findViewById(R.id.layout_binder_cover);
        coverLayout.setOnClickListener(this);

        coverContainer = (BinderCoverContainer) view.findViewById(R.id.binder_cover);
        nameView = (TextView) view.findViewById(R.id.tv_binder_name);
        view.findViewById(R.id.layout_binder_name).setOnClickListener(this);
        descriptionView = (TextView) view.findViewById(R.id.tv_description);
        view.findViewById(R.id.layout_description).setOnClickListener(this);

        // Attaching last matters: attachView subscribes to the binder, and the load callback calls
        // showBinder, which needs the fields above to be set.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * The cover and name come from the Board passed in, but the description is read from the
     * presenter, which takes it from the interactor's copy of the binder. An empty description
     * falls back to the Description string as a placeholder. The null checks skip views that have
     * not been bound yet.
     */
    @Override
    public void showBinder(Board binder) {
        if (coverContainer != null) {
            coverContainer.setShowBackground(false);
            coverContainer.setBinderCover(binder);
        }
        if (nameView != null) {
            nameView.setText(BinderUtils.getChatDisplayTitle(binder));
        }

        String description = presenter.getDescription();
        if(descriptionView != null) {
            if(!TextUtils.isEmpty(description))
                descriptionView.setText(description);
            else
                descriptionView.setText(getString(R.string.Description));
        }
    }

    /**
     * Only error code 2050 shows the "file not supported" alert; every other code and the message
     * are ignored. handleCoverResult also uses 2050 when a result carries no URI.
     */
    @Override
    public void showError(int errorCode, String errorMessage) {
        if (errorCode == 2050) {
            MXAlertDialog.showMessageAlert(getContext(), getString(R.string.file_not_support), null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.layout_binder_cover)
            openCoverPicker();
        else if(id == R.id.layout_binder_name)
            openNameEditor();
        else if(id == R.id.layout_description)
            openDescriptionEditor();
        else if(R.id.btn_left_text == id)
            closeEditor();
    }

    /**
     * The chooser is given this fragment as target with request code 103, one of the three codes
     * handleCoverResult accepts.
     */
    private void openCoverPicker() {
        Fragment targetFragment = Fragment.instantiate(getActivity(), CoverChooseFragment.class.getName(), null);
        targetFragment.setTargetFragment(this, 103);
        ActivityUtils.showFragment(getActivity(), targetFragment, null, false);
    }

    /**
     * An empty or null description is passed as "", and DescriptionEditFragment reads it back
     * under the "description" key. Because this fragment is its target, that editor's Done calls
     * setDescription here.
     */
    private void openDescriptionEditor() {
        String description = presenter.getDescription();
        description = TextUtils.isEmpty(description)? "":description;

        DescriptionEditFragment descEditFragment = new DescriptionEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("description", description);
        descEditFragment.setTargetFragment(this, 0);
        ActivityUtils.showFragmentWithTag(getActivity(), descEditFragment, bundle, true, "BinderDescriptionEditorFragment");
    }

    /**
     * Passes the current name under "binder_name"; binder must be non-null here or getName throws.
     */
    private void openNameEditor() {
        BinderNameEditFragment nameEditFragment = new BinderNameEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("binder_name", binder.getName());
        nameEditFragment.setTargetFragment(this, 0);
        ActivityUtils.showFragmentWithTag(getActivity(), nameEditFragment, bundle, true, "BinderNameEditorFragment");
    }

    /**
     * Only RESULT_OK results are forwarded; cancelled picks are dropped silently.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            handleCoverResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns a picked image into a cover: checks the result, closes the chooser, resolves the URI
     * to a file path, previews it in the cover view, then asks the presenter to upload it.
     */
    private void handleCoverResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.e("binder_info_edit_fragment", "onChooseBinderCoverResult(), requestCode={}, resultCode={}, data={}", requestCode, resultCode, data);
            return;
        }
        String coverFilePath = null;
        // Request codes 101, 102 and 103 count as cover picks and first dismiss the chooser
        // through ActivityUtils; any other code returns without touching the view.
        if(requestCode == 101
                || requestCode == 102
                || requestCode == 103) {
            ActivityUtils.dismiss(getActivity());
        } else {
            return;
        }

        // A result without a URI is reported as error 2050, which shows the "file not supported"
        // alert.
        Uri uri = data.getData();
        if (uri == null) {
            showError(2050, "");
        } else {
            String scheme = uri.getScheme();
            Log.i("binder_info_edit_fragment", "onActivityResult(), scheme = " + scheme);
            if (scheme != null) {
                if (scheme.equals("content")) {
                    coverFilePath = GalleryIntents.getPath(BinderAppDelegate.getContext(), uri);
                } else {
                    coverFilePath = uri.getPath();
                }
            } else {
                coverFilePath = uri.getPath();
            }

            Log.i("binder_info_edit_fragment", "onActivityResult(), path = " + coverFilePath);
            // The cover view is updated locally before the upload starts; the "binder_cover_image"
            // extra, possibly null, is passed as the cover name. An empty path is only logged.
            if (!TextUtils.isEmpty(coverFilePath)) {
                coverContainer.setCoverUri(Uri.parse(ResourceUri.FILE.toUri(coverFilePath)));
                String coverName = data.getStringExtra("binder_cover_image");
                setCover(coverFilePath, coverName);
            } else {
                Log.w("binder_info_edit_fragment", "onActivityResult(), path is empty");
            }
        }
    }

    /**
     * Forwards the new text to the presenter without touching descriptionView; the text view
     * changes only when showBinder runs again.
     */
    public void setDescription(String description) {
        if(presenter != null)
            presenter.setDescription(description);
    }
    /**
     * Unlike the description, the name view is updated right away, before the rename has finished.
     */
    public void setName(String name) {
        if(presenter != null)
            presenter.setName(name);
        if(nameView != null)
            nameView.setText(name);
    }

    /**
     * Does nothing when the presenter is null; the presenter itself skips empty paths.
     */
    public void setCover(String path, String name) {
        if(presenter != null)
            presenter.setCover(path, name);
    }

    /**
     * Called for the action bar's left text button, and closes the editor through ActivityUtils.
     */
    private void closeEditor() {
        ActivityUtils.dismiss(getActivity());
    }
}
