package com.belrazo.binder.ui.todo.creation;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class TodoCreationFragment extends BaseFragment3<TodoCreationPresenter> implements TodoCreationView {
    public static final String TAG = TodoCreationFragment.class.getSimpleName();

    private ViewGroup rootLayout;
    private ImageView sortButton;
    private AutoMentionedTextView inputText;
    private BrandingImageButton sendButton;
    private ParticipantAdapter mentionAdapter;
    private Board binder;

    private View.OnClickListener sortClickListener;

    /**
     * Must be called before onViewCreated, because the listener is copied onto the sort button
     * once there. A later call does not reach the button.
     */
    public void setSortClickListener(View.OnClickListener ivSortOnClickListener) {
        this.sortClickListener = ivSortOnClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs the same "UserBinderVO" argument as the parent screen, and a missing
        // arguments bundle throws here.
        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));

        binder = userBinderVO.toEntity();
        // The suggestion list starts empty and is filled through updateMembers and updateBots once
        // the presenter's binder load completes.
        mentionAdapter = new ParticipantAdapter<>(getActivity(), new ArrayList<>());

        presenter = new TodoCreationPresenterImpl();
        presenter.initialize(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_todo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootLayout = (ViewGroup) view.findViewById(R.id.layout_todo_creation_root);
        sortButton = (ImageView) view.findViewById(R.id.iv_sort);
        inputText = (AutoMentionedTextView) view.findViewById(R.id.et_input);
        inputText.setAdapter(mentionAdapter);
        // Each mention query that the view reports is run through the adapter's filter to narrow
        // the suggestions.
        inputText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionFilter(CharSequence text) {
                if (mentionAdapter != null) {
                    mentionAdapter.getFilter().filter(text.toString());
                }
            }
        });
        sendButton = (BrandingImageButton) view.findViewById(R.id.btn_send);

        sortButton.setOnClickListener(sortClickListener);

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (sendButton != null) {
                    // Whitespace-only text counts as non-empty here, so the button shows. The
                    // click handler then trims that text and ignores it.
                    sendButton.setVisibility(TextUtils.isEmpty(charSequence) ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(inputText.getText())) {
                    return;
                }
                // For example, "  call Ann  " becomes "call Ann". An input of "   " trims to
                // empty, so nothing is sent and the field is not cleared.
                String message = inputText.getText().toString().trim();
                if (!TextUtils.isEmpty(message)) {
                    // The mention ids are resolved against whatever members and bots the adapter
                    // holds at send time.
                    presenter.addTodo(message, BinderMemberUtils.findMentions(message, mentionAdapter.getItems()));
                    // Clears the field right away without waiting for the result. A failed
                    // creation surfaces only through the presenter's showError.
                    clearInput();
                }
            }
        });

        // Attaching comes last so that presenter callbacks find inputText, sendButton and the
        // adapter already set.
        presenter.attachView(this);
    }

    private void clearInput() {
        inputText.setText("");
        KeyboardUtils.hideKeyboard(getContext(), inputText);
    }

    @Override
    public void refresh() {
        // The presenter calls this on member updates, because write access may have changed.
        updateInputVisibility();
    }

    @Override
    public void updateInputVisibility() {
        // Writing is allowed only when the member sync reports write access. Otherwise the input
        // and send button are GONE.
        boolean enabled = presenter != null && presenter.canWrite();
        inputText.setVisibility(!enabled ? View.GONE : View.VISIBLE);
        sendButton.setVisibility(!enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void updateMembers(List<Member> members) {
        // Replaces the mention candidates with the binder's members.
        BinderMemberUtils.setMembers(mentionAdapter, members);
    }

    @Override
    public void updateBots(List<Bot> bots) {
        // Bots become mention candidates alongside the members.
        BinderMemberUtils.setBots(mentionAdapter, bots);
    }
}
