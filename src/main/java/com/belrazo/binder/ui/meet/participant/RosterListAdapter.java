/*
 * List adapter for meet participants that adds lookup by ssrc, a fixed sort order and a choice of
 * state icon. sortRosters() sorts with one shared comparator, which delegates to compareRosters().
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.meetsdk.MeetRoster;

import java.util.Comparator;

public abstract class RosterListAdapter extends ObjectListAdapter<SessionRoster> {

    private static Comparator<SessionRoster> rosterComparator = new Comparator<SessionRoster>() {
        @Override
        public int compare(SessionRoster arg0, SessionRoster arg1) {
            return compareRosters(arg0, arg1);
        }
    };

    public RosterListAdapter(final Context context) {
        super(context);
    }

    /**
     * Scans items in adapter order and skips null entries. It returns the first roster whose ssrc
     * matches, or null when the list is empty or nothing matches.
     */
    public SessionRoster findBySsrc(long ssrc) {
        int len = super.getCount();
        for (int i = 0; i < len; i++) {
            SessionRoster roster = super.getItem(i);
            if (roster != null) {
                long rosterSsrc = roster.getSsrc();
                if (ssrc == rosterSsrc) {
                    return roster;
                }
            }
        }

        return null;
    }

    public void sortRosters() {
        sort(rosterComparator);
    }

    @Override
    protected void bindView(View view, Context context, int index) {
    }

    @Override
    protected View createViewFromResource(Context context, int index, ViewGroup container, int resource) {
        return null;
    }

    /**
     * Ranks yourself first, then hosts, then presenters, then by display name using case-sensitive
     * String.compareTo, so "Zoe" sorts before "adam". For example, a host "Bob" against a
     * presenter "Ann" is decided by the host test, so Bob comes first. A null name on either side
     * makes the pair compare equal.
     */
    static int compareRosters(SessionRoster arg0, SessionRoster arg1) {
        if (arg0.isMyself() && !arg1.isMyself()) {
            return -1;
        }

        if (!arg0.isMyself() && arg1.isMyself()) {
            return 1;
        }

        if (arg0.isHost() && !arg1.isHost()) {
            return -1;
        }

        if (!arg0.isHost() && arg1.isHost()) {
            return 1;
        }

        if (arg0.isPresenter() && !arg1.isPresenter()) {
            return -1;
        }

        if (!arg0.isPresenter() && arg1.isPresenter()) {
            return 1;
        }

        String name0 = arg0.getDisplayName();
        String name1 = arg1.getDisplayName();

        if (name0 != null && name1 != null) {
            return name0.compareTo(name1);
        } else {
            return 0;
        }
    }

    /**
     * Returns -1 when no icon applies. Telephony takes precedence over VoIP, and a VoIP roster
     * whose audio status is neither Mute nor Unmute also gets -1. isBigIcon chooses the large
     * state drawable over the list-row one.
     */
    protected int getStateIcon(SessionRoster roster, boolean isBigIcon) {
        int iconId = -1;

        if (roster.isInTelephonySession()) {
            iconId = isBigIcon ? R.drawable.phone_state_on : R.drawable.participant_phone_on;
        } else if (roster.isInVoipSession()) {
            if (roster.getAudioStatus() == MeetRoster.VoipStatus.Mute) {
                iconId = isBigIcon ? R.drawable.audio_state_muted : R.drawable.participant_audio_muted;
            } else if (roster.getAudioStatus() == MeetRoster.VoipStatus.Unmute) {
                iconId = isBigIcon ? R.drawable.audio_state_unmuted : R.drawable.participant_audio_on;
            }
        }

        return iconId;
    }
}
