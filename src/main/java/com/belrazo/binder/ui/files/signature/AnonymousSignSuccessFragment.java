/*
 * Shows the result screen after an anonymous signer finishes or declines a document. A boolean
 * argument switches the success text to the declined wording and background. When a binder session
 * is ready, it replaces the sign-up and login prompts with a greeting that names the user and a
 * button into the app. Otherwise the button leads to login in sign-up mode, and a clickable "log
 * in" phrase leads to login in login mode.
 */
package com.belrazo.binder.ui.files.signature;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;

public class AnonymousSignSuccessFragment extends BaseFragment2 implements View.OnClickListener {
    private Button btnCreateAccount;
    private TextView textTips;
    private TextView txTips;
    private RelativeLayout layoutTips;
    private TextView txSignResult;
    private TextView txHaveAccount;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the view in the base class's rootView, which onViewCreated then searches.
        rootView= inflater.inflate(R.layout.layout_anonymous_sign_success, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        btnCreateAccount = (Button)rootView.findViewById(R.id.btn_create_account);
        btnCreateAccount.setOnClickListener(this);
        layoutTips = (RelativeLayout)rootView.findViewById(R.id.layout_tips);
        textTips = (TextView)rootView.findViewById(R.id.text_tips);
        txTips = (TextView)rootView.findViewById(R.id.tx_tips);
        txSignResult = (TextView)rootView.findViewById(R.id.tx_sign_result);
        txHaveAccount = (TextView)rootView.findViewById(R.id.tx_have_account);
        // txHaveAccount must already be looked up, because setupLoginLink writes the span text
        // into it.
        setupLoginLink();
        Bundle args = getArguments();
        if(args!=null){
            boolean signOrDecline = args.getBoolean("key_sign_or_decline",false);
            // A true value means the document was declined. The tip icon is removed, the danger
            // color is used, and both texts change.
            if(signOrDecline){
                txTips.setCompoundDrawables(null,null,null,null);
                layoutTips.setBackgroundResource(R.color.mxColorDanger);
                txTips.setText(getResources().getString(R.string.You_declined_to_sign_this_document));
                txSignResult.setText(getResources().getString(R.string.We_will_notify_the_sender));
            }
        }
        // A ready binder model means a signed-in user. The login link is hidden and the button's
        // text now points into the app, matching the branch in onClick.
        if(BinderAppDelegate.isBinderModelReady()) {
            txHaveAccount.setVisibility(View.GONE);
            btnCreateAccount.setText(getResources().getString(R.string.Go_to_belrazo));
            String tips = String.format(getResources().getString(R.string.You_are_logged_in_as_x), MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            textTips.setText(tips);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_create_account:
                // Checked again at click time rather than cached, so the choice reflects the
                // session state when tapped.
                if(BinderAppDelegate.isBinderModelReady()) {
                    ActivityNavigator.navigateToTimeline(getActivity(), null);
                }else{
                    Intent i = new Intent();
                    // Sends login in sign-up mode. The login-here link sends "key_to_log_in"
                    // instead.
                    i.putExtra("key_to_sign_up", true);
                    ActivityNavigator.navigateToLoginAfterSignedOut(getActivity(), i);
                }
                break;
        }
    }

    /**
     * Finds the "log in here" phrase inside the full sentence, then colors it and makes it
     * clickable. For example, with a sentence "Have an account? Log in here" the phrase starts at
     * 17, so the span covers 17 to 28. If a translation doesn't contain the phrase, the sentence
     * is shown as plain text.
     */
    private void setupLoginLink() {
        String tos = getResources().getString(R.string.have_an_account_log_in_here);
        String terms = getResources().getString(R.string.Log_in_here);
        SpannableStringBuilder ssb = new SpannableStringBuilder(tos);
        if(tos.indexOf(terms) != -1) {
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                    tos.indexOf(terms), tos.indexOf(terms) + terms.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
            txHaveAccount.setMovementMethod(LinkMovementMethod.getInstance());
            ssb.setSpan(new ClickableColorSpan() {

                @Override
                public void onClick(View widget) {
                    Intent i = new Intent();
                    i.putExtra("key_to_log_in", true);
                    ActivityNavigator.navigateToLoginAfterSignedOut(getActivity(), i);
                }
            }, tos.indexOf(terms), tos.indexOf(terms)
                    + terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        txHaveAccount.setText(ssb);
    }
    /**
     * Draws link text in the primary color without an underline. Its own onClick does nothing, so
     * each use overrides it with the real action.
     */
    class ClickableColorSpan extends ClickableSpan {
        public ClickableColorSpan() {}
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
