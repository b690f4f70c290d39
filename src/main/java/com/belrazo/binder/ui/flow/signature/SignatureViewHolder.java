/*
 * Binds a SignatureFile into a to-do style card showing the file name as title, the file type,
 * creator and time, a file icon, sign and decline buttons, and either a waiting-to-sign button or
 * a list of signees. bind fills the card through bindContent only when showBaseObject is true, and
 * otherwise hides the sign info block. Which buttons appear depends on the file status and on
 * whether the current signee is the current user. Their enabled state follows canWrite and is
 * reapplied from showSignButtons and setWritable. Clicks on the buttons go to the
 * SignatureFlowListener, clicks on the icon open the file, and other clicks go to the superclass.
 */
package com.belrazo.binder.ui.flow.signature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.util.Log;

import java.util.List;

public class SignatureViewHolder extends TodoViewHolder<SignatureFile> implements View.OnClickListener {
    private static final String TAG = SignatureViewHolder.class.getSimpleName();
    /**
     * Whole sign info block; bind hides it when showBaseObject is false.
     */
    private ViewGroup signInfoLayout;
    /**
     * Hidden at construction and made visible only by bind when showBaseObject is true.
     */
    private final View signHeader;
    /**
     * File info TextView
     */
    private TextView fileInfoText;

    /**
     * Title TextView
     */
    private final TextView titleText;

    /**
     * signee list layout
     */
    private final LinearLayout signeeListLayout;

    /**
     * Buttons layout
     */
    private final View buttonsLayout;

    /**
     * File type icon
     */
    private final ImageView picSource;

    /**
     * Decline button
     */
    private final Button declineButton;

    /**
     * Sign button
     */
    private final Button signButton;

    /**
     * Shown only when a signed signee entry for the current user has status 1; see
     * updateWaitingButton.
     */
    private Button waitingToSignButton;

    /**
     * Separator that bindContent shows only when the buttons or the signee list is on screen.
     */
    private final View divider;


    /**
     * The callback interface of the Signature working flow.
     */
    private SignatureFlowListener signatureFlowListener;

    /*
     * IF true, will show SignatureFile;
     * If false, will not show SignatureFile, just sign/decline/view on top
     * it's true default
     */
    private boolean showBaseObject = true;

    /*
     * IF true, will show WaitingToSign button;
     * If false, will not show WaitingToSign button, just show the status: Sign/Decline
     * it's true default
     */
    private boolean showWaitingToSignBtn = true;

    /**
     * Spacer made visible by bind when the file is shown.
     */
    private final Space space;

    /**
     * The interface definition of a callback listener to handle various signature action.
     */
    public interface SignatureFlowListener {
        /**
         * Called when the 'Sign' button was clicked on the UI
         *
         * @param view the UI that was clicked
         *
         */
        void onSign(View view);

        /**
         * Called when the 'Decline' button was clicked on the UI
         *
         * @param view the UI that was clicked
         *
         */
        void onDecline(View view);
    }


    public SignatureViewHolder(Context context, View itemView, TodoActionListener itemClickListener,
                               SignatureFlowListener signatureFlowListener, boolean embedded) {
        super(context, itemView, itemClickListener, embedded);
        this.signInfoLayout = (ViewGroup) itemView.findViewById(R.id.layout_sign_info);
        this.signHeader = itemView.findViewById(R.id.sign_header);
        signHeader.setVisibility(View.GONE);
        this.fileInfoText = (TextView) itemView.findViewById(R.id.tv_file_info);
        this.titleText = (TextView) itemView.findViewById(R.id.tv_title);
        this.signeeListLayout = (LinearLayout) itemView.findViewById(R.id.layout_signee_list);
        // Returning true consumes long presses on the signee list, so no other long-click
        // handling, such as a context menu, runs for it.
        this.signeeListLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.buttonsLayout = itemView.findViewById(R.id.layout_buttons);
        // The buttons and the file icon start hidden; bindContent and updateThumbnail show
        // them for the bound object.
        this.buttonsLayout.setVisibility(View.GONE);
        this.picSource = (ImageView) itemView.findViewById(R.id.iv_pic_src);
        this.picSource.setVisibility(View.GONE);
        this.declineButton = (Button) itemView.findViewById(R.id.btn_decline);
        this.declineButton.setOnClickListener(this);
        this.signButton = (Button) itemView.findViewById(R.id.btn_sign);
        this.signButton.setOnClickListener(this);
        this.waitingToSignButton = (Button) itemView.findViewById(R.id.btn_waiting_to_sign);
        this.divider = itemView.findViewById(R.id.divider1);
        this.signatureFlowListener = signatureFlowListener;
        this.picSource.setOnClickListener(this);
        this.space = (Space) itemView.findViewById(R.id.space1);
    }

    public SignatureViewHolder(Context context, View itemView, TodoActionListener itemClickListener,
                               SignatureFlowListener signatureFlowListener) {
        // Same as the main constructor with embedded set to false.
        this(context, itemView, itemClickListener, signatureFlowListener, false);
    }

    public void setShowBaseObject(boolean showBaseObject) {
        this.showBaseObject = showBaseObject;
    }

    public void setShowWaitingToSignBtn(boolean showWaitingToSignBtn) {
        this.showWaitingToSignBtn = showWaitingToSignBtn;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Buttons are matched by view id; without a listener, sign and decline clicks do nothing.
        if (viewId == R.id.btn_decline) {
            if (signatureFlowListener != null) {
                signatureFlowListener.onDecline(v);
            }
        } else if (viewId == R.id.btn_sign) {
            if (signatureFlowListener != null) {
                signatureFlowListener.onSign(v);
            }
        } else if (viewId == R.id.iv_pic_src) {
            SignatureFile file = baseObject;
            // A deleted file is not opened; otherwise a Board2 built from the flow's title is
            // passed with the file to the sign-at-file screen.
            if(baseObject.isDeleted()){
                return;
            }
            Board2 binder = new Board2();
            binder.setObjectId(flow.getTitle());
            ActivityNavigator.navigateToSignAtFileWithoutComment(context, binder, file, false);
        } else {
            super.onClick(v);
        }
    }

    public void bindContent() {
        if (baseObject != null) {
            Member member = baseObject.getCreator2();
            long time = baseObject.getCreatedTime();
            bindActor(member, time);

            String fileName = FileUtils3.getFileName(baseObject);
            setFileName(fileName);

            showFileType();

            // Status 0, 30 and 40 hide the buttons, and 20 shows them only when the current signee
            // is the current user; any other status leaves the buttons layout as an earlier bind
            // left it, which is hidden on first bind.
            switch (baseObject.getStatus2()) {
                case 0:
                case 40:
                    showSignButtons(false);
                    break;
                case 20:
                    showSignButtons(baseObject.getCurrentSignee().getActor().isMyself());
                    break;
                case 30:
                    showSignButtons(false);
                    break;
                default:
                    break;
            }

            // Only one of the two is refreshed: with the waiting button enabled, the signee list
            // keeps its previous content. Both read getSignedSignees.
            if (showWaitingToSignBtn) {
                updateWaitingButton(baseObject.getSignedSignees());
            } else {
                setSigneeList(baseObject.getSignedSignees());
            }

            updateThumbnail();

            // isShown also requires every ancestor to be visible, so the divider goes away when
            // neither block is actually on screen.
            if (!buttonsLayout.isShown() && !signeeListLayout.isShown()) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        // When the file is not shown, only the sign info block is turned off; header, actor row
        // and space keep their previous visibility.
        if (showBaseObject) {
            if (signInfoLayout != null) {
                signInfoLayout.setVisibility(View.VISIBLE);
            }
            if (signHeader != null) {
                signHeader.setVisibility(View.VISIBLE);
            }
            if (actorTimeView != null) {
                actorTimeView.setVisibility(View.VISIBLE);
            }

            if (space != null) {
                space.setVisibility(View.VISIBLE);
            }
            bindContent();
        } else {
            if (signInfoLayout != null) {
                signInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    /**
     * Shows the file type of the base object.
     */
    protected void showFileType() {
        if (baseObject == null) {
            fileInfoText.setVisibility(View.GONE);

        } else {
            // A type such as pdf is shown as PDF inside the x_file string, and an empty type shows
            // Unknown; either way the text is visible once a base object exists.
            String fileType = FileUtils3.getFileType(baseObject);
            if (!StringUtils.isEmpty(fileType)) {
                fileInfoText.setVisibility(View.VISIBLE);
                fileInfoText.setText(context.getString(R.string.x_file, fileType.toUpperCase()));
            } else {
                fileInfoText.setVisibility(View.VISIBLE);
                fileInfoText.setText(context.getString(R.string.Unknown));
            }
        }
    }


    /**
     * Set the file name as the title
     *
     * @param name The file name.
     */
    void setFileName(final String name) {
        Log.i(TAG, "setFileName: fileName={}", name);
        if (titleText != null) {
            // A null or empty name shows an empty title instead of keeping the previous one.
            titleText.setText(StringUtils.isEmpty(name) ? "" : name);
        }
    }

    /**
     * Set the signee list
     *
     * @param signeeList The signee list.
     */
    void setSigneeList(final List<SignRequest> signeeList) {
        Log.i(TAG, "setSigneeList: signeeList={}", signeeList);

        if (signeeListLayout != null) {
            // Old rows are removed first so rebinding a recycled holder adds no duplicates; the
            // layout is hidden for a null or empty list.
            signeeListLayout.removeAllViews();
            signeeListLayout.setVisibility(signeeList == null || signeeList.isEmpty() ? View.GONE : View.VISIBLE);
            if (signeeList != null) {
                for (SignRequest signee : signeeList) {
                    View signeeView = createSigneeView(signee);
                    signeeListLayout.addView(signeeView);
                }
            }
        }
    }

    /**
     * Shows the waiting button when the current user is still waiting to sign.
     */
    void updateWaitingButton(final List<SignRequest> signeeList) {
        Log.i(TAG, "showWaitingBtn: signeeList={}", signeeList);
        // Example: signees [another user with status 4, current user with status 1] show the
        // button. If the current user's entry has any other status, or the list is null or empty,
        // it is hidden. The first match ends the loop.
        boolean showBtn = false;
        if (signeeList != null && signeeList.size() > 0) {
            for (SignRequest signee : signeeList) {
                if (signee.getActor().isMyself() && signee.getStatus() == 1) {
                    showBtn = true;
                    break;
                }
            }
        }
        waitingToSignButton.setVisibility(showBtn ? View.VISIBLE : View.GONE);

    }

    /**
     * @param show whether to show the sign and decline buttons
     */
    void showSignButtons(boolean show) {
        Log.i(TAG, "showSignButtons: show={}", show);

        if (buttonsLayout != null) {
            buttonsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        // Enabled state is refreshed on every call, so it matches canWrite whether the buttons are
        // shown or not.
        updateButtonStates();
    }


    void updateThumbnail() {
        if (baseObject == null) {
            Log.w(TAG, "showPageThumbnail: no base object!");
            return;
        }

        // The icon hidden in the constructor is shown once a base object exists, and its image
        // comes from the file icon resource for the object as a BinderFile.
        if (picSource != null) {
            picSource.setVisibility(View.VISIBLE);
        }

        baseObject.getFirstPage();
        if (baseObject != null) {
            picSource.setImageResource(FileUtils.getFileIconResource((BinderFile) baseObject, true));
        } else {
            picSource.setImageResource(R.drawable.file_type_default);
        }
    }

    private View createSigneeView(SignRequest signee) {
        // Inflated against signeeListLayout only for layout params; setSigneeList adds the
        // returned view.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_flow_signee_item, signeeListLayout, false);

        MXAvatarImageView icon = (MXAvatarImageView) root.findViewById(R.id.iv_icon);
        icon.setShapeType(0);

        icon.setAvatarFromPath(signee.getActor().getPicture(), NameUtils.getInitials(signee.getActor()));

        TextView name = (TextView) root.findViewById(R.id.tv_name);
        name.setText(NameUtils.getDisplayName(signee.getActor()));

        TextView status = (TextView) root.findViewById(R.id.tv_status);


        // Status 2 reads as your turn for the current user and as signing for others; a status
        // outside 0 to 5 leaves the text from the layout.
        switch (signee.getStatus()) {
            case 0:
                status.setText(R.string.VOID);
                break;
            case 1:
                status.setText(R.string.WAITING_TO_SIGN);
                break;
            case 2:
                if (signee.getActor().isMyself()) {
                    status.setText(R.string.YOUR_TURN);
                } else {
                    status.setText(R.string.SIGNING);
                }
                break;
            case 3:
                status.setText(R.string.DECLINED);
                break;
            case 4:
                status.setText(R.string.Signed);
                break;
            case 5:
                status.setText(R.string.CANCELED);
                break;
            default:
                break;

        }

        return root;
    }

    @Override
    public void setWritable(boolean writable) {
        // Button states are reapplied after the superclass handles the new writable flag, since
        // they read canWrite.
        super.setWritable(writable);
        updateButtonStates();
    }

    /**
     * Update the button states,
     */
    private void updateButtonStates() {
        // Both buttons are enabled only when canWrite is true; the decline text uses mxCommon3
        // when writable and mxCommon5 when not.
        if (declineButton != null) {
            declineButton.setEnabled(canWrite);
            declineButton.setTextColor(BinderAppDelegate.getColor(R.color.mxCommon3));
            declineButton.setTextColor(canWrite ? BinderAppDelegate.getColor(R.color.mxCommon3)
                    : BinderAppDelegate.getColor(R.color.mxCommon5));
        }

        if (signButton != null) {
            signButton.setEnabled(canWrite);
        }
    }


}
