/*
 * Shows the details of one file (name, uploader, type, creation time) from a BinderFileVO passed
 * in the fragment arguments. The fragment rebuilds the file entity in onCreate and gives it to a
 * new FileInfoPresenter. After its views are found in onViewCreated, it attaches itself, and the
 * presenter at once calls back into showFile. The action bar is set up with a title and a Close
 * label, and a click on the left-text id closes the host activity.
 */
package com.belrazo.binder.ui.files2;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import org.parceler.Parcels;

public class FileInfoFragment extends BaseFragment3<FileInfoContract.Presenter> implements View.OnClickListener, ActionBarListenerProvider, FileInfoContract.View2 {
    /**
     * Found in onViewCreated and written only by showFile, so showFile must not run before the
     * view is created.
     */
    private ImageView iconView;
    private TextView nameView;
    private TextView uploadedByView;
    private TextView typeView;
    private TextView createdView;
    private TextView modifiedView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the presenter exists; a missing argument bundle or "vo" entry gives null,
        // which the presenter stores and showFile later ignores.
        BinderFile file = getFile();
        presenter = new FileInfoPresenter();
        presenter.initialize(file);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        rootView = inflater.inflate(R.layout.fragment_file_info, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.iconView = (ImageView) view.findViewById(R.id.iv_icon);
        this.nameView = (TextView) view.findViewById(R.id.tv_name);
        this.uploadedByView = (TextView) view.findViewById(R.id.tv_uploaded_by);
        this.typeView = (TextView) view.findViewById(R.id.tv_type);
        this.createdView = (TextView) view.findViewById(R.id.tv_created);
        this.modifiedView = (TextView) view.findViewById(R.id.tv_modified);
        // The modified-time row is hidden here, and showFile leaves it untouched.
        this.modifiedView.setVisibility(View.GONE);
        // Must follow the findViewById calls: attachView calls showFile synchronously, and that
        // writes into these fields.
        presenter.attachView(this);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // A new listener is returned on each call, and it ignores isRootView, so root and non-root
        // placements get the same title and Close text.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.File_Info);
                actionbar.setLeftText(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any other clicked id is ignored.
        if (id == R.id.btn_left_text) {
            ActivityUtils.closeActivity(getActivity());
        }
    }

    @Override
    public void showFile(BinderFile file) {
        // A null file leaves every text view at its layout default.
        if (file == null) {
            return;
        }
        this.nameView.setText(FileUtils3.getFileName((EntityBase) file));
        Contact creator = file.getCreator();
        // Without a creator the row is set blank, so a reused view never keeps an earlier uploader
        // name.
        if (creator != null) {
            this.uploadedByView.setText(file.getCreator().getDisplayName());
        } else {
            this.uploadedByView.setText("");
        }
        String type = FileUtils3.getFileType(file);
        // TextUtils.isEmpty treats null and "" alike, so both show the Unknown string.
        if (!TextUtils.isEmpty(type)) {
            this.typeView.setText(type);
        } else {
            this.typeView.setText(R.string.Unknown);
        }
        this.createdView.setText(DateTimeUtils.formatTimeOrDate(file.getCreatedTime()));
    }

    /**
     * Unwraps the "vo" parcelable with Parceler; the cast assumes the wrapped object is a
     * BinderFileVO.
     */
    private BinderFile getFile() {
        BinderFile file = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            Parcelable voParcelable = arguments.getParcelable("vo");
            BinderFileVO vo = (BinderFileVO) Parcels.unwrap(voParcelable);
            if (vo != null) {
                // Signature files need their own entity type, so the VO flag picks toSignatureFile
                // over toEntity.
                file = vo.isSignFile() ? vo.toSignatureFile() : vo.toEntity();
            }
        }
        return file;
    }
}
