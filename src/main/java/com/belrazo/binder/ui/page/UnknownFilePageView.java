/*
 * Page shown for a file without a preview. It displays the file name, size and icon, or, for a
 * vCard file, the contact's name and photo read from its content. The BinderFile shown is this
 * view's tag, set by the hosting fragment, and the handlers read that tag to cast it or match it.
 * Content is bound in onAttachedToWindow. After that, onFileUpdated and setValidatingPassword
 * switch the progress bar, status text and password button as the file's conversion status
 * changes. The two buttons hand off to PageControl.enterPassword and to a contact details screen.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.image.VCardLoader;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.Photo;

import java.util.List;

import org.parceler.Parcels;

public class UnknownFilePageView extends BasePageView implements View.OnClickListener {
    private static final String TAG = UnknownFilePageView.class.getSimpleName();

    /**
     * Every view field is looked up once by initGestureDetectors, using the layout ids.
     */
    private TextView fileSizeView;
    private ImageView iconView;
    private ProgressBar progressBar;
    private TextView statusView;
    private Button enterPasswordButton;
    private TextView messageView;
    private TextView fileNameView;
    private LinearLayout fileInfoLayout;
    private LinearLayout contactInfoLayout;
    private MXAvatarImageView avatarView;
    private TextView contactNameView;
    private BrandingBgButton detailsButton;

    public UnknownFilePageView(Context context) {
        super(context);
        // initGestureDetectors looks up the child views and sets the click listeners. It must run
        // after super(context), because findViewById searches this view's existing children.
        initGestureDetectors();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_enter_pwd) {
            Object tag = getTag();
            // Password entry needs both a BinderFile tag and a PageControl; otherwise the click
            // does nothing.
            if (tag instanceof BinderFile && pageControl != null) {
                pageControl.enterPassword((BinderFile) tag);
            }
        } else if (id == R.id.btn_details) {
            Object tag = getTag();
            if (tag instanceof BinderFile) {
                // The details screen gets the file as a BinderFileVO, wrapped with Parceler under
                // the "BinderFileVO" key, and opens ContactDetailsFragment inside MXStackActivity.
                Bundle args = new Bundle();
                BinderFileVO vo = new BinderFileVO();
                vo.fromEntity((BinderFile) tag);
                args.putParcelable("BinderFileVO", Parcels.wrap(vo));
                ActivityUtils.startActivity(getContext(),
                        MXStackActivity.class, ContactDetailsFragment.class.getName(), args);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The status text takes the PageControl branding colour; this is skipped when no control
        // was set before attachment.
        if (pageControl != null) {
            statusView.setTextColor(pageControl.getBrandingColor());
        }

        final Object tag = getTag();
        if (tag instanceof BinderFile) {
            // A vCard file switches to the contact layout at once, before its content has
            // downloaded. If the file has no original resource, neither layout is changed.
            if (FileUtils3.isVCardFile((BinderFile) tag)) {
                final Resource res = ((BinderFile) tag).getOriginalResource();
                if (res != null) {
                    res.loadContent(new EntityBase.ChangeListener() {

                        @Override
                        public void onDownloadCompleted(String fieldName, final String value) {
                            // The downloaded value goes to a VCardLoader run on AsyncTask's shared
                            // thread pool. Its first argument is true when the content length is
                            // over 64,000 bytes: 70,000 bytes gives true, and 64,000 gives false.
                            VCardLoader task = new VCardLoader(
                                    res.getContentLength() > (64 * 1000),
                                    new VCardLoader.Callback() {
                                        @Override
                                        public void onLoaded(VCard vcard) {
                                            setContactInfo(vcard);
                                        }
                                    });
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{value});
                        }

                        @Override
                        public void onDownloadFailed(String requestId, int errorCode, String errorMessage) {

                        }

                        @Override
                        public void onDownloadProgress(String requestId, long bytes, long totalBytes) {

                        }
                    });
                    if (fileInfoLayout != null) {
                        fileInfoLayout.setVisibility(View.GONE);
                    }
                    if (contactInfoLayout != null) {
                        contactInfoLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Any other file shows the generic file details.
                bindFileInfo(tag);
            }
        }
    }

    /**
     * Shows the file layout and fills in the name, size, message, icon and password button. The
     * tag must be a BinderFile because it is cast without a check. The password message and button
     * appear only for a protected PDF while the native PDF flag is on. Otherwise the message reads
     * preview not available and the button is hidden.
     */
    private void bindFileInfo(Object tag) {
        if (fileInfoLayout != null) {
            fileInfoLayout.setVisibility(View.VISIBLE);
        }
        if (contactInfoLayout != null) {
            contactInfoLayout.setVisibility(View.GONE);
        }
        boolean hasPassword = FileUtils.isProtectedPdf((BinderFile) tag);
        if (fileSizeView != null) {
            // The separate size view is hidden and the size joins the name as "name - size". The
            // name is set only when the size view exists.
            fileSizeView.setVisibility(View.GONE);
            if (fileNameView != null) {
                fileNameView.setText(String.format("%s - %s",
                        ((BinderFile) tag).getFileName(),
                        getFileSizeText((BinderFile) tag)));
            }

        }
        if (messageView != null) {
            messageView.setText((hasPassword && FeatureFlags.getInstance().isEnabled(R.bool.enable_native_pdf))
                    ? R.string.Msg_Enter_Password_to_View : R.string.Preview_not_available);
        }
        if (iconView != null) {
            iconView.setImageResource(FileUtils.getFileIconResource((BinderFile) tag, true));
        }
        if (enterPasswordButton != null) {
            enterPasswordButton.setVisibility((hasPassword && FeatureFlags.getInstance().isEnabled(R.bool.enable_native_pdf)) ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives the VCardLoader result. A null vCard falls back to the file layout even while the
     * view is hidden. A real one is applied only while the view is shown, so a result for a page
     * no longer on screen is dropped. The initials come from the given and family names, the label
     * from the formatted name, and the avatar from the first photo's bytes when there is a photo.
     */
    private void setContactInfo(VCard vcard) {
        if (vcard == null) {
            bindFileInfo(getTag());
            return;
        }
        if (!isShown()) {
            return;
        }
        String fullName = vcard.getFormattedName() != null ? vcard.getFormattedName().getValue() : null;
        String firstName = vcard.getStructuredName() != null ? vcard.getStructuredName().getGiven() : null;
        String lastName = vcard.getStructuredName() != null ? vcard.getStructuredName().getFamily() : null;
        List<Photo> photos = vcard.getPhotos();
        if (photos != null && !photos.isEmpty()) {
            byte[] imageByte = photos.get(0).getData();
            if (avatarView != null) {
                avatarView.setAvatarBytes(imageByte, NameUtils.getInitials(firstName, lastName));
            }
        } else {
            if (avatarView != null) {
                avatarView.setAvatarFromPath((String) null, NameUtils.getInitials(firstName, lastName));
            }
        }
        if (contactNameView != null) {
            contactNameView.setText(fullName);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_unknown_page;
    }

    @Override
    public void setValidatingPassword(BinderFile binderFile) {
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_native_pdf)) {
            Log.w(TAG, "setValidatingPassword: radaee pdf disabled!");
            return;
        }

        Object tag = getTag();
        if (tag instanceof BinderFile && tag.equals(binderFile)) {
            if (enterPasswordButton != null) {
                enterPasswordButton.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(VISIBLE);
            }
            if (statusView != null) {
                statusView.setVisibility(VISIBLE);
                statusView.setText(R.string.Msg_Validating_Password);
            }
        }
    }

    @Override
    public void onFileUpdated(BinderFile binderFile) {
        Object tag = getTag();
        if (tag instanceof BinderFile && tag.equals(binderFile)) {
            int status = binderFile.getFileCovertStatus();
            Log.i(TAG, "notifyFileUpdated: status={}", status);
            if (status == 80) {
                // offer the password button
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                if (statusView != null) {
                    statusView.setVisibility(GONE);
                }
                if (enterPasswordButton != null) {
                    enterPasswordButton.setVisibility(FeatureFlags.getInstance().isEnabled(R.bool.enable_native_pdf) ? VISIBLE : GONE);
                }
            } else if (binderFile.getFileCovertStatus() == 20) {
                // show only the progress bar
                if (enterPasswordButton != null) {
                    enterPasswordButton.setVisibility(GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(VISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(GONE);
                }
                if (messageView != null) {
                    messageView.setVisibility(GONE);
                }
            } else if (binderFile.getFileCovertStatus() != 30) {
                // Any status other than 80, 20 and 30 ends up here. For example, 40 shows the
                // no-preview text and hides the progress bar, the status text and the password
                // button.
                if (messageView != null) {
                    messageView.setText(R.string.Preview_not_available);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                if (statusView != null) {
                    statusView.setVisibility(GONE);
                }
                if (enterPasswordButton != null) {
                    enterPasswordButton.setVisibility(GONE);
                }
            }
            if (fileSizeView != null) {
                // Unlike bindFileInfo, which hides the size view, this shows it, while the name
                // label still carries the size as well.
                fileSizeView.setVisibility(View.VISIBLE);
            }
            if (fileNameView != null) {
                fileNameView.setText(String.format("%s - %s",
                        ((BinderFile) tag).getFileName(),
                        getFileSizeText((BinderFile) tag)));
            }
            if (iconView != null) {
                iconView.setImageResource(FileUtils.getFileIconResource((BinderFile) tag, true));
            }
        }
    }

    /**
     * messageView, enterPasswordButton, statusView, progressBar and detailsButton are used right
     * after lookup without null checks, so the layout must contain those ids. The view starts with
     * the no-preview message shown and the status and progress hidden.
     */
    protected void initGestureDetectors() {
        fileNameView = (TextView) super.findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) super.findViewById(R.id.tv_file_size);
        iconView = (ImageView) super.findViewById(R.id.files_unknown_big);
        messageView = (TextView) super.findViewById(R.id.tv_msg);
        messageView.setText(R.string.Preview_not_available);
        enterPasswordButton = (Button) super.findViewById(R.id.btn_enter_pwd);
        enterPasswordButton.setOnClickListener(this);
        statusView = (TextView) super.findViewById(R.id.tv_status);
        statusView.setVisibility(GONE);
        progressBar = (ProgressBar) super.findViewById(R.id.progressBar);
        progressBar.setVisibility(GONE);
        fileInfoLayout = (LinearLayout) super.findViewById(R.id.layout_file_info);
        contactInfoLayout = (LinearLayout) super.findViewById(R.id.layout_contact_info);
        avatarView = (MXAvatarImageView) super.findViewById(R.id.iv_contact_avatar);
        contactNameView = (TextView) super.findViewById(R.id.tv_contact_name);
        detailsButton = (BrandingBgButton) super.findViewById(R.id.btn_details);
        detailsButton.setOnClickListener(this);
    }

    /**
     * Formats the original resource's content length with Android's Formatter for this context.
     * With no original resource it returns an empty string, so the label reads "name - ".
     */
    private String getFileSizeText(BinderFile binderFile) {
        String sizeText = "";
        Resource res = binderFile.getOriginalResource();
        if (res != null) {
            long size = res.getContentLength();
            sizeText = Formatter.formatFileSize(getContext(), size);
        }
        return sizeText;
    }
}
