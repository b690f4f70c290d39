/*
 * Collects free-text feedback and sends it through a ContactSupportPresenter under a fixed
 * subject, then takes the outcome back as a ContactSupportView. The presenter lives from onCreate
 * to onDestroy, but this fragment is attached as its view only between onViewCreated and
 * onDestroyView. The action bar is captured in configure and shows Send only while the text box is
 * non-empty. Its button clicks arrive in onClick, where Send builds an HTML body from the text,
 * the app version and the device.
 */
package com.belrazo.binder.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * "Submit Feedback" from Settings: the user's words go to support like a ContactSupportFragment
 * message, under the subject "ANDROID-Feedback".
 */
public class FeedbackFragment extends BaseFragment2 implements View.OnClickListener,
        ActionBarListenerProvider, ContactSupportView {

    /**
     * Set only when the action bar listener's configure runs, so it is null before then.
     */
    private ActionBarView actionBar;
    private EditText detailsEditText;
    private ContactSupportPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ContactSupportPresenterImpl();
        presenter.init(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_text_input, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        detailsEditText = (EditText) view.findViewById(R.id.et_details);
        detailsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Send appears only while there is something to send.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes that come before configure has run find actionBar null and change
                // nothing.
                if (actionBar != null) {
                    if (TextUtils.isEmpty(s)) {
                        actionBar.hideRightFlipper();
                    } else {
                        actionBar.setRightBoldText(R.string.Send);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Attached only after the text box exists, because sending reads detailsEditText.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached with the view, so later presenter callbacks are not sent to a fragment that has
        // lost its layout.
        presenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.release();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isTablet) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                actionbar.setTitle(R.string.Submit_Feedback);
                actionbar.setLeftText(R.string.Cancel);
                // Send starts hidden, so an empty message cannot be sent from a fresh screen.
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Cancel closes the whole host activity and sends nothing.
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            // The body reads as HTML, with the app version and device below the text.
            String versionName = BinderAppDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionName();
            // Each newline becomes a line break tag. For the text "Hi\nthanks", version name V,
            // model M and release R, the body is "Hi<br />thanks<br /><br />Sent via<br />App
            // Version: V<br />Device/OS: M/R".
            String message = detailsEditText.getText().toString().replaceAll("\\n", "<br />")
                    + "<br /><br />Sent via<br />App Version: " + versionName
                    + "<br />Device/OS: " + Build.MODEL + "/" + Build.VERSION.RELEASE;
            // The screen stays open here; it closes only when the presenter calls close.
            presenter.sendMessage("ANDROID-Feedback", message);
        }
    }

    @Override
    public void close() {
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public void showError(int errorCode, String message) {
        // The error code and message are ignored, so every failure shows the same generic toast
        // and leaves the text in place for another try.
        ActivityUtils.showErrorToast(getActivity(), R.string.Something_went_wrong_Please_try_again);
    }
}
