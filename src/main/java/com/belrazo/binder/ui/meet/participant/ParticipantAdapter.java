/*
 * Fills a grid of square cells for the people in a meeting session, optionally followed by one
 * cell that invites more attendees. The invite cell is a shared sentinel roster, added in the
 * constructor when the feature flag for the current user's role is on. It is recognised by
 * identity, both in the comparator that keeps it last and in getItemViewType.
 * createViewFromResource inflates one of two layouts by that view type, stores a holder of its
 * child views as the tag and sizes the cell; bindView reads the holder back and styles it from the
 * roster's role, invite state, avatar and network quality.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SessionRoster.InviteState;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.meetsdk.AudioSession;

import java.util.Comparator;

public class ParticipantAdapter extends RosterListAdapter {

    /**
     * Child views of one cell, kept as the view's tag; for the invite layout only avatar and
     * subtitleText are filled and the other fields stay null, so the invite branch of bindView may
     * touch only those two.
     */
    private static class ParticipantViewHolder {
        public ImageView avatar;
        public ImageView audioStateIcon;
        public TextView nameText;
        public TextView subtitleText;
        public ImageView indicatorIcon;
        public View networkIndicator;
        public View bottomBar;
        public TextView responseStateText;
        public View avatarBackground;
    }

    /**
     * Single shared instance built with null constructor arguments; every check in this adapter
     * compares against it with ==, so a different but equal roster would be bound as a
     * participant.
     */
    public static final SessionRoster inviteItem = new SessionRoster(null, null, null) {
        @Override
        public long getSsrc() {
            return -1;
        }
    };

    // Keeps the invite item at the end of the list
    private static Comparator<SessionRoster> rosterComparator2 = new Comparator() {

        @Override
        public int compare(Object arg0, Object arg1) {
            // Raw comparator, so every element is cast to SessionRoster and the list must hold
            // only rosters.
            return compareRosters((SessionRoster) arg0, (SessionRoster) arg1);
        }

        // Returning 1 when only the first is the invite item sorts it after everything else, and
        // -1 in the mirrored case; when neither is, or both are the same sentinel, the base
        // adapter's compareRosters decides.
        public int compareRosters(SessionRoster roster0, SessionRoster roster1) {
            if (roster0 == inviteItem && roster1 != inviteItem) {
                return 1;
            } else if (roster0 != inviteItem && roster1 == inviteItem) {
                return -1;
            } else {
                return RosterListAdapter.compareRosters(roster0, roster1);
            }
        }
    };

    public ParticipantAdapter(Context context) {
        super(context);
        // A host gets the invite cell only when host invites are enabled, anyone else only when
        // attendee invites are enabled; e.g. a non-host with just the host flag on sees no invite
        // cell.
        boolean isHost = MeetManager.getInstance().isHost();
        if ((FeatureFlags.isHostInviteEnabled() && isHost) || (FeatureFlags.isAttendeeInviteEnabled() && !isHost)) {
            super.add(inviteItem);
        }
    }

    @Override
    public void sortRosters() {
        // The base order alone could move the invite cell among the participants; this comparator
        // pins it to the end.
        sort(rosterComparator2);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        SessionRoster roster = super.getItem(position);
        ParticipantViewHolder holder = (ParticipantViewHolder) view.getTag();

        // The view type picks which holder fields exist, so this branch has to match the one taken
        // in createViewFromResource for the same position.
        int type = getItemViewType(position);
        // The invite cell shows a brand-tinted icon and subtitle and reads nothing from the
        // roster.
        if (type == 0) {
            holder.avatar.setColorFilter(BrandingManager.getInstance().getMeetColorFilter());
            ImageLoader.loadImageRes(holder.avatar, R.drawable.liveshare_invite_attendee);
            holder.subtitleText.setTextColor(BrandingManager.getInstance().getMeetColor());
            holder.subtitleText.setText(R.string.Invite_Attendees);
        } else {
            // Background, tint and colors are set again on every bind because a recycled cell may
            // still carry earlier settings.
            view.setBackgroundResource(R.drawable.bg_attendee_panel);
            holder.avatar.setColorFilter(null);
            holder.bottomBar.setBackgroundColor(BinderAppDelegate.getColor(R.color.translucent_black));
            holder.nameText.setTextColor(BinderAppDelegate.getColor(R.color.mxCommon8));
            String name = roster.getDisplayName();
            // With an empty name only the Unknown label is set; none of the role subtitle branches
            // below run.
            if (TextUtils.isEmpty(name)) {
                holder.nameText.setText(R.string.Unknown);
            } else {
                // Labels go by priority: own row with a role gets the Me string in parentheses
                // after the name plus its roles, then host, then presenter; own row without a role
                // gets the Me suffix and a hidden subtitle; anyone else reads Joined. E.g. oneself
                // as host and presenter shows name(Me) over "Host, Presenter".
                if ((roster.isPresenter() || roster.isHost()) && roster.isMyself()) {
                    holder.nameText.setText(name + "(" + BinderAppDelegate.getBrandedString(R.string.Me) + ")");
                    if (roster.isHost() && roster.isPresenter()) {
                        holder.subtitleText.setText(String.format(
                                "%s, %s",
                                BinderAppDelegate.getBrandedString(R.string.Host),
                                BinderAppDelegate.getBrandedString(R.string.Presenter)));
                    } else {
                        holder.subtitleText
                                .setText(String.format("%s",
                                        BinderAppDelegate.getBrandedString(roster.isHost() ?
                                                R.string.Host : R.string.Presenter)));
                    }
                    holder.subtitleText.setVisibility(View.VISIBLE);
                } else if (roster.isHost()) {
                    holder.nameText.setText(name);
                    if (!roster.isPresenter()) {
                        holder.subtitleText.setText(String.format("%s",
                                BinderAppDelegate.getBrandedString(R.string.Host)));
                    } else {
                        holder.subtitleText.setText(String.format(
                                "%s, %s",
                                BinderAppDelegate.getBrandedString(R.string.Host),
                                BinderAppDelegate.getBrandedString(R.string.Presenter)));
                    }
                    holder.subtitleText.setVisibility(View.VISIBLE);
                } else if (roster.isPresenter()) {
                    holder.nameText.setText(name);
                    holder.subtitleText.setText(String.format("%s",
                            BinderAppDelegate.getBrandedString(R.string.Presenter)));
                    holder.subtitleText.setVisibility(View.VISIBLE);
                } else if (roster.isMyself()) {
                    holder.nameText.setText(name + String.format("(%s)",
                            BinderAppDelegate.getBrandedString(R.string.Me)));
                    // INVISIBLE still reserves the subtitle's space, unlike GONE.
                    holder.subtitleText.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.nameText.setText(name);
                    holder.subtitleText.setText(BinderAppDelegate.getBrandedString(R.string.Joined));
                    holder.subtitleText.setVisibility(View.VISIBLE);
                }
            }

            // Team entries show a fixed image and hide every status view; padding and scale type
            // are reset here because the other branch changes them.
            if (roster.isTeam()) {
                holder.avatar.setPadding(0, 0, 0, 0);
                holder.avatar.setScaleType(ScaleType.CENTER_CROP);
                ImageLoader.loadImageRes(holder.avatar, R.drawable.meet_team_avatar);
                holder.subtitleText.setVisibility(View.GONE);
                holder.audioStateIcon.setVisibility(View.INVISIBLE);
                holder.indicatorIcon.setVisibility(View.INVISIBLE);
                holder.responseStateText.setVisibility(View.GONE);
                holder.networkIndicator.setVisibility(View.GONE);
                holder.avatarBackground.setVisibility(View.GONE);
            } else {
                // Visible by default; the invite-state branches below may hide it again.
                holder.audioStateIcon.setVisibility(View.VISIBLE);
                InviteState state = roster.getInviteResponse();
                boolean bAudioJoined = false;
                // Without a picture the placeholder is centered unscaled with bottom padding of
                // margin_padding_35; with one, the image is cropped to fill the square.
                if (TextUtils.isEmpty(roster.getPicture4x2())) {
                    holder.avatar.setPadding(0, 0, 0,
                            BinderAppDelegate.getDimensionPixelSize(R.dimen.margin_padding_35));
                    holder.avatar.setScaleType(ScaleType.CENTER);
                    ImageLoader.loadLocalAvatarWithPlaceholder(holder.avatar, R.drawable.livemeet_participant_absented, roster.getPicture4x2());
                } else {
                    holder.avatar.setPadding(0, 0, 0, 0);
                    holder.avatar.setScaleType(ScaleType.CENTER_CROP);
                    ImageLoader.loadLocalAvatarWithPlaceholder(holder.avatar, R.drawable.livemeet_default_avatar, roster.getPicture4x2());
                }

                // The invite state overrides the role subtitle set above: a pending invite reads
                // Calling with no audio icon, while an unanswered or departed one keeps the icon
                // but switches it to the close image.
                if (state == InviteState.WAIT_FOR_RESPONSE) {
                    holder.avatarBackground.setVisibility(View.VISIBLE);
                    holder.audioStateIcon.setVisibility(View.INVISIBLE);
                    holder.subtitleText.setText(R.string.Calling_);
                } else if (state == InviteState.NO_RESPONSE || state == InviteState.LEFT) {
                    holder.avatarBackground.setVisibility(View.VISIBLE);
                    holder.audioStateIcon.setImageResource(R.drawable.livemeet_close);
                    if (state == InviteState.NO_RESPONSE) {
                        holder.subtitleText.setText(R.string.No_Response);
                    } else {
                        holder.subtitleText.setText(R.string.Left);
                    }
                } else {
                    // Only past the invite stage does the audio icon come from getStateIcon, where
                    // -1 means no icon, and only here can bAudioJoined become true, from a
                    // telephony or VoIP session.
                    holder.avatarBackground.setVisibility(View.GONE);
                    if (getStateIcon(roster, true) != -1) {
                        holder.audioStateIcon.setVisibility(View.VISIBLE);
                        holder.audioStateIcon.setImageResource(getStateIcon(roster, true));
                    } else {
                        holder.audioStateIcon.setVisibility(View.INVISIBLE);
                    }

                    if (roster.isInTelephonySession() || roster.isInVoipSession()) {
                        bAudioJoined = true;
                    }

                    holder.responseStateText.setVisibility(View.GONE);
                }

                boolean bShowIndicator = roster.isPresenter();
                holder.indicatorIcon.setVisibility(bShowIndicator ? View.VISIBLE : View.INVISIBLE);
                // The indicator's drawable is cast to GradientDrawable, so the layout must supply
                // one or none; it is recolored to the meeting brand color on each bind.
                GradientDrawable drawable = (GradientDrawable) holder.indicatorIcon.getDrawable();
                if (drawable != null) {
                    drawable.setColor(BrandingManager.getInstance().getMeetColor());
                }

                // The network indicator is shown only for a bad connection of a participant in audio
                boolean hideNetworkIndicator = false;
                // Because bAudioJoined is set only in the joined branch, calling, no-response and
                // left cells never show the indicator; quality is looked up by roster id.
                AudioSession.NetworkQuality quality = MeetManager.getInstance().getNetworkQuality(roster.getId());
                if (!bAudioJoined || quality != AudioSession.NetworkQuality.Bad) {
                    hideNetworkIndicator = true;
                }
                holder.networkIndicator.setVisibility(hideNetworkIndicator ? View.GONE
                        : View.VISIBLE);
            }
        }
    }

    @Override
    protected View createViewFromResource(Context context, int position, ViewGroup parent,
            int resource) {
        View view;
        ParticipantViewHolder holder = new ParticipantViewHolder();
        int type = getItemViewType(position);
        if (type == 0) {
            // The layout is chosen by view type, not by the resource argument, and inflated
            // without a parent, so the params set in setItemSize replace any the layout root
            // declared.
            view = LayoutInflater.from(context).inflate(R.layout.row_participant_invite, null);
            holder.avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            holder.subtitleText = (TextView) view.findViewById(R.id.tv_subtitle);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.row_participant_grid, null);
            holder.bottomBar = view.findViewById(R.id.bottom_bar);
            holder.avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            holder.audioStateIcon = (ImageView) view.findViewById(R.id.iv_audio_state);
            holder.nameText = (TextView) view.findViewById(R.id.tv_username);
            holder.subtitleText = (TextView) view.findViewById(R.id.tv_subtitle);
            holder.indicatorIcon = (ImageView) view.findViewById(R.id.iv_indicator);
            holder.networkIndicator = view.findViewById(R.id.iv_network_indicator);
            holder.responseStateText = (TextView) view.findViewById(R.id.tv_response_state);
            holder.avatarBackground = view.findViewById(R.id.iv_avatar_bg);
        }

        // bindView reads this tag back; cells are sized only here, at creation, so a later
        // orientation change affects only cells created after it.
        view.setTag(holder);
        ViewInjector.inject(this, view);
        setItemSize(context, view);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Covers both values getItemViewType returns (0 invite, 1 participant), so each layout is
        // recycled only into its own type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        SessionRoster roster = super.getItem(position);
        return (roster == inviteItem) ? 0 : 1;
    }

    // Square cells: three per row on tablets, two otherwise
    private void setItemSize(Context context, View convertView) {
        // Width is the display width in portrait or height in landscape, divided by the column
        // count, minus 10dp. E.g. a 1080-pixel-wide phone in portrait where 10dp is 30 pixels
        // gives 1080 / 2 - 30 = 510 pixels; integer division drops any remainder.
        int itemWidth;
        if (KeyboardUtils.isTablet(context)) {
            if (BinderAppDelegate.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                itemWidth = BinderAppDelegate.getContext().getResources().getDisplayMetrics().heightPixels / 3
                        - ActivityUtils.dipToPixel(BinderAppDelegate.getContext(), 10f);
            } else {
                itemWidth = BinderAppDelegate.getContext().getResources().getDisplayMetrics().widthPixels / 3
                        - ActivityUtils.dipToPixel(BinderAppDelegate.getContext(), 10f);
            }
        } else {
            if (BinderAppDelegate.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                itemWidth = BinderAppDelegate.getContext().getResources().getDisplayMetrics().heightPixels / 2
                        - ActivityUtils.dipToPixel(BinderAppDelegate.getContext(), 10f);
            } else {
                itemWidth = BinderAppDelegate.getContext().getResources().getDisplayMetrics().widthPixels / 2
                        - ActivityUtils.dipToPixel(BinderAppDelegate.getContext(), 10f);
            }
        }
        // Equal width and height make the cell square.
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemWidth);
        convertView.setLayoutParams(param);
    }

}
