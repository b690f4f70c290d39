/*
 * Backs a contact list that can be sorted, filtered and indexed by letter, and whose rows show
 * contacts, teams and entries of type 5. Each row wraps a SortedContactItem. The item's type picks
 * the layout in newView, and ContactViewHolder.bind fills that layout and works out the row's
 * section letter. The SectionIndexer methods map the 27 labels A–Z and # to list positions, using
 * the sort letters that bind stores. ContactFilter runs off the UI thread. It copies
 * originalValues under filterLock, keeps items by filterType and text, and, when an org id is set,
 * waits for a remote member search before publishResults swaps in and re-sorts the list.
 */
package com.belrazo.binder.ui.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseBinderListAdapter;
import com.belrazo.binder.ui.call.CallService;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.indexFastScrollView.util.LetterMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter extends BaseBinderListAdapter implements
        View.OnClickListener, SectionIndexer {
    private static final String TAG = ContactListAdapter.class.getSimpleName();
    /**
     * Orders items as follows: type 5 first, then by ascending order number, then by sort letters,
     * then names starting with Han before others, then by pinyin-converted display name, ignoring
     * case.
     */
    private static Comparator<SortedContactItem> sortComparator = new Comparator() {
        @Override
        public final int compare(Object object, Object object1) {
            return compareContacts((SortedContactItem) object, (SortedContactItem) object1);
        }

        // Example: two items with equal order numbers and sort letters "L" and "W" give
        // "L".compareTo("W") < 0, so the "L" item comes first.
        public int compareContacts(SortedContactItem lhs, SortedContactItem rhs) {
            int sortLetterComp = 0;
            if (lhs.getType() == 5 && rhs.getType() != 5) {
                sortLetterComp = -1;
            } else if (lhs.getType() != 5 && rhs.getType() == 5) {
                sortLetterComp = 1;
            } else if (lhs.getOrderNumber() < rhs.getOrderNumber()) {
                sortLetterComp = -1;
            } else if (lhs.getOrderNumber() > rhs.getOrderNumber()) {
                sortLetterComp = 1;
            } else {
                // Han characters are romanized so Chinese and Latin names compare on one alphabet;
                // a null conversion is treated as an empty string below.
                String lhsSortString = NameUtils.convertHanToPinyin(lhs.getDisplayName());
                String rhsSortString = NameUtils.convertHanToPinyin(rhs.getDisplayName());
                // When either item has no sort letters yet, only the converted names decide the
                // order.
                if (lhs.getSortLetters().equals("")
                        || rhs.getSortLetters().equals("")) {
                    sortLetterComp = (lhsSortString == null ? ""
                            : lhsSortString).compareToIgnoreCase(rhsSortString == null ? ""
                            : rhsSortString);
                } else if ((lhs.getSortLetters().equals(""))
                        && !rhs.getSortLetters().equals("")) {
                    sortLetterComp = -1;
                } else if ((!lhs.getSortLetters().equals(""))
                        && rhs.getSortLetters().equals("")) {
                    sortLetterComp = 1;
                } else {
                    sortLetterComp = lhs.getSortLetters().compareTo(
                            rhs.getSortLetters());
                    // Equal letters, e.g. both "Z": a name starting with a Han character goes
                    // before a Latin one, and two of the same kind fall back to the converted
                    // names.
                    if (sortLetterComp == 0) {
                        boolean lhsIsChinese = NameUtils.startsWithHan(lhs.getDisplayName());
                        boolean rhsIsChinese = NameUtils.startsWithHan(rhs.getDisplayName());
                        if (lhsIsChinese && !rhsIsChinese) {
                            sortLetterComp = -1;
                        } else if (!lhsIsChinese && rhsIsChinese) {
                            sortLetterComp = 1;
                        } else {
                            // both are english or both are chinese
                            sortLetterComp = (lhsSortString == null ? "" : lhsSortString).compareToIgnoreCase(rhsSortString == null ? ""
                                    : rhsSortString);
                        }
                    }
                }
            }
            return sortLetterComp;
        }
    };
    /**
     * Decides which items survive filtering. PHONE drops Contacts that have no home, work or
     * extension number. TEAM keeps only items whose user object is a Group.
     */
    private FilterType filterType = FilterType.NONE;
    private boolean itemSelectable;
    private boolean showPending;
    /**
     * Gives 27 section labels. Index i is section i, so 'A' is 0 and '#' is 26, matching
     * getSectionForPosition.
     */
    private String sortLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    /**
     * While true, bind passes an empty avatar path instead of the contact's picture URL.
     */
    private boolean scrolling = false;
    private boolean sortEnabled = true;
    private boolean showOrganization = true;
    /**
     * Together with sortEnabled, gates whether bind computes and shows section headers.
     */
    private boolean showSections = true;
    private ContactClickListener listener;
    /**
     * Guards the copies of originalValues, and is the monitor the filter thread waits on until the
     * member search answers.
     */
    private volatile Object filterLock = new Object();
    /**
     * When true, bind hides the call button on contact rows.
     */
    private boolean hideCallButton = false;

    public ContactListAdapter(Context context, FilterType filterType,
            ContactClickListener listener) {
        super(context);
        this.filterType = filterType;
        this.listener = listener;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    /**
     * Takes effect on the next filtering pass; the base class refresh is called right away.
     */
    public void setFilterType(FilterType type) {
        this.filterType = type;
        super.refresh();
    }

    public void setItemSelectable(boolean selectable) {
        this.itemSelectable = selectable;
    }

    public void setShowPending(boolean show) {
        this.showPending = show;
    }

    public void setShowOrganization(boolean show) {
        this.showOrganization = show;
    }

    /**
     * Sorts through the base adapter with sortComparator, then clears the display name of every
     * item in both the shown list and the unfiltered copy.
     */
    public void resetSortKeys() {
        super.sort(sortComparator);
        if (items != null) {
            for (SortedContactItem contactInfo : (List<SortedContactItem>) items)
                contactInfo.setDisplayName(null);
        }
        if (originalValues != null) {
            for (SortedContactItem contactInfo : (List<SortedContactItem>) originalValues)
                contactInfo.setDisplayName(null);
        }
    }

    /**
     * Types 3 and 4 share recycled view type 0 and type 5 uses 1, which fits the count of 2
     * returned by getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;
        SortedContactItem item = (SortedContactItem) getItem(position);
        int itemType = item.getType();
        switch (itemType) {
        case 3:
        case 4:
            type = 0;
            break;
        case 5:
            type = 1;
            break;
        default:
            break;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Relies on newView having stored a ContactViewHolder as the view's tag.
     */
    @Override
    protected void bindView(View v, Context context, int position) {
        SortedContactItem info = (SortedContactItem) super.getItem(position);
        ContactViewHolder holder = (ContactViewHolder) v.getTag();
        holder.bind(info, position);
    }

    /**
     * Inflates one of three layouts by item type and caches its child views in a new holder.
     * Fields the layout lacks stay null, so bind may touch only those for the matching type.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        ContactViewHolder holder = new ContactViewHolder();
        View view = null;
        SortedContactItem<?> info = (SortedContactItem) getItem(position);
        int type = info.getType();
        switch (type) {
        case 7:
            view = LayoutInflater.from(context).inflate(
                    R.layout.team_list_item, null);
            holder.catalogView = (TextView) view.findViewById(R.id.catalog);
            holder.titleView = (TextView) view.findViewById(R.id.tv_title);
            holder.subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
            holder.actionView = (ImageView) view.findViewById(R.id.iv_indicator);
            holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.team_avatar);
            holder.avatarView.setBorder(1, 0xFFDDDDDD);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.accessoryView = (ImageView) view.findViewById(R.id.iv_accessory);
            break;
        case 5:
            view = LayoutInflater.from(context).inflate(
                    R.layout.people_list_division_department_item, null);
            holder.catalogView = (TextView) view.findViewById(R.id.catalog);
            holder.titleView = (TextView) view.findViewById(R.id.tv_title);
            holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
            holder.actionView = (ImageView) view.findViewById(R.id.iv_disclosure);
            // The disclosure icon on type 5 rows gets no click handler.
            holder.actionView.setOnClickListener(null);
            break;
        default:
            view = LayoutInflater.from(context).inflate(R.layout.people_list_item,
                            null);
            holder.catalogView = (TextView) view.findViewById(R.id.catalog);
            holder.externalIndicator = (ImageView) view.findViewById(R.id.external_indicator);
            holder.titleView = (TextView) view.findViewById(R.id.tv_title);
            holder.subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
            holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
            holder.callButton = (ImageButton) view.findViewById(R.id.btn_call);
            // Clicks go to this adapter's onClick, which reads the row item that bind stores in
            // the button's tag.
            holder.callButton.setOnClickListener(this);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.statusView = (TextView) view.findViewById(R.id.tv_status);
            // The status text is set once here; bind then hides it for contact rows.
            holder.statusView.setText(R.string.Pending);
            break;
        }
        ViewInjector.inject(this, view);
        view.setTag(holder);
        return view;
    }

    /**
     * Reacts only to the call button. It forwards the tagged item, and does nothing when no
     * listener was given.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_call) {
            SortedContactItem contact = (SortedContactItem) v.getTag();
            if (listener != null) {
                listener.onContactClick(contact);
            }
        }
    }

    @Override
    public Object[] getSections() {
        // Example result: "A", "B", …, "Z", "#", one entry per character of sortLetters.
        String[] sections = new String[this.sortLetters.length()];
        for (int i = 0; i < this.sortLetters.length(); i++) {
            sections[i] = String.valueOf(this.sortLetters.charAt(i));
        }
        return sections;
    }

    /**
     * Scans from the requested section down towards 'A'. It returns the first row (skipping type
     * 5) whose upper-cased first sort letter LetterMatcher matches that label, or 0 if none does.
     * Example: no 'C' names but the first 'B' name at row 4, so section 2 returns 4. Rows it
     * checks need non-empty sort letters.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = sectionIndex; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                SortedContactItem info = (SortedContactItem) super.getItem(j);
                if (info.getType() != 5) {
                    String sort = info.getSortLetters();
                    char firstLetter = sort.toUpperCase().charAt(0);
                    if ((i < sortLetters.length())
                            && (LetterMatcher.match(String.valueOf(firstLetter),
                                    String.valueOf(sortLetters.charAt(i)))))
                        return j;
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;

        SortedContactItem info = (SortedContactItem) super.getItem(position);
        if (info.getType() != 5) {
            char index = info.getSortLetters().charAt(0);
            if (index >= 'A' && index <= 'Z')
                section = index - 'A';
            else
                section = 26;
        }
        return section;
    }

    @Override
    protected boolean matchesFilter(Object object) {
        return matchesFilter((SortedContactItem) object);
    }

    /**
     * Routes through addContact so an instance already present is not added twice.
     */
    @Override
    public void add(Object object) {
        addContact((SortedContactItem) object);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused for every later filter call.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The first pass saves the full list, so later passes filter the full set rather than
            // the last result.
            if (originalValues == null) {
                synchronized (filterLock) {
                    originalValues = new ArrayList(items);
                }
            }

            // With no constraint, only the filterType rules apply and no text match or member
            // search runs.
            if (TextUtils.isEmpty(constraint)) {
                ArrayList<SortedContactItem<?>> list;
                synchronized (filterLock) {
                    list = new ArrayList(originalValues);
                }
                int count = list.size();

                final ArrayList<SortedContactItem<?>> newValues = new ArrayList();

                for (int i = 0; i < count; i++) {
                    final SortedContactItem<?> value = list.get(i);
                    // Non-Contact items pass the PHONE check; only Contacts without any phone
                    // number are skipped.
                    if (filterType == FilterType.PHONE
                            && value.getUserObject() instanceof Contact) {
                        if (TextUtils.isEmpty(value.getPhoneNumber())
                                && TextUtils.isEmpty(value.getWorkPhoneNumber())
                                && TextUtils.isEmpty(value.getExtensionPhoneNumber())) {
                            continue;
                        }
                    } else if (filterType == FilterType.TEAM
                            && !(value.getUserObject() instanceof Group)) {
                        continue;
                    }
                    newValues.add(value);
                }
                results.values = newValues;
                results.count = newValues.size();
            } else {
                ArrayList<SortedContactItem<?>> values;
                synchronized (filterLock) {
                    values = new ArrayList(originalValues);
                }
                int count = values.size();

                final ArrayList<SortedContactItem<?>> newValues = new ArrayList();

                for (int i = 0; i < count; i++) {
                    final SortedContactItem<?> value = values.get(i);
                    if (filterType == FilterType.PHONE
                            && value.getUserObject() instanceof Contact) {
                        if (TextUtils.isEmpty(value.getPhoneNumber())
                                && TextUtils.isEmpty(value.getWorkPhoneNumber())
                                && TextUtils.isEmpty(value.getExtensionPhoneNumber())) {
                            continue;
                        }
                    } else if (filterType == FilterType.TEAM
                            && !(value.getUserObject() instanceof Group)) {
                        continue;
                    }
                    // The text match reads the adapter's filterText field, not the constraint
                    // passed to this method.
                    if (!matchesFilter(value)) {
                        continue;
                    }
                    newValues.add(value);
                }

                // also look up matching members
                if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
                    // A one-element array lets the callback set the flag; it is written under
                    // filterLock and followed by notifyAll so the waiting loop wakes.
                    final boolean[] answered = new boolean[1];
                    CallService.getInstance().searchMembers(constraint.toString().toLowerCase(), new Callbacks.AsyncCallback<List<Participant>>() {
                        @Override
                        public void onCompleted(List<Participant> response) {
                            if (response != null) {
                                for(Participant member : response) {
                                    if (member == null || org.apache.commons.lang3.StringUtils.isEmpty(member.getUserId())) {
                                        continue;
                                    }
                                    SortedContactItem item = SortedContactItem.wrapMember(member);
                                    newValues.add(item);
                                }
                            }
                            synchronized (filterLock) {
                                answered[0] = true;
                                filterLock.notifyAll();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            synchronized (filterLock) {
                                answered[0] = true;
                                filterLock.notifyAll();
                            }
                        }
                    });
                    // block until the member search has answered
                    synchronized (filterLock) {
                        try {
                            while (!answered[0]) {
                                filterLock.wait();
                            }
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Runs on the UI thread. A non-empty result is re-sorted and reported as changed; an
            // empty one invalidates the list.
            items = (List) results.values;
            if (results.count > 0) {
                resetSortKeys();
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Matches case-insensitively in this order: display name, secondary name, phone number. The
     * phone number is checked only when a non-empty secondary name fails. Example: filter "ann"
     * matches display name "Joanna". A null item gives false, and an empty filterText gives true.
     */
    protected boolean matchesFilter(SortedContactItem item) {
        boolean b = false;
        if (item != null) {
            if (TextUtils.isEmpty(filterText)) {
                b = true;
            } else {
                String title = item.getDisplayName();
                if (!TextUtils.isEmpty(title)) {
                    String filter = filterText.toString().toLowerCase(Locale.ENGLISH);
                    int location = title.toLowerCase(Locale.ENGLISH).indexOf(
                            filter);
                    if (location != -1) {
                        b = true;
                    } else {
                        String subInfo = item.getSecondaryName();
                        if (!TextUtils.isEmpty(subInfo)) {
                            if (subInfo.toLowerCase(Locale.ENGLISH).indexOf(
                                    filter) != -1) {
                                b = true;
                            } else {
                                final String phoneNumber = item.getPhoneNumber();
                                if (!TextUtils.isEmpty(phoneNumber)
                                        && phoneNumber.indexOf(filter) != -1) {
                                    b = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return b;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public void setSortEnabled(boolean sort) {
        this.sortEnabled = sort;
    }

    /**
     * The duplicate check compares references, not equals, and walks every row.
     */
    public void addContact(SortedContactItem<?> item) {
        if (item != null) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                SortedContactItem<?> info = (SortedContactItem<?>) getItem(i);
                if (info == item)
                    return;
            }

            super.add(item);

        }
    }

    /**
     * Removes only the first row whose user object is this same instance.
     */
    public void removeContactForUser(EntityBase user) {
        if (user != null) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                SortedContactItem<?> info = (SortedContactItem<?>) getItem(i);
                Object userObj = info.getUserObject();
                if (userObj instanceof EntityBase) {
                    EntityBase u = (EntityBase) userObj;
                    if (u == user) {
                        remove(info);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fired when a row's call button is tapped.
     */
    public interface ContactClickListener {
        void onContactClick(SortedContactItem contact);
    }

    public enum FilterType {
        NONE, PHONE, TEAM,
    }

    private class ContactViewHolder {
        TextView titleView;
        TextView subtitleView;
        MXAvatarImageView avatarView;
        CheckBox checkBox;
        ImageView actionView;
        ImageView accessoryView;
        TextView catalogView;
        ImageButton callButton;
        TextView statusView;
        ImageView externalIndicator;

        /**
         * Fills only the views the layout for this type has. Type 7 expects a Group user object,
         * and types 3 and 4 expect a Contact.
         */
        public void bind(SortedContactItem info, int position) {
            int type = info.getType();
            switch (type) {
            case 7: {
                Group group = (Group) info.getUserObject();
                String teamName = group.getName();
                if (group.isOwner()) {
                    teamName += "";
                    teamName += BinderAppDelegate.getBrandedString(R.string.Owned);
                    teamName += "";
                }
                titleView.setText(teamName);
                // Example: a group with 12 members shows "12 " followed by the branded Members
                // string.
                String subtitle = group.getMembersCount() + " "
                        + BinderAppDelegate.getBrandedString(R.string.Members);
                subtitleView.setText(subtitle);
                avatarView.setShapeType(0);
                avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                checkBox.setVisibility(itemSelectable ? View.VISIBLE : View.GONE);
                checkBox.setChecked(info.isChecked());
                accessoryView.setVisibility(itemSelectable ? View.GONE : View.VISIBLE);
                break;
            }
            case 3:
            case 4: {
                Contact contact = info.getUser();
                titleView.setText(NameUtils.getDisplayName(contact));
                avatarView.setShapeType(0);
                String path = "";
                // While scrolling the path stays empty; initials are passed in either case.
                if (!scrolling)
                    path = contact.getPicture();
                avatarView.setAvatarFromUrl(path, NameUtils.getInitials(contact));
                avatarView.setIndicatorVisible(contact.isOnline()
                        && com.belrazo.binder.feature.FeatureFlags.isPresenceEnabled());

                // Hidden in selection mode, when hideCallButton is set, when the contact has no
                // user id, or when the contact is the current user.
                callButton.setVisibility(itemSelectable
                        || hideCallButton
                        || org.apache.commons.lang3.StringUtils.isEmpty(contact.getUserId())
                        || contact.isMyself() ? View.GONE : View.VISIBLE);
                callButton.setTag(info);
                checkBox.setVisibility(itemSelectable ? View.VISIBLE
                        : View.GONE);
                checkBox.setChecked(info.isChecked());
                statusView.setVisibility(View.GONE);

                String subTitle;
                String orgName = contact.getGroupName();
                String title = contact.getTitle();
                // Subtitle order: "org | title", then org alone, then title, then email. Example:
                // org "Sales" and title "Lead" give "Sales | Lead"; with showOrganization false,
                // just "Lead".
                if (showOrganization && !TextUtils.isEmpty(orgName)
                        && !TextUtils.isEmpty(title)) {
                    subTitle = String.format("%s | %s", orgName, title);
                } else if (showOrganization && !TextUtils.isEmpty(orgName)) {
                    subTitle = orgName;
                } else if (!TextUtils.isEmpty(title)) {
                    subTitle = title;
                } else {
                    subTitle = contact.getEmail();
                }
                boolean isOrgContact = (type == 4);

                // For type 4 rows, a pending Participant shows the Pending string in place of the
                // subtitle.
                if (showPending && isOrgContact) {
                    boolean isPending = false;
                    if (contact instanceof Participant) {
                        isPending = ((Participant) contact).isPending();
                    }
                    if (isPending) {
                        subTitle = BinderAppDelegate.getBrandedString(R.string.Pending);
                    }
                }

                // Shown when the viewer is an org member, the contact's group id differs from the
                // org id and the flag is on; getGroupId must not be null here.
                if(MyProfileInteractorImpl.getInstance().isOrgMember() && ! contact.getGroupId().equals(MyProfileInteractorImpl.getInstance().getOrgId())
                        && FeatureFlags.getInstance().isEnabled(R.bool.enable_external_indicator)
                        && externalIndicator != null) {
                    externalIndicator.setVisibility(View.VISIBLE);
                } else {
                    externalIndicator.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(subTitle)) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subTitle);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
                break;
            }

            case 5:
                titleView.setText(info.getDisplayName());
                avatarView.setAvatarPictureResource(R.drawable.business_directory);
                catalogView.setVisibility(View.GONE);
                break;
            }

            // Section headers need both sorting and sections turned on; otherwise the catalog
            // label is hidden.
            if (sortEnabled && showSections) {
                String name = info.getDisplayName();
                updateSectionHeader(name, info, position);

            } else {
                catalogView.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the row's sort letter from the first character of its name: A–Z, pinyin for a
         * common Han character, else "#". The header shows only on the first row of its section
         * and only when the order number is Float.MAX_VALUE. Example: "Bob" then "Bill" both get
         * "B", so the header shows on the first of them only.
         */
        private void updateSectionHeader(String name, SortedContactItem info,
                int position) {
            if (info.getType() != 5) {
                // get the initial in upper case
                if (!TextUtils.isEmpty(name)) {
                    String initial = name.substring(0, 1).toUpperCase();

                    if (initial.matches("[A-Z]")) {
                        info.setSortLetters(initial.toUpperCase());
                    } else if (initial.matches("[\u4e00-\u9fa5]+")) {
                        info.setSortLetters(SortedContactItem.toPinyin(initial));
                    } else {
                        info.setSortLetters("#");
                    }
                } else {
                    // "#" if the name is empty, as SortedContactItem does
                    info.setSortLetters("#");
                }

                // Reads the sort letter just stored, so the section lookup sees this row's current
                // initial.
                int section = getSectionForPosition(position);
                if (position == getPositionForSection(section)
                        && info.getOrderNumber() == Float.MAX_VALUE) {
                    catalogView.setVisibility(View.VISIBLE);
                    catalogView.setText(info.getSortLetters());
                } else {
                    catalogView.setVisibility(View.GONE);
                }
            }
        }
    }

}
