/*
 * Binds sorted contact items to list rows: a letter header, the name, an optional secondary name,
 * an initials avatar, and either a checkbox in selectable mode or an invite label. newView builds
 * each row and stores a ViewHolder as its tag, and bindView fills it and asks the SectionIndexer
 * methods whether this row starts its letter section. The filter snapshots items into
 * originalValues on first use and replaces items with the entries matchesFilterText accepts. Taps
 * on the invite label reach the registered OnContactClickListener through onClick, and sortItems
 * keeps rows of one letter together, which the section header logic relies on.
 */
package com.belrazo.binder.ui.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseBinderListAdapter;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.InviteeVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.indexFastScrollView.util.LetterMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter2 extends BaseBinderListAdapter implements View.OnClickListener, SectionIndexer {
    /**
     * Index i of this string is section i: 0 to 25 are A to Z and 26 is '#', matching the numbers
     * getSectionForPosition returns.
     */
    private String sectionLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    /**
     * True shows the checkbox and hides the invite label, false the reverse; it is read at bind
     * time, so a change shows as rows are rebound.
     */
    private boolean itemSelectable;
    private boolean scrolling = false;

    private OnContactClickListener contactClickListener;

    /**
     * Receives the item whose invite label was tapped.
     */
    public interface OnContactClickListener {
        public void onContactClick(SortedContactItem item);
    }

    public ContactListAdapter2(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        SortedContactItem contactItem = (SortedContactItem) getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        bindContact(view, contactItem);
        // The header shows only when this row is the position getPositionForSection reports for
        // its section, the first row the letter matcher finds there; in a list sorted Adam, Anna,
        // Bob, Adam shows 'A', Bob shows 'B' and Anna shows none.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.catalog.setVisibility(View.VISIBLE);
            holder.catalog.setText(contactItem.getSortLetters());
        } else {
            holder.catalog.setVisibility(View.GONE);
        }
    }

    private void bindContact(View view, SortedContactItem item) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String title = item.getDisplayName();
        holder.title.setText(title);
        if (TextUtils.isEmpty(item.getSecondaryName())) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(item.getSecondaryName());
        }

        // A null path is passed, so the avatar shows only initials taken from the display name.
        holder.avatar.setAvatarFromPath(null, NameUtils.getInitials(title, null));
        holder.avatar.setIndicatorVisible(false);

        holder.checkbox.setVisibility(itemSelectable ? View.VISIBLE : View.GONE);
        holder.checkbox.setChecked(item.isChecked());

        // Only ContactInfo and InviteeVO user objects carry an invited flag; any other type, or a
        // null user object, counts as not invited.
        boolean invited = false;
        Object userObj = item.getUserObject();
        if(userObj instanceof ContactInfo) {
            invited = ((ContactInfo)userObj).isInvited();
        } else if(userObj instanceof InviteeVO) {
            invited = ((InviteeVO)userObj).isInvited();
        }

        holder.inviteText.setVisibility(itemSelectable ? View.GONE : View.VISIBLE);
        // An invited contact gets a disabled label reading Invited, so it cannot be invited again
        // from this row.
        holder.inviteText.setEnabled(!invited);
        if(invited) {
            holder.inviteText.setText(R.string.Invited);
        } else {
            holder.inviteText.setText("+ " + BinderAppDelegate.getBrandedString(R.string.INVITE));
        }
        // The item is stored as the label's tag so onClick can hand it to the listener without
        // knowing the row position.
        holder.inviteText.setTag(item);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the row is not attached here and the list attaches it
        // itself.
        View retView = inflater.inflate(R.layout.non_belrazo_contact_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.catalog = (TextView) retView.findViewById(R.id.catalog);
        holder.title = (TextView) retView.findViewById(R.id.tv_title);
        holder.subtitle = (TextView) retView.findViewById(R.id.tv_subtitle);
        holder.avatar = (MXAvatarImageView) retView.findViewById(R.id.user_avatar);
        holder.checkbox = (CheckBox) retView.findViewById(R.id.checkbox);
        holder.inviteText = (BrandingTextView) retView.findViewById(R.id.invite_text);
        // Only the invite label is wired to onClick, and this adapter is the listener for every
        // row.
        holder.inviteText.setOnClickListener(this);
        retView.setTag(holder);
        ViewInjector.inject(this, retView);
        return retView;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused for every later filter request.
        if (filter == null) {
            filter = new NameFilter();
        }
        return filter;
    }

    public void setItemSelectable(boolean selectable) {
        itemSelectable = selectable;
    }

    /**
     * Matches the filter text as a substring anywhere, case-insensitively, first in the display
     * name and then in the secondary name. It reads the adapter's filterText field. An
     * empty filterText matches every item. A null item, or an empty display name, never matches,
     * even if the secondary name would.
     */
    protected boolean matchesFilterText(SortedContactItem object) {
        if (object != null) {
            if (TextUtils.isEmpty(this.filterText)) {
                return true;
            } else {
                String value = object.getDisplayName();
                if (!TextUtils.isEmpty(value)) {
                    // E.g. filterText "AN" lowercases to "an"; "Joan Smith" becomes "joan smith"
                    // and indexOf gives 2, so it matches without checking the secondary name.
                    String prefix = this.filterText.toString().toLowerCase(Locale.ENGLISH);
                    value = value.toLowerCase(Locale.ENGLISH);
                    int matchIndex = value.indexOf(prefix);
                    if (matchIndex != -1) {
                        return true;
                    } else {
                        value = object.getSecondaryName();
                        if (!TextUtils.isEmpty(value)) {
                            value = value.toLowerCase(Locale.ENGLISH);
                            int emailMatchIndex = value.indexOf(prefix);
                            if (emailMatchIndex != -1) {
                                return true;
                            }
                        }

                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Skips the add when the exact same instance is already present (identity, not equals),
     * scanning the items getCount reports; a null item is ignored.
     */
    public void addItem(SortedContactItem item) {
        if (null != item) {
            for (int i = 0; i < getCount(); i++) {
                SortedContactItem dataitem = (SortedContactItem) getItem(i);
                if (dataitem == item)
                    return;
            }
            super.add(item);
        }
    }


    /**
     * Caches a row's child views; created in newView and kept as the row's tag so binding avoids
     * repeated lookups.
     */
    private static class ViewHolder {
        TextView catalog;
        TextView title;
        TextView subtitle;
        MXAvatarImageView avatar;
        CheckBox checkbox;

        public BrandingTextView inviteText;
    }

    @Override
    protected boolean matchesFilter(Object result) {
        return matchesFilterText((SortedContactItem) result);
    }

    @Override
    public void add(Object item) {
        addItem((SortedContactItem) item);
    }

    /**
     * As an android.widget.Filter, performFiltering runs on a worker thread and publishResults on
     * the UI thread; lock guards the copies of the shared lists.
     */
    private class NameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The first run snapshots the full list into originalValues, and every later run
            // filters from that snapshot, so both narrowing and widening a query work.
            if (null == ContactListAdapter2.this.originalValues) {
                synchronized (lock) {
                    ContactListAdapter2.this.originalValues = new ArrayList(ContactListAdapter2.this.items);
                }
            }

            // An empty constraint restores a copy of the whole snapshot.
            if (TextUtils.isEmpty(constraint)) {
                ArrayList list;
                synchronized (lock) {
                    list = new ArrayList(originalValues);
                }

                results.values = list;
                results.count = list.size();
            } else {
                String prefixStr = constraint.toString().toLowerCase();
                ArrayList values;
                synchronized (lock) {
                    values = new ArrayList(originalValues);
                }
                int count = values.size();
                ArrayList newValues = new ArrayList();

                for (int i = 0; i < count; i++) {
                    SortedContactItem value = (SortedContactItem) values.get(i);
                    // Matching reads the adapter's filterText field, not constraint, so filterText
                    // must already hold the query when filtering runs.
                    if (ContactListAdapter2.this.matchesFilterText(value)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible items with the result list; zero matches invalidate the data
            // set instead of reporting a change.
            ContactListAdapter2.this.items = (List<Object>) results.values;
            if (results.count > 0) {
                ContactListAdapter2.this.notifyDataSetChanged();
            } else {
                ContactListAdapter2.this.notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The tag set in bindContact carries the item; taps are dropped when no listener is set.
        Object item = view.getTag();
        if (item instanceof SortedContactItem && contactClickListener != null) {
            contactClickListener.onContactClick((SortedContactItem) item);
        }
    }

    /**
     * Orders by sort letter, with "@" before every other letter and "#" after, then by display
     * name ignoring case within one letter. E.g. "@" against "B" gives -1, "#" against "B" gives
     * 1, and "B" against "C" falls to compareTo and gives a negative value. Null sort letters or
     * display names throw.
     */
    private Comparator<SortedContactItem> sortComparator = new Comparator<SortedContactItem>() {
        @Override
        public int compare(SortedContactItem lhs, SortedContactItem rhs) {
            int ret = 0;
            if (lhs.getSortLetters().equals(rhs.getSortLetters())) {
                ret = lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            } else if (lhs.getSortLetters().equals("@") || rhs.getSortLetters().equals("#")) {
                ret = -1;
            } else if (lhs.getSortLetters().equals("#") || rhs.getSortLetters().equals("@")) {
                ret = 1;
            } else {
                ret = lhs.getSortLetters().compareTo(rhs.getSortLetters());
                if (ret == 0) {
                    ret = lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
                }
            }
            return ret;
        }
    };

    @Override
    public Object[] getSections() {
        // Produces 27 one-letter strings, A to Z then "#", used as the section labels.
        String[] sections = new String[sectionLetters.length()];
        for (int i = 0; i < sectionLetters.length(); i++)
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Walks down from the requested section and returns the first row matching the nearest
        // section at or below it that has rows; e.g. asking for C (2) with no C names but some B
        // names gives the first B row. Each item's sort letters must be non-empty, and the result
        // is 0 when nothing matches or the list is empty.
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                SortedContactItem item = (SortedContactItem) super.getItem(j);
                String sortStr = item.getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (i == 0) {
                    if (LetterMatcher.matches(String.valueOf(firstChar), String
                            .valueOf(sectionLetters.charAt(0))))
                        return j;
                } else {
                    if (LetterMatcher.matches(String.valueOf(firstChar),
                            String.valueOf(sectionLetters.charAt(i))))
                        return j;
                }
            }
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        SortedContactItem item = (SortedContactItem) super.getItem(position);
        // The first char is used without uppercasing: 'C' gives 2, while a lowercase letter, '@'
        // or '#' all give 26, the '#' section.
        char firstChar = item.getSortLetters().charAt(0);
        if (firstChar >= 'A' && firstChar <= 'Z')
            return firstChar - 'A';
        return 26;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public void setOnContactClickListener(OnContactClickListener listener) {
        contactClickListener = listener;
    }

    public void sortItems() {
        // Call after items change, since headers and section lookups expect rows of one letter to
        // sit next to each other.
        super.sort(sortComparator);
    }
}
