/*
 * Fills a ParticipantAdapter from member and bot lists, and extracts mentioned user ids from text.
 * setMembers clears the adapter and rebuilds it, expanding each editor member into the editor
 * itself plus the other users of its group. setBots appends without clearing, so calling
 * setMembers and then setBots gives members followed by bots. findMentions uses the same editor
 * expansion when a display-name tag appears in the input. Both adapter methods turn change
 * notification off while adding and call notifyDataSetChanged once at the end.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BinderMemberUtils {

    public static final String TAG = BinderMemberUtils.class.getSimpleName();

    public static void setMembers(ParticipantAdapter adapter, List<Member> members) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }

        // A null or empty list returns before clear(), so the adapter keeps whatever items it
        // already had.
        if (members == null || members.isEmpty()) {
            return;
        }

        //reset flag
        adapter.setNotifyOnChange(false);
        adapter.clear();

        // An explicit Iterator is used so that null entries can be removed from the caller's list
        // in place, which means the list passed in must support remove().
        Iterator<Member> itorMembers = members.iterator();
        while (itorMembers.hasNext()) {
            Member member = itorMembers.next();
            if (member == null) {
                itorMembers.remove();
                continue;
            }

            // An editor member is added even when isMyself() is true, followed by each non-null
            // user of its group except the current user. A non-editor member is added only when it
            // is not the current user.
            if (member.isEditor()) {
                adapter.addItem(member);

                Group group = member.getGroup();
                if (group != null) {
                    List<Team2> users = group.getMembers();
                    if (users != null) {
                        Iterator<Team2> itr = users.iterator();
                        while (itr.hasNext()) {
                            Team2 contact = itr.next();
                            if (contact != null && !contact.isMyself()) {
                                adapter.addItem(contact);
                            }
                        }
                    }
                }
            } else {
                if (!member.isMyself()) {
                    adapter.addItem(member);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike setMembers, this appends bots to the existing items without clearing them. Null
     * entries are removed from the caller's list, and a null or empty list changes nothing.
     */
    public static void setBots(ParticipantAdapter adapter, List<Bot> bots) {
        if (adapter == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
            return;
        }

        if (bots == null || bots.isEmpty()) {
            return;
        }

        //reset flag
        adapter.setNotifyOnChange(false);

        Iterator<Bot> itorMembers = bots.iterator();
        while (itorMembers.hasNext()) {
            Bot bot = itorMembers.next();
            if (bot == null) {
                itorMembers.remove();
                continue;
            }
            adapter.addItem(bot);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Collects the user ids whose "@" plus display name occurs anywhere in input, using a plain
     * substring test. An editor Member contributes the ids of its group's users other than the
     * current user instead of its own id. Any other Member, or a Team2, contributes its own id.
     * Ids are appended in list order without removing duplicates, and a null or empty contacts
     * list gives an empty result.
     */
    public static List<String> findMentions(String input, ArrayList contacts) {
        List<String> ids = new ArrayList<>();
        if (contacts != null && !contacts.isEmpty()) {
            for (int i = 0; i < contacts.size(); i++) {
                Object contact = contacts.get(i);
                // Member is tested before Team2, so an object that is both takes the Member
                // branch.
                if (contact instanceof Member) {
                    String tag = NameUtils.getDisplayName((Contact) contact);
                    String atTag = "@" + tag;

                    if (input.contains(atTag)) {
                        if (((Member) contact).isEditor()) {
                            Group group = ((Member) contact).getGroup();
                            if (group != null) {
                                List<Team2> users = group.getMembers();
                                if (users != null) {
                                    Iterator<Team2> itr = users.iterator();
                                    while (itr.hasNext()) {
                                        Team2 user = itr.next();
                                        if (user != null && !user.isMyself()) {
                                            ids.add(user.getUserId());
                                        }
                                    }
                                }
                            }
                        } else {
                            ids.add(((Contact) contact).getUserId());
                        }
                    }
                } else if (contact instanceof Team2) {
                    String tag = NameUtils.getDisplayName((Contact) contact);
                    String atTag = "@" + tag;
                    if (input.contains(atTag)) {
                        ids.add(((Contact) contact).getUserId());
                    }
                }
            }
        }
        return ids;
    }
}
