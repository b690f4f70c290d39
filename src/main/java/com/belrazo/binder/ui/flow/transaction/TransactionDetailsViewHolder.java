/*
 * Header view for a transaction's details. It shows the creator and time, rich-text content,
 * expiry, attachment count, status and one row per step. The fragment sets chatController after
 * construction. bind fills the fields from baseObject and then calls updateStatus and updateSteps,
 * which the fragment also calls directly when change callbacks arrive. Taps on the attachment area
 * go to the listener's onAttachmentClick; other taps go to the base class.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedUtils2;
import com.belrazo.binder.ui.widget.TransactionStatusView;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TransactionDetailsViewHolder extends TodoViewHolder<Transaction> {
    private final FlexibleRichTextView contentView;

    protected ViewGroup attachmentContainer;
    protected TextView attachmentCount;
    protected RelativeLayout expiryLayout;
    protected TextView expiryText;

    /**
     * Set by the fragment after construction. While it is null, step views are built with no
     * button listener.
     */
    protected ChatControllerImpl chatController;

    private LinearLayout stepContainer;

    private TransactionStatusView statusView;

    public TransactionDetailsViewHolder(Context context, View itemView, TodoActionListener onItemClickListener) {
        super(context, itemView, onItemClickListener);

        this.attachmentContainer = (ViewGroup) itemView.findViewById(R.id.layout_transaction_attachment);
        // Taps on this container are handled in onClick.
        attachmentContainer.setOnClickListener(this);
        this.attachmentCount = (TextView) itemView.findViewById(R.id.tv_transaction_attachment_count);

        this.expiryLayout = (RelativeLayout) itemView.findViewById(R.id.layout_expiry_date);
        this.expiryText = (TextView) itemView.findViewById(R.id.tv_expiry_date);

        this.contentView = (FlexibleRichTextView) itemView.findViewById(R.id.tv_transaction_content);

        this.contentView.setImgClickable(true);
        this.contentView.setTextColor(BinderAppDelegate.getColor(R.color.flow_text_color_1));
        this.contentView.setLinkTextColor(BinderAppDelegate.getColor(R.color.mxColorPrimary));
        this.contentView.setButtonStyle(FlexibleRichTextView.DEFAULT_BUTTON_STYLE);
        // Only a long press does anything: it is passed on to the item view so the item's own
        // long-press handling runs. Taps on attachments, buttons and images are swallowed.
        FlexibleRichTextView.ViewClickListener listener = new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onAttachmentClick(BBCodeAttachment bbCodeAttachment) {

            }

            @Override
            public void onViewClick(View view) {

            }

            @Override
            public void onButtonClick(View view) {

            }

            @Override
            public void onImageClick(ImageView imageView) {

            }

            @Override
            public boolean onViewLongClick(View view) {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            }
        };
        this.contentView.setOnViewClickListener(listener);
        // A long press on the text itself is forwarded the same way; returning true marks it as
        // handled.
        this.contentView.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(android.view.View view) {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            }
        });

        this.stepContainer = (LinearLayout) itemView.findViewById(R.id.step_container);
        this.statusView = (TransactionStatusView)itemView.findViewById(R.id.tran_status);
    }

    @Override
    public void bind(int position) {
        super.bind(position);

        if (baseObject != null) {
            if (actorTimeView != null)
                actorTimeView.setNameTextBold(true);
            bindActor(baseObject.getCreator(), baseObject.getTimestamp());

            if (contentView != null) {
                contentView.setText(baseObject.getContent());
            }

            // Zero or less means no expiry and hides the row. Otherwise the text reads Expired
            // once isExpired is true, or else a relative date.
            long expiryDate = baseObject.getExpirationDate();
            if (expiryLayout != null) {
                expiryLayout.setVisibility(expiryDate > 0 ? View.VISIBLE : View.GONE);
            }

            if (expiryDate > 0 && expiryText != null) {
                expiryText.setText(baseObject.isExpired() ?
                        BinderAppDelegate.getBrandedString(R.string.Expired) :
                        DateTimeUtils.formatRelativeDate(expiryDate, false));
            }

            List<Reference> references = baseObject.getReferences();
            // References must not be null here. Three references show "3"; none hides the
            // container.
            if (references.size() > 0) {
                attachmentContainer.setVisibility(View.VISIBLE);
                attachmentCount.setText(String.valueOf(references.size()));
            } else {
                attachmentContainer.setVisibility(View.GONE);
            }
        }

        // Called even when baseObject is null; updateSteps checks for that itself.
        updateStatus();
        updateSteps();
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.layout_transaction_attachment) {
            if (listener != null) {
                listener.onAttachmentClick();
            }
        } else {
            super.onClick(v);
        }
    }

    public void updateStatus() {
        if (baseObject != null) {
            statusView.setStatus(baseObject.getDisplayStatus());
        }
    }

    public void updateSteps() {
        // Like updateStatus, nothing to show before the transaction arrives (the header is
        // bound before the flow is shown).
        if (stepContainer != null && baseObject != null) {
            // Cleared first so repeated updates do not stack duplicate step rows.
            stepContainer.removeAllViews();

            List<Transaction.Step> steps = baseObject.getSteps();
            if (steps != null) {
                // One counter object is shared by every addTransactionStepView call in this pass,
                // so any value the helper stores carries over to the next step. It restarts at
                // Integer.MIN_VALUE on each update.
                AtomicInteger curOrderNum = new AtomicInteger(Integer.MIN_VALUE);
                int index = 0;
                final int stepCount = steps.size();
                for (Transaction.Step step : steps) {
                    // Step buttons report to the chat controller's listener when one is set, and
                    // to none otherwise.
                    if (null != chatController) {
                        FeedUtils2.addTransactionStepView(context, stepContainer,
                                chatController.getOnTransactionButtonClickedListener(),
                                baseObject, step, curOrderNum, index, steps.size(), 0, 0, false);
                    } else {
                        FeedUtils2.addTransactionStepView(context, stepContainer,
                                null, baseObject, step, curOrderNum, index, steps.size(), 0, 0, false);
                    }
                    // Each step gets its position, 0 to size minus one, along with the total
                    // count.
                    index++;
                }
            }
        }
    }
}
