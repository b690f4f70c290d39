/*
 * Lists contacts, members and bots in one row layout, dropping any Member whose status is 10
 * whether it arrives through the constructor, add, addItem or addAll. newView inflates a row and
 * attaches a ParticipantViewHolder; bindView passes the item to the holder's bind, which formats
 * contacts, including members, differently from bots. Filtering runs from matchesFilter to
 * matchesValue, which compares an "@"-prefixed lowercase name with the filter text by prefix and,
 * for an editor member, also tries each member of its group.
 */
package com.belrazo.binder.ui.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.base.BaseBinderListAdapter;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParticipantAdapter<T extends EntityBase> extends BaseBinderListAdapter {

    /**
     * Calls super.add directly rather than this class's add, so the status-10 check is repeated
     * here; a null list leaves the adapter empty.
     */
    public ParticipantAdapter(Context context, final List<T> objects) {
        super(context);
        if(objects!=null) {
            for (T object : objects) {
                if (object instanceof Member) {
                    if (((Member) object).getStatus() == 10) {
                        continue;
                    }
                }
                super.add(object);
            }
        }
    }

    /**
     * Single-item entry point; a status-10 member is dropped without notice.
     */
    public void addItem(T object){
        if (object instanceof Member) {
            if (((Member) object).getStatus() == 10) {
                return;
            }
        }
        super.add(object);
    }

    @Override
    public void addAll(Collection collection) {
        if(collection!=null) {
            for (Object object : collection) {
                if (object instanceof Member) {
                    if (((Member) object).getStatus() == 10) {
                        continue;
                    }
                }
                super.add(object);
            }
        }
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // Unchecked cast; items are assumed to be of the adapter's element type.
        T item = (T) super.getItem(position);

        ParticipantViewHolder holder = (ParticipantViewHolder) view.getTag();
        holder.bind(item, context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.row_participant_list, null);
        ParticipantViewHolder holder = new ParticipantViewHolder(v);
        v.setTag(holder);
        return v;
    }

    @Override
    public void add(Object object) {
        addItem((T) object);
    }

    @Override
    protected boolean matchesFilter(Object object) {
        return matchesValue((T) object);
    }

    public class ParticipantViewHolder {
        private MXAvatarImageView avatar;
        private TextView titleText;
        private TextView subtitleText;
        private Space spacer;
        private ImageView externalIndicator;

        public ParticipantViewHolder(View view) {
            avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
            avatar.setBorder(1, 0xffdddddd);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            subtitleText = (TextView) view.findViewById(R.id.tv_subtitle);
            // The indicator view is always hidden in this adapter.
            view.findViewById(R.id.iv_indicator).setVisibility(View.GONE);
            spacer = (Space)view.findViewById(R.id.spacer);
            externalIndicator = (ImageView)view.findViewById(R.id.external_indicator);
        }

        /**
         * The Contact branch comes first, so a Member gets contact handling plus member extras. An
         * editor member shows the team avatar and a "Team" subtitle and returns early, skipping
         * the picture, email subtitle and external indicator. Alpha is set in both cases because
         * rows are reused.
         */
        public void bind(T item, Context context) {
            if (item instanceof Contact) {
                String name = NameUtils.getDisplayName((Contact) item);
                if (((Contact) item).isDisabled()) {
                    titleText.setAlpha(0.2f);
                    avatar.setAlpha(0.2f);
                    subtitleText.setAlpha(0.2f);
                    titleText.setText(context.getResources().getString(R.string.disabled, name));
                } else {
                    titleText.setAlpha(1f);
                    avatar.setAlpha(1f);
                    subtitleText.setAlpha(1f);
                    titleText.setText(name);
                }
                subtitleText.setVisibility(View.VISIBLE);
                if (item instanceof Member) {
                    Member binderMember = (Member)item;
                    // show "Team" for team member
                    if (binderMember.isEditor()) {
                        avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                        subtitleText.setText(R.string.Team);
                        spacer.setVisibility(View.GONE);
                        return;
                    }
                    if (externalIndicator != null) {
                        if (!FeatureFlags.getInstance()
                                .isEnabled(R.bool.enable_external_indicator) ||
                                !MyProfileInteractorImpl.getInstance().isOrgMember() ||
                                binderMember.getGroupId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
                            externalIndicator.setVisibility(View.GONE);
                        } else {
                            externalIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                }
                String picture = ((Contact) item).getPicture2x();
                avatar.setAvatarFromPath(picture, NameUtils.getInitials((Contact) item));
                subtitleText.setText(((Contact) item).getEmail());
                // The spacer shows only for Team2 items.
                spacer.setVisibility(item instanceof Team2 ? View.VISIBLE : View.GONE);
            } else if (item instanceof Bot) {
                // Bots show their name with no subtitle, and their avatar comes from the avatar
                // URL with initials taken from the name.
                String name = ((Bot) item).getName();
                if (item instanceof Contact && ((Contact) item).isDisabled()) {
                    titleText.setAlpha(0.2f);
                    titleText.setText(context.getResources().getString(R.string.disabled, name));
                } else {
                    titleText.setAlpha(1f);
                    avatar.setAlpha(1f);
                    titleText.setText(name);
                }
                subtitleText.setText("");
                subtitleText.setVisibility(View.GONE);
                avatar.setAvatarFromPath(((Bot) item).getAvatarUrl(), NameUtils.getInitials(((Bot) item).getName(), null));
            }
        }
    }

    protected boolean matchesValue(T value) {
        boolean result = false;
        // An empty filter matches every item.
        if (TextUtils.isEmpty(filterText)) {
            result = true;
        } else {
            boolean matchValue = false;
            if(value instanceof Member) {
                matchValue = ((Member)value).isEditor();
            }
            // An editor member matches on its own name first, then on any of its group's team
            // members.
            if (matchValue) { // If it's TEAM, need check all its team members
                if(matchesName(value)){
                    return true;
                }
                Group group = ((Member) value).getGroup();
                if (group != null) {
                    List<Team2> teamMembers = group.getMembers();
                    if (teamMembers != null) {
                        for (Team2 teamMember : teamMembers) {
                            if (matchesName((T)teamMember)) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                result = matchesName(value);
            }
        }
        return result;
    }

    /**
     * Converts a filter result value into a printable string.
     * @return printable string.
     */
    @Override
    protected CharSequence convertResultToString(Object resultValue) {
        // A disabled contact converts to null, a bot to its name, and anything else to the
        // superclass's string.
        CharSequence ret = null;
        if (resultValue instanceof Contact) {
            if (!((Contact) resultValue).isDisabled()) {
                ret = NameUtils.getDisplayName((Contact) resultValue);
            }
        } else if (resultValue instanceof Bot) {
            ret = ((Bot)resultValue).getName();
        } else {
            ret = super.convertResultToString(resultValue);
        }
        return ret;
    }

    private boolean matchesName(T value) {
        String name = null;
        boolean result = false;
        if (value instanceof Contact) {
            name = NameUtils.getDisplayName((Contact) value);
        } else if (value instanceof Bot) {
            name = ((Bot)value).getName();
        }
        if (!TextUtils.isEmpty(name)) {
            name = String.format("@%s", name.toLowerCase());
            result = name.startsWith(filterText.toString().toLowerCase());
        }
        return result;
    }

    /**
     * The cast throws ClassCastException unless the backing list is an ArrayList.
     */
    public ArrayList getItems() {
        return (ArrayList) items;
    }
}
