/*
 * Binds one file-list row or tile to a FileItem and routes its clicks to an ItemClickListener. The
 * constructor looks up the child views present in the inflated layout and registers the holder as
 * their click listener. bind then fills in the name, page count, modified date, selection state,
 * and icon or thumbnail; for signature files it also sets a status block with signee rows and sign
 * and decline actions. onClick and loadThumbnail read the item and view mode that bind stores, so
 * bind must run first. Selection state comes from the MultiSelector passed to the superclass,
 * which bind and onClick both consult.
 */
package com.belrazo.binder.ui.files;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.files.FileListAdapter.ItemClickListener;
import com.belrazo.binder.ui.files.FileListAdapter.ViewMode;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

public class FileViewHolder extends ActivatableViewHolder implements View.OnClickListener {
    private static final String TAG = FileViewHolder.class.getSimpleName();

    /**
     * Each view field is looked up by id in the constructor and is null when the inflated layout
     * has no view with that id, so most uses below check for null first.
     */
    public final ImageView iconView;
    public final ImageView thumbnailView;
    public final ProgressBar uploadProgress;
    private RelativeLayout fileLayout;

    private final RelativeLayout folderLayout;
    private final CheckBox checkBox;
    private final TextView nameView;
    private final TextView detailsView;
    private final TextView pageNumsView;
    private final ImageView infoButton;
    private final ImageView cancelButton;
    private final ImageView viewModeButton;
    private final ImageView mediaPlayIcon;
    private final ImageView groupIndicator;
    private final ImageView whiteboardIndicator;
    private final ImageView webIndicator;
    private ImageView gifPlayButton;
    private final TextView statusView;
    private final ImageView signIndicator;
    private final LinearLayout signeeList;
    private final View actionContainer;
    private final Button declineButton;
    private final Button signButton;
    /**
     * Fixed per holder at construction: folderSelectable lets folders show a checkbox and take
     * part in selection instead of opening on click, and fileSelectable gates the checkbox for
     * files.
     */
    private final boolean folderSelectable;
    private final boolean fileSelectable;
    /**
     * Set by bind and read by onClick and loadThumbnail; it stays null until the first bind, and
     * onClick ignores clicks while it is null.
     */
    private FileItem currentFile;
    /**
     * May be null; every callback below checks it before use.
     */
    private ItemClickListener listener;
    /**
     * Stored by bind before setModifiedText and loadThumbnail run, since both read this field
     * rather than a parameter.
     */
    private ViewMode viewMode;

    /**
     * Delegates to the four-argument constructor with folderSelectable false, which in turn passes
     * fileSelectable true, so holders built here open folders on click and let files be selected.
     */
    public FileViewHolder(View itemView, MultiSelector selector, ItemClickListener listener,
            View.OnCreateContextMenuListener contextMenuListener) {
        this(itemView, selector, false, listener);
    }

    public FileViewHolder(View itemView, MultiSelector selector, boolean folderSelectable,
            boolean fileSelectable, ItemClickListener listener) {
        super(itemView, selector);
        this.folderSelectable = folderSelectable;
        this.fileSelectable = fileSelectable;

        this.listener = listener;
        // The holder is the click listener for the row itself and for each clickable child found
        // below, so onClick tells them apart by view id.
        itemView.setOnClickListener(this);

        fileLayout = (RelativeLayout) itemView.findViewById(R.id.file_layout);

        folderLayout = (RelativeLayout) itemView.findViewById(R.id.folder_layout);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        pageNumsView = (TextView) itemView.findViewById(R.id.file_page_nums);
        viewModeButton = (ImageView) itemView.findViewById(R.id.iv_view_mode);
        if (viewModeButton != null) {
            viewModeButton.setOnClickListener(this);
        }

        iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

        thumbnailView = (ImageView) itemView.findViewById(R.id.iv_thumbnail);

        infoButton = (ImageView) itemView.findViewById(R.id.iv_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }

        detailsView = (TextView) itemView.findViewById(R.id.tv_details);

        groupIndicator = (ImageView) itemView.findViewById(R.id.group_indicator_container);

        uploadProgress = (ProgressBar) itemView.findViewById(R.id.pb_uploading);

        // The web and whiteboard indicators start hidden, and nothing else in this class changes
        // them.
        webIndicator = (ImageView) itemView.findViewById(R.id.web_indicator);
        if (webIndicator != null) {
            webIndicator.setVisibility(View.GONE);
        }
        whiteboardIndicator = (ImageView) itemView.findViewById(R.id.whiteboard_indicator);
        if (whiteboardIndicator != null) {
            whiteboardIndicator.setVisibility(View.GONE);
        }

        cancelButton = (ImageView) itemView.findViewById(R.id.iv_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }

        mediaPlayIcon = (ImageView) itemView.findViewById(R.id.iv_media_play);

        gifPlayButton = (ImageView) itemView.findViewById(R.id.iv_gif_play_btn);
        if (gifPlayButton != null) {
            gifPlayButton.setOnClickListener(this);
        }

        statusView = (TextView) itemView.findViewById(R.id.tv_file_status);
        actionContainer = itemView.findViewById(R.id.action_container);
        signeeList = (LinearLayout) itemView.findViewById(R.id.list_signee);
        declineButton = (Button) itemView.findViewById(R.id.btn_decline);
        signButton = (Button) itemView.findViewById(R.id.btn_sign);
        if (declineButton != null) {
            declineButton.setOnClickListener(this);
        }
        if (signButton != null) {
            signButton.setOnClickListener(this);
        }
        // Starts hidden; bind shows it only for sign-related folders whose item reports
        // showsSignIndicator().
        signIndicator = (ImageView) itemView.findViewById(R.id.iv_sign_indicator);
        if (signIndicator != null) {
            signIndicator.setVisibility(View.GONE);
        }
    }

    public FileViewHolder(View itemView, MultiSelector selector, boolean folderSelectable,
            ItemClickListener listener) {
        this(itemView, selector, folderSelectable, true, listener);
    }

    /**
     * Shows the Modified string with the item's update time formatted as a date. The text is
     * hidden in TILE mode, judged by the viewMode field, so a call before any bind sees a null
     * mode and keeps the text visible.
     */
    public void setModifiedText(FileItem fileItem) {
        if (detailsView == null || fileItem == null) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        buf.append(BinderAppDelegate.getFormattedString(R.string.Modified,
                KeyboardUtils.formatDate(BinderAppDelegate.getContext(), fileItem.getUpdatedTime())));
        final String text = buf.toString();
        detailsView.setText(text);
        detailsView.setVisibility(
                TextUtils.isEmpty(text) || viewMode == ViewMode.TILE ? View.GONE : View.VISIBLE);
    }

    /**
     * Rewrites each view this holder owns from the given item, so a recycled holder does not keep
     * the previous item's state. canWrite gates the info button on folders and, when privileges is
     * null, the sign and decline buttons; when privileges is given, it decides those buttons
     * instead. position is the index handed to the selector to read selection state.
     */
    public void bind(FileItem fileItem, int position, boolean canWrite, ViewMode viewMode,
            MemberPrivileges privileges) {
        currentFile = fileItem;
        this.viewMode = viewMode;
        if (nameView != null) {
            // folder type 10 is the emails folder
            if (fileItem.getFolderType() == 10) {
                nameView.setText(R.string.Emails_Folder);
            } else {
                nameView.setText(fileItem.getName());
            }
        }

        // The page count appears only when the first page has a file with two or more pages. With
        // 1 page the view is hidden; with 3 pages it shows the _Pages string formatted with 3, at
        // 60% opacity.
        if (pageNumsView != null) {
            if (fileItem.getFirstPage() != null && fileItem.getFirstPage().getFile() != null) {
                int pageNums = fileItem.getFirstPage().getFile().getPageCount();
                if (pageNums >= 2) {
                    pageNumsView.setText(
                            BinderAppDelegate.getContext().getString(R.string._Pages, pageNums));
                    pageNumsView.setAlpha(0.6f);
                    pageNumsView.setVisibility(View.VISIBLE);
                } else {
                    pageNumsView.setVisibility(View.GONE);
                }
            } else {
                pageNumsView.setVisibility(View.GONE);
            }
        }

        setModifiedText(fileItem);

        if (viewModeButton != null) {
            viewModeButton.setImageResource(this.viewMode == ViewMode.LIST
                    ? R.drawable.file_action_collection : R.drawable.file_action_list);
        }

        // LIST mode removes the folder background; other modes use the list selector drawable.
        if (this.viewMode == ViewMode.LIST) {
            if (folderLayout != null) {
                folderLayout.setBackgroundResource(0);
            }
        } else {
            if (folderLayout != null) {
                folderLayout.setBackgroundResource(R.drawable.list_selector);
            }
        }

        // Folders are drawn at 30% opacity while the selector is in selection mode.
        if (folderLayout != null) {
            folderLayout.setAlpha(selector.getSelectable() ? 0.3f : 1f);
        }

        // A folder shows the checkbox only if folderSelectable is set and the selector is in
        // selection mode. A file needs selection mode, fileSelectable, and either an uploaded item
        // or a selector that allows uploading items. For example, a file still uploading gets no
        // checkbox in selection mode when getUploadingSelectable() is false.
        if (checkBox != null) {
            if (fileItem.isFolder()) {
                checkBox.setVisibility(
                        folderSelectable && selector.getSelectable() ? View.VISIBLE : View.GONE);
            } else {
                boolean fileSelectAble =
                        selector.getSelectable() && fileSelectable && (fileItem.isUploaded()
                                || selector.getUploadingSelectable());
                checkBox.setVisibility(fileSelectAble ? View.VISIBLE : View.GONE);
                // Only file rows get the selected border, and it follows the same
                // selector.isSelected(position, 0) result that checks the box below.
                if (fileLayout != null) {
                    fileLayout.setBackgroundResource(
                            selector.isSelected(position, 0) ? R.drawable.file_item_border_selected
                                    : R.drawable.item_border);
                }
            }
            checkBox.setChecked(selector.isSelected(position, 0));
        }

        // The info button hides in selection mode, for items not yet uploaded, and for
        // sign-related items. Folders also need canWrite, so a folder never shows it when canWrite
        // is false.
        if (infoButton != null) {
            boolean infoButtonInvisible = selector.getSelectable() || !fileItem.isUploaded();
            if (fileItem.isSignRelated()) {
                // Hide the info button for sign related items.
                infoButtonInvisible = true;
            }
            if (fileItem.isFolder()) {
                infoButton.setVisibility(canWrite && !infoButtonInvisible ? View.VISIBLE : View.GONE);
            } else {
                infoButton.setVisibility(infoButtonInvisible ? View.GONE : View.VISIBLE);
            }
        }

        // The view mode button is hidden in selection mode and otherwise shown only when the item
        // reports canSwitchViewMode().
        if (viewModeButton != null) {
            boolean viewModeButtonInvisible = selector.getSelectable();

            viewModeButton
                    .setVisibility(viewModeButtonInvisible ? View.GONE : (fileItem.canSwitchViewMode() ? View.VISIBLE : View.GONE));
        }

        if (mediaPlayIcon != null) {
            // The play icon shows on uploaded audio and video files.
            boolean hasMedia = fileItem.isUploaded() && FileUtils2.isMediaFile(fileItem.getType());
            mediaPlayIcon.setVisibility(hasMedia ? View.VISIBLE : View.GONE);
        }

        // Folders get a fixed drawable chosen by sign relation, folder type and view mode. Files
        // get their icon or thumbnail from loadThumbnail, once for each image view present.
        if (fileItem.isFolder()) {
            if (iconView != null) {
                if (fileItem.isSignRelated()) {
                    // sign folder icon
                    if (viewMode == ViewMode.LIST) {
                        iconView.setImageResource(R.drawable.sign_folder);
                    } else {
                        iconView.setImageResource(R.drawable.folder_sign_small);
                    }
                    signIndicator.setVisibility(fileItem.showsSignIndicator() ? View.VISIBLE : View.GONE);
                } else {
                    // normal folder icon
                    int type = fileItem.getFolderType();
                    if (viewMode == ViewMode.LIST) {
                        iconView.setImageResource(
                                type == 10
                                        ? R.drawable.folder_email : R.drawable.file_folder_indicator_large);
                    } else {
                        iconView.setImageResource(type == 10
                                ? R.drawable.folder_email_small : R.drawable.folder_small);
                    }
                    signIndicator.setVisibility(View.GONE);
                }
            }
        } else {
            if (iconView != null) {
                loadThumbnail(iconView, true);
            }
            // Both calls share the single GIF play button, and each call starts by hiding it. When
            // both views exist, the button's final state and tags come from the thumbnailView
            // call.
            if (thumbnailView != null) {
                loadThumbnail(thumbnailView, false);
            }
        }

        // Hidden on every bind and tagged with the bound item, so the bar always carries a
        // reference to the item this holder currently shows.
        if (uploadProgress != null) {
            uploadProgress.setVisibility(View.GONE);
            uploadProgress.setTag(fileItem);
        }

        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }

        // This block runs after the info button, action and status handling above, so for the
        // statuses it handles it has the last word. For example, it shows the info button even in
        // selection mode or for sign-related items. Any other status leaves the status, signee and
        // action views hidden.
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (signeeList != null) {
            signeeList.setVisibility(View.GONE);
        }
        if (actionContainer != null) {
            actionContainer.setVisibility(View.GONE);
        }
        // Status 0 and status 40 both show the VOID label. Status 20 shows the signee rows and,
        // for the current signee, the action buttons. Status 30 shows Signed. Any other value
        // keeps the hidden defaults set just above.
        if (fileItem.isSignFile()) {
            SignatureFile file = (SignatureFile) fileItem.getEntity();
            switch (file.getStatus2()) {
                case 0:
                case 40:
                    if (signeeList != null) {
                        signeeList.setVisibility(View.GONE);
                    }
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(R.string.VOID);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    if (actionContainer != null) {
                        actionContainer.setVisibility(View.GONE);
                    }
                    break;
                case 20:
                    if (signeeList != null) {
                        signeeList.setVisibility(View.VISIBLE);
                        addSignees(file);
                    }
                    if (statusView != null) {
                        // INVISIBLE rather than GONE keeps the status view's space in the layout
                        // while the signee list is shown.
                        statusView.setVisibility(View.INVISIBLE);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    // The sign and decline actions appear only when the current signee's actor
                    // isMyself(). Enablement comes from privileges.canSign() when privileges were
                    // passed, and from canWrite otherwise. The same flag switches the decline text
                    // between the danger color and the muted color.
                    if (actionContainer != null) {
                        actionContainer.setVisibility(
                                (file.getCurrentSignee().getActor().isMyself()) ? View.VISIBLE : View.GONE);
                        if (file.getCurrentSignee().getActor().isMyself()) {
                            if (privileges != null) {
                                signButton.setEnabled(privileges.canSign());
                                declineButton.setEnabled(privileges.canSign());
                                declineButton.setTextColor(ContextCompat.getColor(declineButton.getContext(),
                                        privileges.canSign() ? R.color.mxColorDanger : R.color.mxCommon5));
                            } else {
                                signButton.setEnabled(canWrite);
                                declineButton.setEnabled(canWrite);
                                declineButton.setTextColor(ContextCompat.getColor(declineButton.getContext(),
                                        canWrite ? R.color.mxColorDanger : R.color.mxCommon5));
                            }
                        }
                    }
                    break;
                case 30:
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(R.string.Signed);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    if (signeeList != null) {
                        signeeList.setVisibility(View.GONE);
                    }
                    if (actionContainer != null) {
                        actionContainer.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Passes null privileges, so the signature actions fall back to canWrite.
     */
    public void bind(FileItem fileItem, int position, boolean canWrite, ViewMode viewMode) {
        bind(fileItem, position, canWrite, viewMode, null);
    }

    /**
     * Rebuilds the signee rows from scratch. removeAllViews runs first so repeated binds of a
     * recycled holder do not stack rows, then one row is inflated for each entry of
     * getSignedSignees(). Rows are inflated with attachToRoot false, which gives them the list's
     * layout params, and are then added explicitly.
     */
    private void addSignees(SignatureFile file) {
        signeeList.removeAllViews();
        for (SignRequest signee : file.getSignedSignees()) {
            final View view = LayoutInflater.from(signeeList.getContext())
                    .inflate(R.layout.layout_signee_item, signeeList, false);

            MXAvatarImageView iconView = (MXAvatarImageView) view.findViewById(R.id.iv_icon);
            iconView.setShapeType(0);
            iconView.setAvatarFromPath(signee.getActor().getPicture(),
                    NameUtils.getInitials(signee.getActor()));

            TextView nameTV = (TextView) view.findViewById(R.id.tv_name);
            nameTV.setText(NameUtils.getDisplayName(signee.getActor()));

            TextView statusTV = (TextView) view.findViewById(R.id.tv_status);
            TextView signTimeTV = (TextView) view.findViewById(R.id.tv_sub_title);
            TextView reasonTV = (TextView) view.findViewById(R.id.tv_decline_reason);
            // The time and reason lines start hidden in each row; only the signed and declined
            // cases below show them.
            signTimeTV.setVisibility(View.GONE);
            reasonTV.setVisibility(View.GONE);

            // Status values not listed here keep the status text from the inflated layout. For
            // status 4, the time line reads the Signed string, a space, and the formatted update
            // time.
            switch (signee.getStatus()) {
                case 1:
                    statusTV.setText(R.string.WAITING_TO_SIGN);
                    break;
                case 2:
                    if (signee.getActor().isMyself()) {
                        statusTV.setText(R.string.YOUR_TURN);
                    } else {
                        statusTV.setText(R.string.SIGNING);
                    }
                    break;
                case 0:
                    statusTV.setText(R.string.VOID);
                    break;
                case 4:
                    statusTV.setText(R.string.Signed);
                    signTimeTV.setVisibility(View.VISIBLE);
                    String signDateTime = signeeList.getContext().getString(R.string.Signed) + " "
                            + KeyboardUtils.formatDateTime(signTimeTV.getContext(),
                                    signee.getUpdatedTime());
                    signTimeTV.setText(signDateTime);
                    break;
                case 3:
                    statusTV.setText(R.string.DECLINED);
                    signTimeTV.setVisibility(View.VISIBLE);
                    reasonTV.setVisibility(View.VISIBLE);
                    String declineDateTime =
                            signeeList.getContext().getString(R.string.Declined_to_sign)
                                    + " " + KeyboardUtils
                                            .formatDateTime(signTimeTV.getContext(), signee.getUpdatedTime());
                    signTimeTV.setText(declineDateTime);
                    // The decline message is shown wrapped in double quotes; for example, a
                    // message Busy today appears as "Busy today" with the quotes.
                    reasonTV.setText("\"" + signee.getMessage() + "\"");
                    break;
                case 5:
                    statusTV.setText(R.string.CANCELED);
                    break;
            }

            signeeList.addView(view);
        }
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        if (checkBox != null) {
            checkBox.setChecked(activated);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before the first bind are dropped, because the handlers below read the bound
        // item.
        if (currentFile == null) {
            return;
        }
        // Child buttons are matched by id, and each one returns after notifying the listener. Any
        // other id, here the row itself, falls through to the open-or-select logic at the end.
        final int id = v.getId();
        if (id == R.id.iv_info) {
            if (listener != null) {
                listener.onInfoClicked(infoButton, super.getLayoutPosition(), getItemId());
            }
            return;
        }
        if (id == R.id.iv_cancel) {
            if (listener != null) {
                listener.onCancelUploadClicked(itemView, super.getLayoutPosition(), getItemId());
            }
            return;
        }
        // The play button carries the page and target image view that loadThumbnail stored in its
        // tags; on click it hides itself and loads that GIF.
        if (id == R.id.iv_gif_play_btn) {
            v.setVisibility(View.GONE);
            Page page = (Page) v.getTag(R.id.tag_key_1);
            ImageView pic = (ImageView) v.getTag(R.id.tag_key_2);
            PageUtils.loadPageThumbnail(page, pic);
            return;
        }
        if (id == R.id.iv_view_mode) {
            if (listener != null) {
                listener.onViewModeClicked(viewModeButton, super.getLayoutPosition(), getItemId());
            }
            return;
        }
        // Sign and decline report only the layout position, without the item id the other
        // callbacks receive.
        if (id == R.id.btn_decline) {
            if (listener != null) {
                listener.onDeclineClicked(getLayoutPosition());
            }
            return;
        }
        if (id == R.id.btn_sign) {
            if (listener != null) {
                listener.onSignClicked(getLayoutPosition());
            }
            return;
        }

        if (currentFile.isFolder() && !folderSelectable) {
            // Folders that cannot be selected are opened on click
            if (listener != null) {
                listener.onItemClicked(itemView, super.getLayoutPosition(), getItemId());
            }
        } else {
            // Toggle path: this runs when selector.isHolderSelected(this) is true and the item is
            // uploaded or uploading items are selectable. The checkbox and border are then read
            // from isActivated() after that call, and the listener gets the same flag. Otherwise
            // the click is reported as an open.
            if (selector.isHolderSelected(this) && (currentFile.isUploaded() || selector.getUploadingSelectable())) {
                if (checkBox != null) {
                    checkBox.setChecked(super.isActivated());
                }
                if (fileLayout != null) {
                    fileLayout.setBackgroundResource(
                            super.isActivated() ? R.drawable.file_item_border_selected
                                    : R.drawable.item_border);
                }
                if (listener != null) {
                    listener.onItemCheckChanged(itemView, super.getLayoutPosition(), getItemId(),
                            super.isActivated());
                }
            } else {
                if (listener != null) {
                    listener.onItemClicked(itemView, super.getLayoutPosition(), getItemId());
                }
            }
        }
    }

    /**
     * Puts an icon or thumbnail for the bound item's first page into img. TILE mode loads page
     * images, while other modes show a static file-type icon.
     */
    private void loadThumbnail(ImageView img, boolean isCenterCrop) {
        Page page = currentFile.getFirstPage();
        // Reset first so a recycled holder does not keep a play button from an earlier GIF.
        if (gifPlayButton != null) {
            gifPlayButton.setVisibility(View.GONE);
        }
        if (viewMode == ViewMode.TILE) {
            // Without a first page there is nothing to load, so the view shows a centered type
            // icon: the large icon for a BinderFile entity, or the default large icon otherwise.
            // Clearing glide_image_view_tag drops the tag that an earlier load may have left on
            // this reused view.
            if (page == null) {
                img.setTag(R.id.glide_image_view_tag, null);
                EntityBase entity = currentFile.getEntity();
                img.setScaleType(ImageView.ScaleType.CENTER);
                if (entity instanceof BinderFile) {
                    img.setImageResource(FileUtils.getFileIconResource((BinderFile) entity, true));
                } else {
                    img.setImageResource(R.drawable.file_type_default_large);
                }
                return;
            }
            // Page type 0 goes straight to the default page loader; other types go on to the GIF
            // and type 60 checks.
            if (page.getPageType() == 0) {
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.loadPageThumbnailDefault(page, img);
                return;
            } else {

                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Deferring a GIF needs all four conditions: no Wi-Fi, no original on the device,
                // a known original resource, and a length over 2 * 1024 * 1024 = 2,097,152 bytes.
                // A 3,000,000-byte GIF on mobile data gets the play button. The same GIF on Wi-Fi,
                // or one of 1,500,000 bytes, loads at once.
                if (page.isGifImage()) {
                    // Large GIFs are not loaded automatically; a play button is shown instead
                    if (!KeyboardUtils.isWifiConnected()
                            && !page.isOriginalImageExist()
                            && page.getOriginalResource() != null
                            && page.getOriginalResource().getContentLength() > 2 * 1024 * 1024) {
                        if (gifPlayButton != null) {
                            gifPlayButton.setVisibility(View.VISIBLE);
                            gifPlayButton.setTag(R.id.tag_key_1, page);
                            gifPlayButton.setTag(R.id.tag_key_2, img);
                        }
                    } else {
                        if (gifPlayButton != null) {
                            gifPlayButton.setVisibility(View.GONE);
                        }
                        PageUtils.loadPageThumbnail(page, img);
                    }
                } else if (page.getPageType() == 60 && !page.hasThumbnail()) {
                    // Type 60 pages without a thumbnail get a static drawable instead of a load,
                    // and the glide tag is cleared as in the no-page case.
                    img.setTag(R.id.glide_image_view_tag, null);
                    img.setImageResource(R.drawable.file_type_url_large);
                    return;

                } else {
                    ImageLoader.loadPageThumbnailDefault(page, img);
                }
            }
        } else {
            // Outside TILE mode no image is loaded: a BinderFile gets its small type icon, and
            // anything else gets the default icon.
            if (gifPlayButton != null) {
                gifPlayButton.setVisibility(View.GONE);
            }
            if (img != null) {
                EntityBase entity = currentFile.getEntity();
                if (entity instanceof BinderFile) {
                    img.setImageResource(FileUtils.getFileIconResource((BinderFile) entity, false));
                } else {
                    img.setImageResource(R.drawable.file_type_default);
                }
            }
        }
    }
}
