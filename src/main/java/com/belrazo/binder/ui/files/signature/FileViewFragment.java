/*
 * Welcome screen for signing a document by view token, which also offers a chat with the sender.
 * On creation it asks SignFileContract for the signature. The presenter reports back through
 * callbacks. onError supplies the binder id, which leads to loading the binder member and then
 * requesting the signature again by that id. onSignatureLoaded fills in the request text. Chat
 * mode, from the "chat" argument or from an early tap, reopens the chat flow once the signature
 * arrives. Confirmation dialogs are told apart by tag in onDialogPositiveClick, which then calls
 * back into the presenter.
 */
package com.belrazo.binder.ui.files.signature;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.pager2.SearchTabView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class FileViewFragment extends BaseFragment2 implements View.OnClickListener, SignFileView, MXAlertDialog.AlertListener {
    private Button openDocumentButton;
    private Button openChatButton;
    private TextView signInfoView;
    private TextView chatView;
    private TextView policyView;

    /**
     * Null until onSignatureLoaded, and openChat waits on that.
     */
    private SignatureFile signFile;
    private ImageView closeButton;
    /**
     * Set in onBinderMemberLoaded. The signature text and the chat dialogs read its name, so they
     * expect it to be loaded first.
     */
    private Member member;
    private SignFileContract presenter;
    /**
     * When true, onSignatureLoaded calls openChat right after filling the text.
     */
    private boolean chatMode = false;
    /**
     * Taken from onError and then used as the token for requestSignature, openDocument and the
     * chat presenter calls.
     */
    private String accessBinderId;

    /**
     * Set through onUserBinderLoaded. Its status picks the branch in openChat.
     */
    private Board originBinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_anonymous_sign_welcome, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is dereferenced without a check, so this fragment must be created with
        // arguments.
        chatMode = getArguments().getBoolean("chat", false);
        presenter = new SignFilePresenter();
        // An absent token is sent as an empty string.
        presenter.requestSignature(getArguments().getString("key_view_token", ""));
        openDocumentButton = (Button) rootView.findViewById(R.id.btn_open_document);
        openChatButton = (Button) rootView.findViewById(R.id.btn_open_chat);
        openDocumentButton.setOnClickListener(this);
        openChatButton.setOnClickListener(this);
        signInfoView = (TextView) rootView.findViewById(R.id.text_sign_info);
        chatView = (TextView) rootView.findViewById(R.id.text_chat);
        policyView = (TextView) rootView.findViewById(R.id.tv_policy);

        closeButton = (ImageView) rootView.findViewById(R.id.image_close);
        closeButton.setOnClickListener(this);

        setupAgreementText();

        if(presenter != null) {
            // The view is attached after the first request is issued, and only if the presenter
            // was created.
            presenter.attachView(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_open_document) {
            openDocument();
        } else if (v.getId() == R.id.btn_open_chat) {
            openChat();
        } else if (v.getId() == R.id.image_close) {
            getActivity().finish();
        }
    }

    private void openDocument() {
        // Only the item id is set, from the id received in onError, so the target screen gets just
        // that id plus the loaded signFile.
        Board2 binderObject = new Board2();
        binderObject.setItemId(accessBinderId);
        ActivityNavigator.navigateToSignAtFileWithoutComment(getActivity(), binderObject, signFile, false);
        getActivity().finish();
    }

    private void openChat() {
        // A ready binder model means a signed-in user. Otherwise the else branch sends the user to
        // login.
        if (BinderAppDelegate.isBinderModelReady()) {
            if (signFile == null) {
                // Signature not loaded yet: open chat once it arrives.
                chatMode = true;
                return;
            }
            // The current account must be the file's signee. If not, a dialog offers to log out,
            // and its positive button calls removeBinder.
            if (signFile.getMySignee() == null || !signFile.getMySignee().getActor().isMyself()) {
                AlertDialogFragment.DialogBuilder dialogBuilder = new AlertDialogFragment.DialogBuilder(getActivity());
                String content = String.format(getResources().getString(R.string.Unable_to_access_using_account),
                        MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
                dialogBuilder.setTitle(content);
                dialogBuilder.setMessage(R.string.Would_you_like_to_log_out_and_try_another_account);
                dialogBuilder.setPositiveButton(R.string.Log_Out, this);
                dialogBuilder.setNegativeButton(R.string.Cancel);
                super.showDialog(dialogBuilder.create(), "access_account_error");
                return;
            }

            // Status 0 opens the existing binder at once. Status 10 first asks the user to accept
            // the invitation. Any other status, or no binder, asks the presenter to look up a chat
            // with the member.
            if (originBinder != null && originBinder.getStatus() == 0) {
                onChatReady(originBinder);
            } else if (originBinder != null && originBinder.getStatus() == 10) {
                AlertDialogFragment.DialogBuilder dialogBuilder = new AlertDialogFragment.DialogBuilder(getActivity());

                String inviteStr = String.format(getResources().getString(R.string.x_invited_you_to_join_x), member.getName(), originBinder.getName());
                dialogBuilder.setMessage(inviteStr);
                dialogBuilder.setPositiveButton(R.string.YES, this);
                dialogBuilder.setNegativeButton(R.string.No_Thanks);
                super.showDialog(dialogBuilder.create(), "accept_binder_open_confirm_fragment");
            } else if(presenter != null) {
                presenter.loadUserBinderForMember(member);
            }
        } else {
            Intent i = new Intent();
            // Passes the view token as the intent data and sets the chat extra, so the flow can
            // resume in chat mode after login.
            Uri data = Uri.parse(getArguments().getString("key_view_token", ""));
            i.setData(data);
            i.putExtra("key_to_log_in", true);
            i.putExtra("chat", true);
            ActivityNavigator.navigateToLogin(getActivity(), i);
            getActivity().finish();
        }
    }

    final void openTermsOfService() {
        URL termsOfServiceUrl = BinderAppDelegate.getInstance().getTermsOfServiceUrl();
        if (termsOfServiceUrl != null) {
            ActivityUtils.openUrl(getActivity(), termsOfServiceUrl);
        }
    }

    final void openPrivacyPolicy() {
        URL privacyPolicyUrl = BinderAppDelegate.getInstance().getPrivacyPolicyUrl();
        if (privacyPolicyUrl != null) {
            ActivityUtils.openUrl(getActivity(), privacyPolicyUrl);
        }
    }

    /**
     * Builds the agreement sentence with two separate links. Terms of Service and Privacy Policy
     * are each colored and clickable only if the translated sentence contains them.
     */
    private void setupAgreementText() {
        String tos = getResources().getString(R.string.By_using_Belrazo_I_agree_to_the_terms_of_service_and_Privacy_Policy);
        String terms = getResources().getString(R.string.Terms_of_Service);
        String policy = getResources().getString(R.string.Privacy_Policy);
        SpannableStringBuilder ssb = new SpannableStringBuilder(tos);
        if (tos.indexOf(terms) != -1) {
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                    tos.indexOf(terms), tos.indexOf(terms) + terms.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Set inside the first branch only. If the sentence lacks the terms phrase but
            // contains the policy one, the policy span gets no LinkMovementMethod.
            policyView.setMovementMethod(LinkMovementMethod.getInstance());
            ssb.setSpan(new ClickableColorSpan() {

                @Override
                public void onClick(View widget) {
                    openTermsOfService();
                }
            }, tos.indexOf(terms), tos.indexOf(terms)
                    + terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (tos.indexOf(policy) != -1) {
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                    tos.indexOf(policy), tos.indexOf(policy) + policy.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ClickableColorSpan() {

                @Override
                public void onClick(View widget) {
                    openPrivacyPolicy();
                }
            }, tos.indexOf(policy), tos.indexOf(policy)
                    + policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        policyView.setText(ssb);
    }

    /**
     * SignFileView implementation
     */
    @Override
    public void onError(String binderId) {
        // The presenter hands the binder id over through this callback. Storing it lets the later
        // member load, signature request and chat actions use it.
        accessBinderId = binderId;
        if (this.presenter != null) {
            presenter.loadBinderMember(accessBinderId);
        }
    }

    @Override
    public void onUserBinderLoaded(Board originBinder) {
        this.originBinder = originBinder;
    }

    @Override
    public void onSignatureLoaded(SignatureFile signatureFile) {
        signFile = signatureFile;
        // Reads member's name, so the member must be loaded before the signature arrives. The flow
        // from onBinderMemberLoaded does that.
        String info = getResources().getString(R.string.request_your_signature_on, member.getName(), signatureFile.getFileName());
        signInfoView.setText(info);
        // Finishes a chat tap that arrived before the signature or a "chat" argument, since
        // openChat returned early while signFile was null.
        if (chatMode) {
            openChat();
        }
    }

    @Override
    public void onBinderMemberLoaded(Member binderMember) {
        member = binderMember;
        String chatViewString = String.format(getResources().getString(R.string.or_chat_to_review_this_document_with), binderMember.getName());
        chatView.setText(chatViewString);
        if (this.presenter != null) {
            // Requests the signature again, now by binder id, so that onSignatureLoaded follows.
            presenter.requestSignature(accessBinderId);
        }

    }

    /**
     * The presenter found a binder with the member. The dialog carries it as a parceled
     * UserBinderVO so that the "accept_binder_confirm_fragment" branch can unwrap it and accept
     * it.
     */
    @Override
    public void onSignerBinder(Board binderObject) {
        AlertDialogFragment.DialogBuilder dialogBuilder = new AlertDialogFragment.DialogBuilder(getActivity());
        dialogBuilder.setTitle(R.string.Start_a_conversation);
        String inviteStr = String.format(getResources().getString(R.string.Do_you_want_to_start_a_direct_conversation_with_x), member.getName());
        dialogBuilder.setMessage(inviteStr);
        dialogBuilder.setPositiveButton(R.string.YES, this);
        dialogBuilder.setNegativeButton(R.string.No_Thanks);
        UserBinderVO userBinder = new UserBinderVO();
        userBinder.fromEntity(binderObject);
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinder));
        dialogBuilder.setExtras(args);
        super.showDialog(dialogBuilder.create(), "accept_binder_confirm_fragment");
    }

    /**
     * No binder exists with the member yet. Confirming this dialog starts a private chat in the
     * "create_binder_confirm_fragment" branch.
     */
    @Override
    public void onNoUserBinder() {
        AlertDialogFragment.DialogBuilder dialogBuilder = new AlertDialogFragment.DialogBuilder(getActivity());
        dialogBuilder.setTitle(R.string.Start_a_conversation);
        String inviteStr = String.format(getResources().getString(R.string.Do_you_want_to_start_a_direct_conversation_with_x), member.getName());
        dialogBuilder.setMessage(inviteStr);
        dialogBuilder.setPositiveButton(R.string.YES, this);
        dialogBuilder.setNegativeButton(R.string.No_Thanks);
        super.showDialog(dialogBuilder.create(), "create_binder_confirm_fragment");
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // The tag given to showDialog decides the action. A tag without a branch does nothing.
        String thisTag = dialog.getTag();
        if ("add_file_confirm_fragment".equals(thisTag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                UserBinderVO member = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                if (member != null) {
                    Board entity = member.toEntity();
                    presenter.onBinderReady(accessBinderId, entity);
                }
            }
        } else if ("create_binder_confirm_fragment".equals(thisTag)) {
            Bundle bundle = dialog.getArguments();
            // The dialog built in onNoUserBinder sets no extras, so this branch only continues
            // when the dialog has arguments.
            if (bundle == null) {
                return;
            }

            // Needs a non-empty member user id, which becomes the only invitee of the private
            // chat.
            String memberBid = member.getUserId();
            if (TextUtils.isEmpty(memberBid)) {
                return;
            }
            InviteesVO vo = new InviteesVO();
            List<String> users = new ArrayList<String>();
            users.add(memberBid);
            vo.setUserIds(users);
            presenter.startPrivateChat(accessBinderId, vo);
        } else if ("accept_binder_confirm_fragment".equals(thisTag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                UserBinderVO member = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                if (member != null) {
                    Board entity = member.toEntity();
                    presenter.acceptBinder(entity);
                }
            }
        } else if ("accept_binder_open_confirm_fragment".equals(thisTag)) {
            if (presenter != null) {
                presenter.acceptBinder(originBinder);
            }
        } else if ("access_account_error".equals(thisTag)) {
            // Confirming the log-out offer from openChat hands off to removeBinder.
            if (presenter != null) {
                presenter.removeBinder();
            }
        }

    }

    @Override
    public void onChatReady(Board binderId) {
        // Goes through UserBinderVO and back to an entity before navigating, then closes this
        // screen.
        UserBinderVO member = new UserBinderVO();
        member.fromEntity(binderId);
        ActivityNavigator.navigateToUserBinder(getActivity(), member.toEntity());
        getActivity().finish();
    }

    @Override
    public void showSuccess() {
        // Hides the search tab's progress indicator if the app factory and view exist. Then it
        // sends the user to login in chat mode with the same token extras as openChat.
        AppFactory appFactory = BinderAppDelegate.getInstance().getPushFactory();
        if (appFactory != null) {
            SearchTabView searchTabView = appFactory.getSearchTabView();
            if (searchTabView != null) {
                searchTabView.hideProgress();
            }
        }
        Intent i = new Intent();
        Uri data = Uri.parse(getArguments().getString("key_view_token", ""));
        i.setData(data);
        i.putExtra("key_to_log_in", true);
        i.putExtra("chat", true);
        ActivityNavigator.navigateToLoginAfterSignedOut(getActivity(), i);
    }

    @Override
    public void showError(String errorMsg) {
        // errorMsg is not shown. The user always sees the same branded generic message.
        MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                BinderAppDelegate.getBrandedString(R.string.Something_went_wrong_Please_try_again), this);
    }

    @Override
    public void onCancel() {
        getActivity().finish();
    }

    /**
     * Draws the agreement links in the primary color without an underline. Each use overrides the
     * empty onClick.
     */
    class ClickableColorSpan extends ClickableSpan {
        public ClickableColorSpan() {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.colorPrimary));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View view) {
        }

    }
}
