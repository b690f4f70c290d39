/*
 * Turns feed records into display text and builds one row of a transaction step list.
 * getFeedMessage maps the feed's numeric type to a formatted string resource, filling in the actor
 * name and, for some types, an assignee, a date or a file name. getTransactionFeedMessage does the
 * same for transaction feed types and falls back to an empty string. addTransactionStepView
 * inflates a step row, styles it by whether the step has a recorded click, and appends it to the
 * container; it reads the container's previous child to color that row's connector, so rows must
 * be added in step order. One AtomicInteger, started at Integer.MIN_VALUE and shared across the
 * calls for one transaction, records which step is current.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.TransactionButton;
import com.belrazo.binder.ui.page.util.PageFileUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.MethodWrapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; all state comes from the arguments, the shared step counter and the app-wide
 * BinderAppDelegate and BrandingManager.
 */
public class FeedUtils2 {

    /**
     * Returns a localized sentence for a non-transaction feed, or null when the type matches no
     * case or a signature status matches no branch. Most messages take the actor name; types read
     * through getBrandedString take none.
     */
    public static String getFeedMessage(Feed feed) {
        String feedMessage = null;
        // Resolved before the switch for every type, including the ones whose message does not use
        // it.
        String name = NameUtils.getFeedActorName(feed);
        int type = feed.getType();
        switch (type) {
            case 604:
                Member assignee = feed.getFirstEffectedUser();
                String assigneeName = NameUtils.getAssigneeName(feed);
                // With no first affected user, or an assignee whose name resolves to empty, the
                // removed-assignee text is used instead of a blank name. The break inside this
                // branch ends the case early; the break after the else covers the other two
                // branches.
                if (assignee == null || org.apache.commons.lang3.StringUtils.isEmpty(assigneeName)) {
                    feedMessage = BinderAppDelegate.getFormattedString(R.string.x_removed_the_assignee, name);
                    break;
                } else if (assignee.isMyself()) {
                    // When the viewer is the assignee, the "to you" wording replaces their own
                    // name.
                    feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Assigned_To_You, name);
                } else {
                    feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Assigned_To_Someone, name, assigneeName);
                }
                break;
            case 602:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Feed_Todo_Updated, name);
                break;
            case 607:
            case 622: {
                long dueDate = 0;
                if (type == 607) {
                    TodoItem2 todoItem = feed.getTodo();
                    if (todoItem != null) {
                        dueDate = todoItem.getDueDate();
                    }
                } else {
                    Flow flow = feed.getFlow();
                    dueDate = flow.getDueDate();
                }

                // A due date of 0 means it was removed; any other value is formatted by
                // KeyboardUtils.formatDate into the set-due-date string.
                if (dueDate == 0) {
                    feedMessage = BinderAppDelegate.getFormattedString(R.string.removed_the_due_date, name);
                } else {
                    String date = KeyboardUtils.formatDate(dueDate);
                    feedMessage = BinderAppDelegate.getFormattedString(R.string.set_a_due_date_x, name, date);
                }
            }
            // This break sits after the braces and closes the block-scoped case.
            break;
            case 608:
            case 625:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Completed_Todo, name);
                break;
            case 609:
            case 626:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Reopened_Todo, name);
                break;
            case 610:
            case 623:
                // Both types use a branded string with no actor name.
                feedMessage = BinderAppDelegate.getBrandedString(R.string.flow_activity_due_today);
                break;
            case 624:
                // Unlike 604, the assignee comes from the flow itself and only null selects the
                // removed wording; an empty name is not checked.
                Flow flow = feed.getFlow();
                Member assignee2 = flow.getAssignee();
                if (assignee2 == null) {
                    feedMessage = BinderAppDelegate.getFormattedString(R.string.x_removed_the_assignee, name);
                } else if (assignee2.isMyself()) {
                    feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Assigned_To_You, name);
                } else {
                    feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Assigned_To_Someone, name, NameUtils.getMemberName(assignee2));
                }
                break;
            case 627:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Enable_Todo_Option, name);
                break;
            case 628:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Disable_Todo_Option, name);
                break;
            case 104:
            case 262:
            case 638:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.deleted_a_message_, name);
                break;
            case 230:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.added_an_annotation, name);
                break;
            case 240:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.updated_the_note, name);
                break;
            case 640:
            case 641:
            case 642:
            case 645:
            case 646:
            case 647:
                String fileName = ReferenceNames.getReferenceName(feed.getFlowReference());
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Delete_Attachment, name, fileName);
                break;
            case 606:
                String fileName2 = ReferenceUtils.getReferenceDisplayName(feed.getTodoReference());
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Delete_Attachment, name, fileName2);
                break;

            // Each checklist message covers a group of five codes, and codes within a group are
            // worded identically.
            case 650:
            case 651:
            case 652:
            case 656:
            case 657:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.added_a_checklist, name);
                break;
            case 660:
            case 661:
            case 662:
            case 666:
            case 667:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.updated_a_checklist, name);
                break;
            case 670:
            case 671:
            case 672:
            case 676:
            case 677:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.removed_the_checklist, name);
                break;
            case 720:
            case 721:
            case 722:
            case 724:
            case 726:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.recorded_a_clip, name);
                break;
            case 780:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.edited_todo_title, name);
                break;
            case 781:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.updated_todo_description, name);
                break;
            case 270:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Flow_Rename_File, name);
                break;
            case 806:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Rename_Meet, name);
                break;
            case 801:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Reschedule_in_Flow, name);
                break;
            case 802:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.started_the_meet, name);
                break;
            case 803:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.ended_the_meet, name);
                break;
            case 805:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.canceled_the_meet, name);
                break;
            case 804:
                feedMessage = BinderAppDelegate.getBrandedString(R.string.Msg_Recording_Ready_in_Flow);
                break;
            // The wording depends on the signature file's status code.
            case 1200: {
                SignatureFile file = feed.getFeedSignatureFile();
                // Status 20 gives branded creation text, 0 the signed text, 30 either signed or
                // completed text depending on this feed, 40 the declined text; any other status
                // leaves the message null.
                switch (file.getStatus()) {
                    case 20:
                        feedMessage = BinderAppDelegate.getBrandedString(R.string.Created_a_document_to_sign);
                        break;
                    case 0:
                        SignRequest request = feed.getSignee();
                        // If the signee has not submitted, feedMessage stays null and the method
                        // returns null for this feed.
                        if (request.isSubmitted()) {
                            feedMessage = BinderAppDelegate.getFormattedString(R.string.signed_a_file, name);
                            break;
                        }
                        break;
                    case 30:
                        // A feed marked signed is worded as the actor signing; otherwise the
                        // branded all-signed text is shown without a name.
                        if (feed.isSigned()) {
                            feedMessage = BinderAppDelegate.getFormattedString(R.string.signed_a_file, name);
                        } else {
                            feedMessage = BinderAppDelegate.getBrandedString(R.string.Signature_of_this_document_completed);
                        }
                        break;
                    case 40:
                        feedMessage = BinderAppDelegate.getFormattedString(R.string.decline_to_sign, name);
                        break;
                }
            }
            break;
            case 1201:
                // The file name comes from PageFileUtils rather than a reference, unlike the other
                // delete messages.
                String fileName3 = PageFileUtils.getSignatureFileName(feed);
                feedMessage = BinderAppDelegate.getFormattedString(R.string.deleted, name, fileName3);
                break;
            case 1202:
                feedMessage = BinderAppDelegate.getFormattedString(R.string.Msg_Flow_Rename_File, name);
                break;
        }
        // Null here means no case produced text, so callers must handle null.
        return feedMessage;
    }

    /**
     * Unlike getFeedMessage, returns an empty string rather than null for any type or state it
     * does not word.
     */
    public static String getTransactionFeedMessage(Feed feed) {
        switch (feed.getType()) {
            case 1222: {
                Transaction transaction = feed.getTransaction();
                if ((transaction != null)) {
                    List<Transaction.Step> steps = feed.getTransactionSteps();
                    // Text is produced only when the feed is inactive or has no steps list; an
                    // active feed with steps falls through to the empty string.
                    if ((!feed.isActive()) || (steps == null)) {
                        JSONObject transJSON = feed.getDisplayStatus();
                        if (transJSON != null) {
                            // optString yields an empty string when "text" is absent, so the
                            // message is still formatted, with an empty status.
                            return BinderAppDelegate.getFormattedString(R.string.Transaction_Updated, transJSON.optString("text"));

                        }
                    }
                }
            }
            // Reached only when 1222 produced no text, leading to the empty string below.
            break;
            case 1225: {
                return FeedHelper.getTransactionActionMessage(feed);
            }

            case 1227: {
                return BinderAppDelegate.getBrandedString(R.string.Transaction_expired);
            }
        }
        return "";
    }

    /**
     * stepNum is shared across the calls for one transaction; stepIndex is this step's position
     * and also its row's index among the container's children; stepsSize is the step count. A
     * color of 0 keeps the layout's color. showTimeAtVertical moves the click time from after the
     * name into a separate view.
     */
    public static void addTransactionStepView(final Context context, ViewGroup container,
                                              final ActionListener<TransactionData> callback, final Transaction transaction, final Transaction.Step step,
                                              AtomicInteger stepNum, final int stepIndex, final int stepsSize, int timeOrInfoColor, int nameColor, boolean showTimeAtVertical) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Not attached at inflate time; the row is added to the container only at the end, after
        // it is fully configured.
        View assignee = layoutInflater.inflate(R.layout.layout_transaction_assignee_item, container, false);
        LinearLayout progressBar = (LinearLayout) assignee.findViewById(R.id.progressBar);
        if (progressBar != null) {
            // The progress column is shown only when there is more than one step.
            progressBar.setVisibility(stepsSize > 1 ? View.VISIBLE : View.GONE);
        }
        MXAvatarImageView ivAvatar = (MXAvatarImageView) assignee.findViewById(R.id.iv_avatar);
        NameAndTimeTextView tvName = (NameAndTimeTextView) assignee.findViewById(R.id.tv_actor_name);
        // Looked up only for the vertical layout; otherwise null, and every later use of tvTime is
        // skipped.
        AppCompatTextView tvTime = showTimeAtVertical ? (AppCompatTextView) assignee.findViewById(R.id.tv_click_ts) : null;
        View space = assignee.findViewById(R.id.space);
        AppCompatImageView radio = (AppCompatImageView) assignee.findViewById(R.id.radio);
        if (radio != null) {
            // The disabled state gets the step-disabled color and the enabled state the branding
            // color; ColorStateList takes the first matching state set, and the first set matches
            // only when the view is not enabled.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}},
                    new int[]{
                            BinderAppDelegate.getColor(R.color.transaction_step_disabled),
                            BrandingManager.getInstance().getBrandingColor()});
            radio.setSupportImageTintList(colorStateList);
        }
        View progress = assignee.findViewById(R.id.progress);
        if (progress != null) {
            // The connector below the row is shown only for multi-step lists and never on the last
            // row; with stepsSize 3, rows 0 and 1 show it and row 2 hides it.
            progress.setVisibility(stepsSize > 1 && stepIndex != stepsSize - 1 ? View.VISIBLE : View.GONE);
        }
        final Member assigneeMember = step.getAssignee();
        // Stays false when the step has no assignee, which keeps the step inactive below.
        boolean isMyself = false;
        if (assigneeMember != null) {
            isMyself = assigneeMember.isMyself();
            String imagePath = assigneeMember.getPicture();
            ivAvatar.setAvatarFromPath(imagePath, NameUtils.getInitials(assigneeMember));
            ivAvatar.setEnabled(true);
        }
        if (timeOrInfoColor != 0) {
            if (tvTime != null) {
                tvTime.setTextColor(timeOrInfoColor);
            }
            tvName.setTimeTextColor(timeOrInfoColor);
        }
        if (nameColor != 0) {
            tvName.setNameTextColor(nameColor);
        }
        // Only the newest entry, the last in the list, decides whether the step counts as clicked
        // and which time is shown.
        Transaction.ClickLog lastClick = null;
        List<Transaction.ClickLog> clicks = step.getActionLogs();
        if (clicks != null && clicks.size() > 0) {
            lastClick = clicks.get(clicks.size() - 1);
        }
        JSONArray buttons = step.getActions();
        TransactionButton button1 = (TransactionButton) assignee.findViewById(R.id.btn_action_1);
        TransactionButton button2 = (TransactionButton) assignee.findViewById(R.id.btn_action_2);
        TextView tvStatus = (TextView) assignee.findViewById(R.id.tv_status);
        // A clicked step shows who clicked and when, plus a status line, hides both buttons and
        // marks the radio selected.
        if (lastClick != null) {    // 1. clicked
            if (showTimeAtVertical) {
                tvName.updateText(NameUtils.getMemberName(assigneeMember), "");
            } else {
                // In the inline layout the time follows the name after a leading space.
                tvName.updateText(NameUtils.getMemberName(assigneeMember), String.format(" %s", DateTimeUtils.formatTimeOrDate(lastClick.getClickTimestamp())));
            }
            if (tvTime != null) {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(DateTimeUtils.formatTimeOrDate(lastClick.getClickTimestamp()));
            }
            String feedMsg = null;
            String buttonText = null;
            if (buttons != null) {
                try {
                    // Finds the action whose id matches the last click's button id; the first
                    // match wins, and if none match both values stay null.
                    for (int i = 0; i < buttons.length(); i++) {
                        JSONObject button = buttons.getJSONObject(i);
                        if (button != null && TextUtils.equals(lastClick.getClickButtonId(), button.optString("id"))) {
                            feedMsg = button.optString("feed_msg");
                            buttonText = button.optString("text");
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (tvStatus != null) {
                tvStatus.setVisibility(View.VISIBLE);
                // An empty or missing feed_msg falls back to the default clicked text, built from
                // the assignee's display name and the button text, which is null when no action
                // matched.
                if (TextUtils.isEmpty(feedMsg)) {
                    feedMsg = BinderAppDelegate.getFormattedString(R.string.Default_Transaction_Button_Clicked, NameUtils.getDisplayName(assigneeMember), buttonText);
                }
                tvStatus.setText(feedMsg);
            }
            if (button1 != null) {
                button1.setVisibility(View.GONE);
            }
            if (button2 != null) {
                button2.setVisibility(View.GONE);
            }
            if (radio != null) {
                radio.setVisibility(stepsSize > 1 ? View.VISIBLE : View.GONE);
                radio.setSelected(true);
                if (space != null) {
                    // The spacer follows the radio's visibility so the row's alignment matches.
                    space.setVisibility(radio.getVisibility());
                }
            }
            // Assumes child stepIndex - 1 is the previous step's row, so the container must hold
            // exactly the earlier rows in order; row 0 has no previous row and is skipped.
            if (stepIndex > 0 && stepIndex < stepsSize && container != null) {
                View preAssignee = container.getChildAt(stepIndex - 1);
                if (preAssignee != null) {
                    View view = preAssignee.findViewById(R.id.progress);
                    if (view != null) {
                        // A clicked step always brand-colors the connector leading into it.
                        view.setBackgroundColor(BrandingManager.getInstance().getBrandingColor());
                    }
                }
            }
        } else {    // 2. not clicked
            // Unclicked steps show the name with no time.
            tvName.updateText(NameUtils.getMemberName(assigneeMember), "");
            if (tvTime != null) {
                tvTime.setVisibility(View.GONE);
            }
            // The first unclicked step to reach this point stores its order number, and later
            // calls keep it; with order numbers 1, 2 and 3 where step 1 was clicked, step 2 stores
            // 2, and step 3 then compares 2 with 3 and is not current.
            if (stepNum.get() == Integer.MIN_VALUE) {
                stepNum.set(step.getOrderNumber());
            }
            if (tvStatus != null) {
                tvStatus.setVisibility(View.GONE);
            }
            // A step is current only while the transaction is active; isActive additionally
            // requires the viewer to be the assignee, and only then are the buttons enabled.
            final boolean isCurrentStep = (transaction.isActive() && (stepNum.get() == step.getOrderNumber()));
            final boolean isActive = isMyself && isCurrentStep;
            if (!isActive) { // disabled
                // Overrides any nameColor applied earlier.
                tvName.setNameTextColor(BinderAppDelegate.getColor(R.color.transaction_step_disabled));
                ivAvatar.setEnabled(false);
            }
            if (radio != null) {
                radio.setVisibility(stepsSize > 1 ? View.VISIBLE : View.GONE);
                // The current step's radio takes the enabled branding tint; the other steps take
                // the disabled color.
                radio.setEnabled(isCurrentStep);
                radio.setSelected(false);
                if (space != null) {
                    space.setVisibility(radio.getVisibility());
                }
            }
            if (stepIndex > 0 && stepIndex < stepsSize && container != null) {
                View preAssignee = container.getChildAt(stepIndex - 1);
                if (preAssignee != null) {
                    View view = preAssignee.findViewById(R.id.progress);
                    if (view != null) {
                        // The connector into the current step is brand-colored and the others
                        // neutral.
                        view.setBackgroundColor(isCurrentStep ? BrandingManager.getInstance().getBrandingColor() : BinderAppDelegate.getColor(R.color.mxCommon5));
                    }
                }
            }
            // An expired transaction replaces the buttons with an italic status line, and no click
            // listeners are attached.
            if (transaction.isExpired()) {   // transaction is marked as expired
                if (tvStatus != null) {
                    tvStatus.setVisibility(View.VISIBLE);
                    String text = BinderAppDelegate.getBrandedString(R.string.The_transaction_has_expired);
                    SpannableString spannableString = new SpannableString(text);
                    // The italic span covers the whole text.
                    spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvStatus.setText(spannableString);
                    tvStatus.setTextColor(BinderAppDelegate.getColor(R.color.mxCommon4));
                }
                if (button1 != null) {
                    button1.setVisibility(View.GONE);
                }
                if (button2 != null) {
                    button2.setVisibility(View.GONE);
                }
            } else {    // display steps buttons
                // set button1
                if (button1 != null) {
                    // The first action entry drives button1 and the second drives button2; any
                    // further entries are ignored, and a button with no entry is hidden.
                    JSONObject buttonObj = null;
                    try {
                        if (buttons != null && buttons.length() > 0) {
                            buttonObj = buttons.getJSONObject(0);
                            button1.setUIStyle(buttonObj.optString("style"));
                            button1.setText(buttonObj.optString("text"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    button1.setVisibility(buttonObj != null ? View.VISIBLE : View.GONE);
                    // The tag holds the action's JSON object, or null when there is none.
                    button1.setTag(buttonObj);
                    button1.setEnabled(isActive);
                    // Captured before the listener is created and passed to
                    // MethodWrapper.getTransactionData on click.
                    final String payload = (buttonObj != null) ? buttonObj.optString("payload") : null;
                    final String buttonId = (buttonObj != null) ? buttonObj.optString("id") : null;
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Expiry is checked again at click time, so a transaction that expired
                            // after the row was built shows the dialog instead of calling back.
                            if (transaction.isExpired()) {
                                showTransactionExpiredDialog(context);
                            } else if (callback != null) {
                                callback.onAction(v, MethodWrapper.getTransactionData(transaction, step, buttonId, payload));
                            }
                        }
                    });
                }
                // set button2
                if (button2 != null) {
                    JSONObject buttonObj = null;
                    try {
                        // The second button needs at least two action entries.
                        if (buttons != null && buttons.length() > 1) {
                            buttonObj = buttons.getJSONObject(1);
                            button2.setUIStyle(buttonObj.optString("style"));
                            button2.setText(buttonObj.optString("text"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    button2.setVisibility(buttonObj != null ? View.VISIBLE : View.GONE);
                    button2.setTag(buttonObj);
                    button2.setEnabled(isActive);
                    final String payload = (buttonObj != null) ? buttonObj.optString("payload") : null;
                    final String buttonId = (buttonObj != null) ? buttonObj.optString("id") : null;
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (transaction.isExpired()) {
                                showTransactionExpiredDialog(context);
                            } else if (callback != null) {
                                callback.onAction(v, MethodWrapper.getTransactionData(transaction, step, buttonId, payload));
                            }
                        }
                    });
                }
            }
        }
        // With a null container the row is built but never attached.
        if (container != null) {
            container.addView(assignee);
        }
    }

    /**
     * Shows the expired title and the no-action message; the cancel callback is empty, so the
     * dialog only dismisses.
     */
    private static void showTransactionExpiredDialog(Context context) {
        MXAlertDialog
                .showAlertWithTitle(context, context.getString(R.string.The_transaction_has_expired),
                        context.getString(R.string.No_action_can_be_performed),
                        R.string.Dismiss, new MXAlertDialog.AlertListener() {
                            @Override
                            public void onCancel() {
                            }
                        });
    }
}
