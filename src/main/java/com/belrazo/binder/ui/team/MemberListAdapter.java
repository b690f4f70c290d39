/*
 * Keeps two lists: members holds every member added, and shown is the subset the list view
 * displays after the filter text is applied. addMembers rebuilds shown through applyFilter, but
 * none of these methods calls notifyDataSetChanged, so the caller must refresh the view. Rows are
 * built in code as a name plus a call button, with a progress row at the end while showLoading is
 * true.
 */
package com.belrazo.binder.ui.team;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Team2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The members of a team: sorted owners first then by name, filtered by a search text, with an
 * optional loading row. Each member row has a call button reported to the
 * {@link MemberListener}.
 */
public class MemberListAdapter extends BaseAdapter {

    /** Told when the call button of a member row is tapped. */
    public interface MemberListener {
        void onCallMember(Team2 member);
    }

    /**
     * The loading row always takes the last position, after all shown members.
     */
    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_LOADING = 1;

    private final Context context;
    private final MemberListener listener;
    private final List<Team2> members = new ArrayList<>();
    private final List<Team2> shown = new ArrayList<>();
    private String filterText;
    /**
     * On by default, so a new adapter shows only the progress row until setShowLoading(false).
     */
    private boolean showLoading = true;

    public MemberListAdapter(Context context, MemberListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Clears both lists; the filter text stays.
     */
    public void clearMembers() {
        members.clear();
        shown.clear();
    }

    public void addMembers(List<Team2> items) {
        if (items == null) return;
        for (Team2 t : items) {
            // Nulls are skipped, and contains uses Team2.equals to detect duplicates, so adding
            // the same member twice keeps one entry.
            if (t != null && !members.contains(t)) members.add(t);
        }
        applyFilter();
    }

    public void removeItem(Team2 item) {
        members.remove(item);
        // Removes the member from both lists directly, without rerunning the filter.
        shown.remove(item);
    }

    /** Owners first, then by display name (case-insensitive). */
    public void sortMembers() {
        Comparator<Team2> order = new Comparator<Team2>() {
            @Override
            public int compare(Team2 a, Team2 b) {
                // Owners sort before non-owners. Ties break on the lower-cased display name, where
                // a null name counts as "" and sorts first.
                if (a.isOwner() != b.isOwner()) return a.isOwner() ? -1 : 1;
                return nameOf(a).compareTo(nameOf(b));
            }
        };
        Collections.sort(members, order);
        // Both lists are sorted with the same order, so shown still matches the filtered members
        // without refiltering.
        Collections.sort(shown, order);
    }

    private static String nameOf(Team2 t) {
        String n = t.getDisplayName();
        return n == null ? "" : n.toLowerCase(Locale.getDefault());
    }

    public void setFilterText(String text) {
        // Only stores the text; applyFilter must run afterwards for the shown rows to change.
        filterText = text;
    }

    public String getFilterText() {
        return filterText;
    }

    /** Shows the members whose name or email contains the filter text (all when it is empty). */
    public void applyFilter() {
        shown.clear();
        if (TextUtils.isEmpty(filterText)) {
            shown.addAll(members);
            return;
        }
        // Emptiness is tested before trimming, so a text of only spaces trims to "" and matches
        // every member. A text of "Ann " looks for "ann" in names and e-mails.
        String key = filterText.trim().toLowerCase(Locale.getDefault());
        for (Team2 t : members) {
            String email = t.getEmail() == null ? "" : t.getEmail().toLowerCase(Locale.getDefault());
            if (nameOf(t).contains(key) || email.contains(key)) shown.add(t);
        }
    }

    public void setShowLoading(boolean show) {
        showLoading = show;
    }

    @Override
    public int getCount() {
        // Adds one position for the progress row, so 3 shown members with loading on give a count
        // of 4.
        return shown.size() + (showLoading ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The loading position has no item and returns null.
        return position < shown.size() ? shown.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < shown.size() ? TYPE_MEMBER : TYPE_LOADING;
    }

    @Override
    public boolean isEnabled(int position) {
        // The progress row cannot be tapped or selected.
        return getItemViewType(position) == TYPE_MEMBER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_LOADING) {
            // A recycled view here is always the progress bar, since ListView recycles views only
            // within the same view type.
            return convertView != null ? convertView : new ProgressBar(context);
        }
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Pads by 12 density-independent pixels; at density 2.0 that is 24 pixels on each
            // side.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            TextView name = new TextView(context);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ImageButton call = new ImageButton(context);
            call.setImageResource(android.R.drawable.ic_menu_call);
            // A focusable button inside a row would keep the list from receiving row clicks.
            call.setFocusable(false);
            row.addView(call);
        }
        final Team2 member = shown.get(position);
        ((TextView) row.getChildAt(0)).setText(member.getDisplayName());
        // Set on every bind because recycled rows are reused for other members; a click reports
        // the member bound last.
        row.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCallMember(member);
            }
        });
        return row;
    }
}
