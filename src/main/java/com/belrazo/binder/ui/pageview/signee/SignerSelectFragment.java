/*
 * Lets the user pick a signer for a binder's signature file from a searchable list, or invite
 * someone new by typing an email. onCreate builds a Board2 from the "binder_id" argument and hands
 * it, along with the optional file, to a SigneeListPresenter, which returns contacts through
 * showSignees to fill SignerListAdapter. Each search change runs the adapter's asynchronous filter
 * and, when adding contacts is enabled, shows a header row that echoes the text with an invite
 * action. Taps on contacts go to selectSigner, and taps on a valid email in the header go to
 * inviteEmail.
 */
package com.belrazo.binder.ui.pageview.signee;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

/**
 * <p>The fragment class to implement logic for selecting the signer.
 */
public class SignerSelectFragment extends BaseFragment2 implements View.OnClickListener,
        AdapterView.OnItemClickListener, ActionBarListenerProvider, SigneeListView {

    /**
     * This is the only row type the adapter reports; getView binds a row only when the type equals
     * this value.
     */
    private static int VIEW_TYPE_ROW = 1;

    private Board2 binderModel;
    /**
     * Refreshed from the presenter in showSignees and isEnabled; bind reads it to grey out
     * full-control members when the viewer cannot manage.
     */
    private MemberPrivileges permissions;
    /**
     * Stays null when no BinderFileVO argument was supplied, and is passed to the presenter as it
     * is.
     */
    private SignatureFile signatureFile;

    private ListView listView;
    private SignerListAdapter adapter;

    private ClearableEditText searchView;
    private TextView cancelButton;

    private View headerView;
    /**
     * Tracks whether headerView is currently in the list, so that it is added only once and so
     * that position 0 is treated as the invite row only while the header is shown.
     */
    private boolean headerAdded;
    private String binderId;

    private SignerPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arguments are read here, so the fragment needs a non-null arguments bundle
        // containing "binder_id"; the BinderFileVO entry may be absent.
        binderId = getArguments().getString("binder_id");
        BinderFileVO binderFileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }
        // Only the object id is set; the presenter receives this instance, and the adapter later
        // uses it to resolve Team2 entries to binder members.
        binderModel = new Board2();
        binderModel.setObjectId(binderId);

        // Created before any view exists; it is attached to this fragment only at the end of
        // onViewCreated.
        presenter = new SigneeListPresenter();
        presenter.setBinder(binderModel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.choose_signer_list, container, false);
        // Inflated without a parent because ListView supplies the layout params when the view is
        // added as a header; the same view is reused across searches.
        headerView = inflater.inflate(R.layout.row_type_email, null);
        ((BrandingTextView) headerView.findViewById(R.id.invite_text)).setText(BinderAppDelegate.getBrandedString(R.string.SelectAndInvite));

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);

        searchView = (ClearableEditText) v.findViewById(R.id.search_query);
        // The hint mentions inviting by email only when the same flag that controls the invite
        // header is on.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_add_contact)) {
            searchView.setHint(getString(R.string.Search_or_type_email_to_invite));
        } else {
            searchView.setHint(getString(R.string.Search));
        }
        searchView.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextChanged(String s) {
                // Every text change refilters the list, and the cancel button is shown only while
                // there is text.
                filterSigners(s);
                if (TextUtils.isEmpty(s)) {
                    cancelButton.setVisibility(View.GONE);
                } else {
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClear() {
            }
        });

        cancelButton = (TextView) v.findViewById(R.id.tx_cancel);
        cancelButton.setOnClickListener(this);

        adapter = new SignerListAdapter();
        listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The file is handed to the presenter before attachView and after the adapter and list are
        // set up, so a showSignees call arriving after the attach finds the adapter already in
        // place.
        presenter.loadSignatureFile(signatureFile);
        presenter.attachView(this);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // Hides the left switcher, shows Close on the right, and sets an upper-cased title.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Close);
                actionbar.setTitle(getString(R.string.Select_Signer).toUpperCase());
            }
        };
    }

    /**
     * Empty or null text is ignored; otherwise the invite goes to the presenter and the keyboard
     * is hidden.
     */
    public void inviteEmail(CharSequence email) {
        if (!TextUtils.isEmpty(email)) {
            presenter.inviteEmail(email.toString());
            hideKeyboard();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0 && headerView != null && headerAdded) {
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            String text = tvTitle.getText().toString().trim();
            if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                tvTitle.setTag(text);
                inviteEmail(tvTitle.getText());
            }
        } else {
            // getItemAtPosition goes through the ListView, so the header offset is already applied
            // when the position is mapped to the adapter's filtered list.
            Contact userObject = (Contact) parent.getItemAtPosition(position);
            // Members whose isEditor is true are never selected; Teams, Participants and other
            // Members go to selectSigner when they are not null.
            if (!(userObject instanceof Member) || !((Member) userObject).isEditor()) {
                if (userObject != null) {
                    presenter.selectSigner(userObject);
                    hideKeyboard();
                }
            }
        }
    }

    private void hideKeyboard() {
        ActivityUtils.hideKeyboard(getActivity());
    }

    /**
     * With empty text the invite header is removed; with non-empty text the header is updated and
     * added if needed. In both cases the adapter filter then runs with the same text.
     */
    private void filterSigners(String newText) {
        if (listView != null) {
            if (TextUtils.isEmpty(newText)) {
                if (headerView != null) {
                    listView.removeHeaderView(headerView);
                    headerAdded = false;
                }
            } else {
                // Without the add-contact flag the header is never shown, though filtering still
                // happens.
                if (headerView != null && FeatureFlags.getInstance().isEnabled(R.bool.enable_add_contact)) {
                    // set email address title
                    TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_title);
                    tvTitle.setText(newText);

                    // enable/disable invite text view according to the format of new text.
                    TextView tvInvite = (TextView) headerView.findViewById(R.id.invite_text);
                    // The invite action is clickable only while the text is a well-formed email;
                    // its tag carries the text for the click listener below.
                    tvInvite.setEnabled(Patterns.EMAIL_ADDRESS.matcher(newText).matches());
                    tvInvite.setTag(newText);
                    // The click listener reads the tag when it is clicked, so setting it once,
                    // when the header is first added, still invites the latest text.
                    if (!headerAdded) {
                        tvInvite.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                inviteEmail((CharSequence) v.getTag());
                            }
                        });
                    }

                    if (!headerAdded) {
                        // Before KitKat a ListView rejects addHeaderView once an adapter is set,
                        // so the adapter is removed, the header is added, and then the adapter is
                        // set again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            listView.addHeaderView(headerView);
                        } else { // detach the adapter while adding the header, then attach it again
                            if (listView.getAdapter() != null) {
                                listView.setAdapter(null);
                            }
                            listView.addHeaderView(headerView);
                            listView.setAdapter(adapter);
                        }
                        headerAdded = true;
                    }
                }
            }
            if (adapter != null) {
                // Filtering runs on a background thread, and its results arrive later in
                // publishResults on the main thread, so the list updates only after this call
                // returns.
                adapter.getFilter().filter(newText.toString());
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            // hide the keyboard
            hideKeyboard();

        } else if (id == R.id.btn_left_text) {
            ActivityUtils.finish(getActivity());

        } else if (id == R.id.tx_cancel) {
            // Empties the search field and hides the keyboard for it.
            searchView.setText(null);
            KeyboardUtils.hideKeyboard(getActivity(), searchView);
        }
    }

    @Override
    public void showSignees(List<Contact> users) {
        // Permissions are read again each time data arrives, so rows are drawn with the current
        // value.
        permissions = presenter.getPermissions();
        // Locks the adapter, the same monitor that performFiltering takes while copying
        // allMembers, so a filter snapshot is never taken between the clear and the refill.
        synchronized (adapter) {
            adapter.clearMembers();
            adapter.addMembers(users);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the complete contact list and the subset currently shown; getCount, getItem and the
     * row views all work on the filtered subset.
     */
    private class SignerListAdapter extends BaseAdapter implements Filterable {
        private List<Contact> allMembers = new ArrayList<Contact>();
        private List<Contact> filteredMembers = new ArrayList<Contact>();

        public void clearMembers() {
            allMembers.clear();
            filteredMembers.clear();
        }

        public void addMembers(List<Contact> members) {
            if (members != null) {
                for (Contact member : members) {
                    if (member instanceof Member) {
                        // Members with status 10 are left out of both lists; contacts that are not
                        // Members are always kept.
                        if (((Member) member).getStatus() != 10) {
                            allMembers.add(member);
                            filteredMembers.add(member);
                        }
                    } else {
                        allMembers.add(member);
                        filteredMembers.add(member);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return filteredMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return (filteredMembers == null) ? null : filteredMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_ROW;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            SignerViewHolder holder;
            if (convertView != null && convertView.getTag() instanceof SignerViewHolder) {
                holder = (SignerViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.row_signee_select_list, null);
                holder = new SignerViewHolder(convertView);
                convertView.setTag(holder);
            }

            if (getItemViewType(position) == VIEW_TYPE_ROW) {
                Contact userObject = (Contact) getItem(position);
                holder.bind(userObject);
            }

            return convertView;
        }

        /**
         * A row is disabled only for a full-control member when permissions are known and do not
         * allow managing; contacts that are neither Member nor Team2 are always enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean result = true;

            Contact userObject = (Contact) getItem(position);

            if (presenter != null) {
                permissions = presenter.getPermissions();
            }

            Member binderMember;
            if (userObject instanceof Member) {
                binderMember = (Member) userObject;
            } else if (userObject instanceof Team2) {
                // A Team2 is looked up against the binder to find its member record; a null result
                // keeps the row enabled.
                binderMember = BinderUtils.getMemberForUser(binderModel, userObject);
            } else {
                // do nothing
                return result;
            }

            if (binderMember != null && binderMember.isFullControl() && permissions != null && !permissions.canManage()) {
                result = false;
            }

            return result;
        }

        @Override
        public Filter getFilter() {
            return new SignerFilter();
        }

        /**
         * Filters the signers by the search text
         */
        private class SignerFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                List<Contact> tmpUserObjects;
                List<Contact> snapshot;
                synchronized (SignerListAdapter.this) {
                    snapshot = new ArrayList<Contact>(allMembers);
                }

                if (TextUtils.isEmpty(constraint)) {
                    tmpUserObjects = snapshot;
                } else {
                    tmpUserObjects = new ArrayList<Contact>();
                    for (Contact userObject : snapshot) {
                        if (isBinderMember(userObject)) {
                            Member binderMember = (Member) userObject;
                            Group userTeam = binderMember.getGroup();
                            if (userTeam != null) {
                                List<Team2> teamMembers = userTeam.getMembers();
                                if (teamMembers != null) {
                                    for (Team2 teamMember : teamMembers) {
                                        if (teamMember != null && matchesFilter(teamMember, constraint.toString())) {
                                            tmpUserObjects.add(userObject);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (matchesFilter(userObject, constraint.toString())) {
                                tmpUserObjects.add(userObject);
                            }
                        }
                    }
                }
                result.values = tmpUserObjects;
                result.count = tmpUserObjects.size();
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown list with the filter's new list; allMembers is left
                // untouched, so a later empty search restores every contact.
                filteredMembers = (List<Contact>) results.values;
                // An empty result invalidates the data set instead of reporting a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * A case-insensitive substring match, tried in order on display name, email and phone number;
     * each later field is checked only when the earlier one is non-empty and does not match. A
     * null contact never matches, and an empty filter always matches.
     */
    protected boolean matchesFilter(final Contact userObject, final String filterString) {
        boolean result = false;

        if (userObject != null) {
            // If the filter string is empty, then all elements match
            if (TextUtils.isEmpty(filterString)) {
                result = true;
            } else {
                // Get the name of the user object
                String name = userObject.getDisplayName();
                if (!TextUtils.isEmpty(name)) {
                    String prefix = filterString.toString().toLowerCase(Locale.ENGLISH);
                    // Example: the filter "ANN" becomes "ann", and "joanna".indexOf("ann") is 2,
                    // so a contact named Joanna matches.
                    int location = name.toLowerCase(Locale.ENGLISH).indexOf(prefix);
                    if (location != -1) {
                        result = true;
                    } else {
                        // Also check if the user's email matches the filter string
                        String email = userObject.getEmail();
                        if (!TextUtils.isEmpty(email)) {
                            if (email.toLowerCase(Locale.ENGLISH).indexOf(prefix) != -1) {
                                result = true;
                            } else {
                                // Also check if the user's phone number matches the filter string
                                String phoneNumber = userObject.getPhoneNumber();
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    // Phone numbers are compared as stored, without lower-casing,
                                    // against the lower-cased filter.
                                    if (phoneNumber.indexOf(prefix) != -1) {
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only for Members flagged as editor or viewer; such entries are treated as teams both in
     * filtering and in row binding.
     */
    private boolean isBinderMember(Contact userObject) {
        boolean result = false;
        if (userObject instanceof Member) {
            Member member = (Member) userObject;
            if (member.isEditor() || member.isViewer()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Participants and Team2 entries get an avatar from their picture path, a visible spacer and
     * the external indicator check.
     */
    private boolean isTeamOrGroup(Contact userObject) {
        return (userObject instanceof Participant || userObject instanceof Team2);
    }

    private class SignerViewHolder {

        public MXAvatarImageView avatarView;
        public ImageView externalIndicator;

        public TextView titleView;
        public TextView subtitleView;
        public Space spacerView;

        public TextView statusView;

        public SignerViewHolder(View convertView) {
            avatarView = (MXAvatarImageView) convertView.findViewById(R.id.iv_avatar);
            avatarView.setBorder(1, 0xFFDDDDDD);
            titleView = (TextView) convertView.findViewById(R.id.tv_title);
            subtitleView = (TextView) convertView.findViewById(R.id.tv_subtitle);
            spacerView = (Space) convertView.findViewById(R.id.spacer);
            statusView = (TextView) convertView.findViewById(R.id.tv_status);
            externalIndicator = (ImageView) convertView.findViewById(R.id.external_indicator);
        }

        /**
         * Fills one row from a contact, choosing the title, avatar, subtitle and status label by
         * the kind of contact.
         */
        public void bind(Contact userObject) {
            String displayName = userObject.getDisplayName();
            // Binder members are titled with their team name rather than their display name.
            if (isBinderMember(userObject)) {
                displayName = ((Member) userObject).getTeamName();
            }

            StringBuffer subtitleStr = new StringBuffer(10);

            boolean isTeam = false;
            String path = userObject.getPicture();

            if (isTeamOrGroup(userObject)) {
                if (externalIndicator != null) {
                    // The external badge shows only when the flag is on, the current user belongs
                    // to an org, and the contact's group id differs from that org id; getGroupId
                    // must be non-null once the first two conditions hold.
                    externalIndicator.setVisibility((FeatureFlags.getInstance().isEnabled(R.bool.enable_external_indicator) && MyProfileInteractorImpl.getInstance().isOrgMember() && !userObject.getGroupId()
                            .equals(MyProfileInteractorImpl.getInstance().getOrgId())) ? View.VISIBLE : View.GONE);
                }
                avatarView.setAvatarFromPath(path, SortedContactItem.getUserName(userObject));

                spacerView.setVisibility(View.VISIBLE);

            } else {
                if (isBinderMember(userObject)) {
                    isTeam = true;
                    // Binder members get the team avatar resource instead of a picture path.
                    avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                } else {
                    avatarView.setAvatarFromPath(path, SortedContactItem.getUserName(userObject));
                    if (externalIndicator != null) {
                        externalIndicator.setVisibility((FeatureFlags.getInstance().isEnabled(R.bool.enable_external_indicator) && MyProfileInteractorImpl.getInstance().isOrgMember() && !userObject.getGroupId()
                                .equals(MyProfileInteractorImpl.getInstance().getOrgId())) ? View.VISIBLE : View.GONE);
                    }
                }
                spacerView.setVisibility(View.GONE);
            }

            titleView.setText(displayName);

            // Team rows show a pluralised member count from their group; for example, a group of 3
            // uses the quantity string for 3. A team without a group leaves the subtitle empty,
            // and other rows use the contact's own subtitle.
            if (isTeam) {
                if (userObject instanceof Member) {
                    Group userGroup = ((Member) userObject).getGroup();
                    if (userGroup != null) {
                        subtitleStr.append(BinderAppDelegate.getQuantityString(R.plurals.team_members,
                                userGroup.getMembersCount(), new Object[]{userGroup.getMembersCount()}));
                    }
                }
            } else {
                subtitleStr.append(userObject.getSubtitle());
            }

            subtitleView.setText(subtitleStr.toString());

            Member binderMember = null;

            if (userObject instanceof Member) {
                binderMember = (Member) userObject;
            } else if (userObject instanceof Team2) {
                binderMember = BinderUtils.getMemberForUser(binderModel, userObject);
            }

            // Full-control members get the READ_ONLY label and are greyed out only when the viewer
            // cannot manage; other resolved members with status 10 show Pending; all other rows
            // hide the label.
            if (binderMember != null && binderMember.isFullControl()) {
                if (permissions != null && !permissions.canManage()) {
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mxCommon5));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mxCommon5));
                }

                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.READ_ONLY);
            } else if (binderMember != null && binderMember.getStatus() == 10) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.Pending);
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }
}
