/*
 * Contact-support page: the user picks a subject from a spinner and types details, and Send builds
 * a subject line and an HTML-style message body and passes them to the presenter. The Send text
 * appears in the action bar only while the details field has text. The presenter is created in
 * onCreate and attached in onViewCreated. It is detached in onDestroyView, then released and
 * cleared in onDestroy; close() finishes the hosting activity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> This is the "contact us" page </p>
 */
public class ContactSupportFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        ActionBarListenerProvider, ContactSupportView {

    private static final String TAG = ContactSupportFragment.class.getSimpleName();

    private ActionBarView actionBar;
    /**
     * Filled in onCreate in the same order as the positions getSelectedSubject maps, so spinner
     * index 0 to 3 lines up with Bug, Question, Billing request and Sales question.
     */
    private List<String> subjectOptions;
    private Spinner subjectSpinner;
    private EditText detailsEditText;
    private ContactSupportPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subjectOptions = new ArrayList<>();

        subjectOptions.add(getString(R.string.Bug));
        subjectOptions.add(getString(R.string.Question));
        subjectOptions.add(getString(R.string.Billing_request));
        subjectOptions.add(getString(R.string.Sales_question));

        presenter = new ContactSupportPresenterImpl();
        presenter.init(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contact_support, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        subjectSpinner = (Spinner) view.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, subjectOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjectSpinner.setAdapter(adapter);
        // The selection callbacks are empty; the choice is read only when sending, through
        // getSelectedSubject.
        subjectSpinner.setOnItemSelectedListener(this);

        detailsEditText = (EditText) view.findViewById(R.id.et_details);
        detailsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // actionBar is null until the listener's configure runs, so edits before then
                // leave the bar unchanged.
                if (actionBar != null) {
                    // Clearing the field hides the right-side control again, and any text brings
                    // back the bold Send text.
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

        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Paired with the attachView call in onViewCreated.
            presenter.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Nulling after release makes the null checks in onDestroyView and sendMessage skip
            // the presenter from then on.
            presenter.release();
            presenter = null;
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isTablet) {
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;

                actionbar.setTitle(R.string.Contact_Support);
                actionbar.setLeftText(R.string.Cancel);
                // Send stays hidden until the details field has text.
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            sendMessage();
        }
    }

    private void sendMessage() {
        // The org type picks the account label: the free business type gives Business, the single
        // business type gives Individual, and any other value gives Business Pro.
        String color = MyProfileInteractorImpl.getInstance().getOrgType();
        String accountColor;
        switch (color) {
            case "belrazo-business-free":
                accountColor = "Business";
                break;

            case "belrazo-business-single":
                accountColor = "Individual";
                break;

            default:
                accountColor = "Business Pro";
                break;
        }

        // For example, "belrazo-business-free" with Question selected gives
        // "Business-ANDROID-Question".
        String subject = String.format("%s-ANDROID-%s", accountColor, getSelectedSubject());
        // Device model and OS release joined by a slash.
        String model = String.format("%s/%s", Build.MODEL, Build.VERSION.RELEASE);
        String versionName = BinderAppDelegate.getInstance().getVersionFactory().getVersionProvider().getVersionName();

        StringBuilder sb = new StringBuilder();
        // Each newline in the details becomes a br tag, then two breaks separate the user text
        // from a footer with the app version and the device/OS line. For example, details "a"
        // newline "b" start the body as "a<br />b<br /><br />Sent via".
        String details = detailsEditText.getText().toString();
        if (details == null) {
            details = "";
        }

        sb.append(details.replaceAll("\\n", "<br />"));
        sb.append("<br />");
        sb.append("<br />");
        sb.append("Sent via");
        sb.append("<br />Nimbus App Version: ");
        sb.append(versionName);
        sb.append("<br />Device/OS: ");
        sb.append(model);

        String message = sb.toString();
        Log.d(TAG, "clickOnSend(), subject={}, message={}", subject, message);

        if (presenter != null) {
            presenter.sendMessage(subject, message);
        }
    }

    /**
     * Maps the spinner position to a fixed English subject, independent of the localized labels
     * shown in the spinner. With no spinner, or a position outside 0 to 3 (such as -1 when nothing
     * is selected), the subject is empty, giving for example "Business-ANDROID-".
     */
    private String getSelectedSubject() {
        String subject;

        if (subjectSpinner == null) {
            subject = "";
        } else {
            int selectedPosition = subjectSpinner.getSelectedItemPosition();
            switch (selectedPosition) {
                case 0:
                    subject = "Bug";
                    break;

                case 1:
                    subject = "Question";
                    break;

                case 2:
                    subject = "Billing request";
                    break;

                case 3:
                    subject = "Sales question";
                    break;

                default:
                    subject = "";
                    break;
            }
        }

        return subject;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void close() {
        // Part of the view contract; it finishes the hosting activity just as Cancel does.
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public void showError(int errorCode, String message) {
    }
}
