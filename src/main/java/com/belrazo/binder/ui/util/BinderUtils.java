/*
 * Static helpers for the binder UI. They derive titles, thumbnails and descriptions from boards,
 * feeds and members, and decide meet timing and joinability from status flags and scheduled times.
 * They also format phone numbers and recurrence summaries, compare member and invitee lists, and
 * start meet screens. The title helpers share getMembersTitle, the join checks build on
 * isMeetNotEnded, and both link checks read the server URL from BinderAppDelegate's provider. The
 * only mutable static state is the topic counter, which grows for the life of the process.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.ProviderHolder;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.calendar.RepeatRule;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.meet.MeetDetailsFragment;
import com.belrazo.binder.ui.resource.ResourceUri;
import com.belrazo.binder.ui.settings.JoinBusinessOrgActivity;
import com.belrazo.binder.ui.vo.InviteeItem;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

public class BinderUtils {

    /**
     * Log tag, the simple class name, used by joinBusinessOrg and isMeetLink.
     */
    private static final String TAG = BinderUtils.class.getSimpleName();

    /**
     * Private, so the class cannot be instantiated; all access is through the static methods.
     */
    private BinderUtils() {
    }

    /**
     * Returns true when the board is null, the current user's member entry is missing, or that
     * member has neither view access nor owner-delegate rights. A member with either flag yields
     * false.
     */
    public static boolean isNotOwnerOrDelegate(Board2 binder) {
        boolean isOwner = false;
        boolean isDelegate = false;

        if (binder != null) {
            Member me = binder.getSelfBoardUser();
            if (me != null) {
                isOwner = me.isViewAccess();
            }

            if (me != null) {
                isDelegate = me.isOwnerDelegate();
            }
        }

        return !(isOwner || isDelegate);
    }

    /**
     * Shared across callers and never reset, so each generated name gets the next number for the
     * life of the process. It starts at 0, so the first name ends in 1.
     */
    private static volatile int topicCounter = 0;

    /**
     * Builds a name from the branded Topic string, a space and the pre-incremented counter. For
     * example, with the counter at 2 the name ends in " 3".
     */
    public static String generateTopicName() {
        return String.format("%s %d", BinderAppDelegate.getBrandedString(R.string.Topic),
                ++topicCounter);
    }

    /**
     * Joins the first names of invitees other than the current user into a comma-separated string,
     * skipping null entries and empty names. A null or empty list gives an empty string.
     */
    public static String getInviteeNames(List<InviteeItem> invitees) {
        String users = "";
        if (invitees != null) {
            int count = 0;
            for (InviteeItem user : invitees) {
                if (user != null && !user.isMyself()) {
                    String userName = user.getFirstName();
                    if (!TextUtils.isEmpty(userName)) {
                        if (TextUtils.isEmpty(users)) {
                            users = String.format("%s", userName);
                        } else {
                            users = String.format("%s, %s", users, userName);
                        }
                        // The count is taken after appending, so the loop stops once a fourth name
                        // is in. For A, B, C, D, E the result is "A, B, C, D".
                        if (++count > 3) {
                            break;
                        }
                    }
                }
            }
        }

        return users;
    }

    /**
     * Decides from flags and scheduled times whether a meet can be joined now. A started meet is
     * joinable and an ended one is not, before any time check runs.
     */
    public static boolean canJoinMeet(Board meet, boolean ignorePendingStatus) {
        if (meet == null) {
            return false;
        }

        boolean started = meet.isMeetStarted();
        if (started) {
            return true;
        } else if (meet.isMeetEnded()) {
            return false;
        }

        long startTime = meet.getScheduledStartTime();
        long endTime = meet.getScheduledEndTime();
        long now = System.currentTimeMillis();

        // Joining opens 30 minutes (1,800,000 ms) before the scheduled start. With the start 20
        // minutes away the difference is 1,200,000 ms and the check passes. A start already past
        // gives a negative difference, which also passes.
        boolean halfHourBeforeStart = (startTime - now) <= (30 * 60 * 1000);
        boolean beforeEnd = endTime > now;
        boolean timeValid = halfHourBeforeStart && beforeEnd;
        // Beyond the time window, the meet must be scheduled and not pending. Status 10 blocks
        // joining unless the caller passes ignorePendingStatus.
        return (meet.isScheduled() && timeValid) && !meet.isPending()
                && (ignorePendingStatus || (meet.getStatus() != 10));
    }

    /**
     * A meet with status 10 counts as joinable when isMeet is true; otherwise it is joinable only
     * while its scheduled end is still ahead. Any other status returns false.
     */
    public static boolean isMeetJoinable(Board meet) {
        if (meet == null) {
            return false;
        }
        if (meet.getStatus() == 10) {
            if (meet.isMeet()) {
                return true;
            } else {
                return isMeetNotEnded(meet);
            }
        }
        return false;
    }

    /**
     * For a board that is not a meet, or a meet not flagged as ended, the result is whether the
     * scheduled end lies after the current time. A meet flagged as ended gives false.
     */
    public static boolean isMeetNotEnded(Board meet) {
        if (meet == null) {
            return false;
        }

        if (!meet.isMeet() || !meet.isMeetEnded()) {
            // A scheduled end of 0 becomes the epoch, which is in the past, so such a board reads
            // as ended.
            Date endDate = new Date(meet.getScheduledEndTime());
            Date now = new Date();
            return endDate.compareTo(now) > 0;
        }

        return false;
    }

    /**
     * Upcoming means pending, not started, and not ended by isMeetNotEnded's rules.
     */
    public static boolean isUpcomingMeet(Board meet) {
        if (meet == null) {
            return false;
        }
        if (meet.isPending()) {
            if (!meet.isMeetStarted() && isMeetNotEnded(meet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the board's name unless it is empty, or the board is a conversation with a generic name
     * (Conversation, Chat or New Chat, case-insensitive) or at most two members. In that case the
     * title becomes the _Meet formatted string built from the current user's display name.
     */
    public static String getBinderDisplayName(Board userBinder) {
        String displayTitle = "";

        if (userBinder != null) {
            displayTitle = userBinder.getName();

            // These generic default titles, like an empty name, switch the method to the
            // member-based title.
            boolean isMeetOrChat = "Conversation".equalsIgnoreCase(displayTitle)
                    || "Chat".equalsIgnoreCase(displayTitle)
                    || "New Chat".equalsIgnoreCase(displayTitle);

            if (StringUtils.isEmpty(displayTitle)
                    || (userBinder.isConversation() && (isMeetOrChat || userBinder.getTotalMembers() <= 2))) {
                // If the inner binder or its member list is missing, or the current user is not
                // among the members, the original name is kept even when empty.
                ThumbnailItem innerBinder = userBinder.getBinder();
                if (innerBinder != null) {
                    List<Member> members = innerBinder.getAllMembers();
                    if (members != null && members.size() > 0) {
                        for (Member user : members) {
                            if (user.isMyself()) {
                                displayTitle = BinderAppDelegate.getFormattedString(
                                        R.string._Meet, NameUtils.getDisplayName(user));
                                break;
                            }
                        }
                    }
                }
            }
        }

        return displayTitle;
    }

    /**
     * Same replacement rule as getBinderDisplayName, but the replacement is getMembersTitle's list
     * of members. When the inner binder is null, the board's own name is returned.
     */
    public static String getChatDisplayTitle(Board userBinder) {
        String displayTitle = "";
        if (userBinder == null) {
            return "";
        }
        displayTitle = userBinder.getName();
        boolean isMeetOrChat = "Conversation".equalsIgnoreCase(displayTitle)
                || "Chat".equalsIgnoreCase(displayTitle)
                || "New Chat".equalsIgnoreCase(displayTitle);

        if (StringUtils.isEmpty(displayTitle)
                || (userBinder.isConversation() && (isMeetOrChat || userBinder.getTotalMembers() <= 2))) {
            ThumbnailItem innerBinder = userBinder.getBinder();
            if (innerBinder != null) {
                List<Member> members = innerBinder.getAllMembers();
                return getMembersTitle(members);
            }
        }
        return displayTitle;
    }

    /**
     * Board2 version of the title rule. It uses getMembersCount for the two-member test and the
     * board's own member list for the replacement title.
     */
    public static String getBinderTitle(Board2 userBinder) {
        String displayTitle = "";

        if (userBinder != null) {
            displayTitle = userBinder.getName();

            boolean isMeetOrChat = "Conversation".equalsIgnoreCase(displayTitle)
                    || "Chat".equalsIgnoreCase(displayTitle)
                    || "New Chat".equalsIgnoreCase(displayTitle);

            if (StringUtils.isEmpty(displayTitle)
                    || (userBinder.isConversation() && (isMeetOrChat || userBinder.getMembersCount() <= 2))) {
                List<Member> members = userBinder.getAllMembers();
                displayTitle = getMembersTitle(members);
            }
        }

        return displayTitle;
    }

    /**
     * Applies the title rule to a feed. The feed's own title is kept unless it is empty, or its
     * board is a conversation with a generic title or at most two members; then the board's
     * members build the title.
     */
    public static String getFeedTitle(Feed feedObject) {
        String title = "";

        if (feedObject != null) {
            title = feedObject.getTitle();
            boolean isMeetOrChat = "Conversation".equalsIgnoreCase(title)
                    || "Chat".equalsIgnoreCase(title)
                    || "New Chat".equalsIgnoreCase(title);
            Board2 binderObject = feedObject.getBoard();
            if (StringUtils.isEmpty(title)
                    || (binderObject.isConversation() && (isMeetOrChat || binderObject.getMembersCount() <= 2))) {
                title = getMembersTitle(binderObject.getAllMembers());
            }

        }

        return title;
    }

    /**
     * Builds a member-based title; the list must be non-null because its size is read first. A
     * single entry gives a full name only if that entry is the current user. Otherwise up to four
     * names are joined, leaving out the current user unless that entry is a team. For example,
     * members me, Ann and Bo give "Ann, Bo".
     */
    private static String getMembersTitle(List<Member> users) {
        String title = "";
        if (users.size() == 1) {
            Member user = users.get(0);
            if (user != null && user.isMyself()) {
                title = NameUtils.getFullName(user);
            }
        } else {
            int count = 0;
            for (Member user : users) {
                if (user != null) {
                    String userName = NameUtils.getFullName(user);
                    // exclude myself unless the entry is a team
                    if (user.isTeam() || !user.isMyself()) {
                        if (StringUtils.isEmpty(title)) {
                            title = String.format("%s", userName);
                        } else {
                            title = String.format("%s, %s", title, userName);
                        }

                        ++count;
                    }

                    // Checked after each appended name, so at most four names appear, as in
                    // getInviteeNames.
                    if (count > 3) {
                        break;
                    }

                }
            }
        }

        // Get the default title - "Group Chat"
        if (StringUtils.isEmpty(title)) {
            // Reached for an empty list, for a single member who is not the current user, or for a
            // list holding only the current user.
            title = BinderAppDelegate.getBrandedString(R.string.Group_Chat);
        }

        return title;
    }

    /**
     * Built-in categories use branded strings. The default-category check runs first, so a
     * category flagged as both gets the default label. Null gives an empty string.
     */
    public static String getCategoryName(BoardCategory category) {
        if (category == null)
            return "";

        if (category.isDefaultCategory()) {
            return BinderAppDelegate.getBrandedString(R.string.Default_Category);
        } else if (category.isBusinessLibrary()) {
            return BinderAppDelegate.getBrandedString(R.string.Business_Library);
        } else {
            return category.getName();
        }
    }

    /**
     * Same outcome as isUpcomingMeet, written inline: pending, not started, not a meet flagged as
     * ended, and a scheduled end later than the current time in milliseconds.
     */
    public static boolean isMeetPendingNotEnded(Board meet) {
        if (meet != null) {
            if (meet.isPending()) {
                if (!meet.isMeetStarted() && (!meet.isMeet() || !meet.isMeetEnded())) {
                    return meet.getScheduledEndTime() > System.currentTimeMillis();
                }
            }
        }
        return false;
    }

    /**
     * Pending and not yet started. Unlike isMeetPendingNotEnded, this ignores the end time.
     */
    public static boolean isMeetPending(Board meet) {
        if (meet != null) {
            if (meet.isPending()) {
                return !meet.isMeetStarted();
            }
        }
        return false;
    }

    /**
     * Groups only 8-, 9- and 10-character strings: 3-3-rest, or 3-4-3 for ten. "12345678" gives
     * "123 456 78", "123456789" gives "123 456 789" and "1234567890" gives "123 4567 890". Other
     * lengths come back unchanged, null or empty gives an empty string, and the characters are not
     * checked to be digits.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        String formatedPhoneNumber = "";
        if (TextUtils.isEmpty(phoneNumber)) {
            formatedPhoneNumber = "";
        } else if (phoneNumber.length() == 8) {
            formatedPhoneNumber = String.format("%s %s %s", phoneNumber.substring(0, 3),
                    phoneNumber.substring(3, 6), phoneNumber.substring(6));
        } else if (phoneNumber.length() == 9) {
            formatedPhoneNumber = String.format("%s %s %s", phoneNumber.substring(0, 3),
                    phoneNumber.substring(3, 6), phoneNumber.substring(6));
        } else if (phoneNumber.length() == 10) {
            formatedPhoneNumber = String.format("%s %s %s", phoneNumber.substring(0, 3),
                    phoneNumber.substring(3, 7), phoneNumber.substring(7));
        } else {
            formatedPhoneNumber = phoneNumber;
        }
        return formatedPhoneNumber;
    }

    /**
     * Reformats an editable phone number in place, inserting a space before the fourth and seventh
     * digits. Text of three characters or fewer is left alone. Any character other than a digit,
     * space or leading plus, a plus that is not first, or a digit after a leading plus puts back
     * the text as it was before spaces were removed.
     */
    public static void formatPhoneInput(Editable s) {
        int ll = s.length();
        if (ll > 3) {
            final int START = 1;
            final int INTERNATIONAL = 2;
            final int PENDING_SPACE = 3;
            final int JUST_HAD_SPACE = 4;
            int state = START;
            int numPending = 0;
            int[] pendingSpaces = new int[3];
            // Captured before removeSpaces, so the input can be put back whenever a check fails.
            CharSequence origTxt = s.subSequence(0, ll);
            // remove spaces
            removeSpaces(s);

            int digits = 0;
            // The length is read again because removeSpaces shortened the text; the restore calls
            // below replace this shortened span.
            ll = s.length();

            for (int i = 0; i < ll; i++) {
                char c = s.charAt(i);
                switch (c) {
                    case ' ':
                        state = JUST_HAD_SPACE;
                        break;
                    case '+':
                        if (i == 0) {
                            state = INTERNATIONAL;
                        } else {
                            // + must be first character
                            s.replace(0, ll, origTxt);
                            return;
                        }
                        break;
                    default:
                        if (c >= '0' && c <= '9') {
                            if (state == INTERNATIONAL) {
                                // can't add numbers after +, restore the string
                                s.replace(0, ll, origTxt);
                                return;
                            } else if (state == PENDING_SPACE) {
                                pendingSpaces[numPending++] = i;
                            } else if (state != JUST_HAD_SPACE) {
                                // if we don't have a space already then add one
                                if (digits == 3 || digits == 6) {
                                    // Digit counts 3 and 6 mark the fourth and seventh digits, so
                                    // this branch records at most two positions in the three-slot
                                    // array.
                                    pendingSpaces[numPending++] = i;
                                }
                            }
                            state = START;
                            digits++;
                        } else {
                            s.replace(0, ll, origTxt);
                            return;
                        }
                        break;
                }
            }

            // add pending spaces now
            for (int i = 0; i < numPending; i++)
                s.replace(pendingSpaces[i] + i, pendingSpaces[i] + i, " ");
            // The insertions above add i to each recorded position because every earlier space
            // shifts later positions by one. For "1234567", spaces go at 3 and then at 6 + 1,
            // giving "123 456 7".
            ll = s.length();

            // remove any trailing spaces
            while (ll > 0) {
                int n = ll - 1;
                if (s.charAt(n) == ' ') {
                    s.delete(n, ll);
                    ll = n;
                } else
                    break;
            }
        }
    }

    /**
     * Deletes every space in place. The index advances only when nothing was deleted, so
     * consecutive spaces are all removed.
     */
    private static void removeSpaces(Editable s) {
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == ' ')
                s.delete(i, i + 1);
            else
                i++;
        }
    }

    /**
     * True only when the provider's server URL has a host and the input's path has at least four
     * segments, the first of which appears as a substring of that host. Any missing piece, or a
     * malformed server URL, returns false.
     */
    public static boolean isDomainUrl(String strInput) {
        if (StringUtils.isEmpty(strInput)) {
            return false;
        }
        ProviderHolder factory = BinderAppDelegate.getInstance().getBizServerFactory();
        if (factory == null) {
            return false;
        }
        String strDomain = factory.getProvider().getServerUrl();
        if (TextUtils.isEmpty(strDomain))
            return false;
        try {
            URL domainUrl = new URL(strDomain);
            String host = domainUrl.getHost();
            if (StringUtils.isEmpty(host)) {
                return false;
            }
            Uri uri = Uri.parse(strInput);
            List<String> segments = uri.getPathSegments();
            if (segments == null || segments.size() < 4) {
                return false;
            }
            // indexOf matches substrings, so a first segment equal to any part of the host counts;
            // for example, host "a.b.c" and segment "b" match.
            return host.indexOf(segments.get(0)) != -1;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps only the characters Character.isDigit accepts, in order; "(12) 3-4" gives "1234".
     */
    public static String getDigits(Editable text) {
        StringBuffer sb = new StringBuffer();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c))
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Scans the inner binder's members for a team member whose group id equals teamID. A null
     * board or an empty id returns false.
     */
    public static boolean isInTeam(Board binder, String teamID) {
        if (binder == null || StringUtils.isEmpty(teamID)) {
            return false;
        }

        List<Member> memberList = binder.getBinder().getAllMembers();
        if (memberList == null || memberList.isEmpty()) {
            return false;
        }

        for (Member member : memberList) {
            if (member == null || !member.isTeam() || member.getGroup() == null) {
                continue;
            }
            if (StringUtils.equals(member.getGroup().getId(), teamID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as isInTeam, but matching org members instead of team members.
     */
    public static boolean isInOrg(Board binder, String orgID) {
        if (binder == null || StringUtils.isEmpty(orgID)) {
            return false;
        }

        List<Member> memberList = binder.getBinder().getAllMembers();
        if (memberList == null || memberList.isEmpty()) {
            return false;
        }

        for (Member member : memberList) {
            if (member == null || !member.isOrg() || member.getGroup() == null) {
                continue;
            }
            if (StringUtils.equals(member.getGroup().getId(), orgID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps feed type codes to branded to-do activity strings. Codes 600 and 601 share a text, and
     * codes outside the listed ones, including 605, return an empty string.
     */
    public static String getFeedDescription(Feed feed) {
        String desc = "";
        switch (feed.getType()) {
            case 600:
            case 601:
                desc = BinderAppDelegate.getBrandedString(R.string.created_this_to_do);
                break;

            case 602:
                desc = BinderAppDelegate.getBrandedString(R.string.updated_this_to_do);
                break;

            case 603:
                desc = BinderAppDelegate.getBrandedString(R.string.deleted_this_to_do);
                break;

            case 604: {
                // An empty assignee name reads as the assignee having been removed.
                String name = NameUtils.getAssigneeName(feed);
                if (StringUtils.isEmpty(name)) {
                    desc = BinderAppDelegate.getBrandedString(R.string.removed_the_assignee);
                } else {
                    desc = BinderAppDelegate.getFormattedString(R.string.assigned_to, name);
                }
                break;
            }

            case 606:
                if (feed.isTodoAttachmentDeleted()) {
                    desc = BinderAppDelegate.getBrandedString(R.string.deleted_an_attachment);
                } else {
                    desc = BinderAppDelegate.getBrandedString(R.string.added_an_attachment);
                }
                break;

            case 607: {
                TodoItem2 todo = feed.getTodo();
                if (todo != null) {
                    // A due date of 0 means none is set. A null to-do leaves the description
                    // empty.
                    if (todo.getDueDate() == 0) {
                        desc = BinderAppDelegate.getBrandedString(R.string.due_date_was_removed);
                    } else {
                        desc = BinderAppDelegate.getFormattedString(R.string.set_due_date,
                                DateTimeUtils.formatDateTime(todo.getDueDate()));
                    }
                }
                break;
            }

            case 608:
                desc = BinderAppDelegate.getBrandedString(R.string.completed_this_to_do);
                break;

            case 609:
                desc = BinderAppDelegate.getBrandedString(R.string.reopened_this_to_do);
                break;

            default:
                break;
        }
        return desc;
    }

    /**
     * Two boards match when they are the same object or share a non-empty item id. A null on
     * either side, or an empty id, gives false.
     */
    public static boolean isSameBinder(Board binder, Board binder2) {
        if (binder2 == null || binder == null) {
            return false;
        }

        if (binder == binder2) {
            return true;
        }

        if (StringUtils.isEmpty(binder.getItemId()) || StringUtils.isEmpty(binder2.getItemId())) {
            return false;
        }

        return binder.getItemId().equals(binder2.getItemId());
    }

    /**
     * When the current user already belongs to an org other than orgId, the invitation is declined
     * and an alert names both orgs; otherwise the join screen is opened. An empty org id or name
     * only logs an error.
     */
    public static void joinBusinessOrg(Context context, String orgId, String orgName) {
        if (!TextUtils.isEmpty(orgId) && !TextUtils.isEmpty(orgName)) {
            BinderService myProfileInteractor = MyProfileInteractorImpl.getInstance();
            if (myProfileInteractor != null && myProfileInteractor.isOrgMember()
                    && !TextUtils.equals(myProfileInteractor.getOrgId(), orgId)) {
                // Declined with a null callback, so the result is not observed here.
                myProfileInteractor.declineOrgInvitation(orgId, null);
                String currentOrgName = myProfileInteractor.getOrgName();
                MXAlertDialog.showAlert(context,
                        context.getString(R.string.the_administrator_of_1_org_has_invited_you_to_join_the_business_edition_but_you_are_already_a_member,
                                orgName, currentOrgName),
                        R.string.OK, null);
            } else {
                JoinBusinessOrgActivity.start(context, orgId, orgName);
            }
        } else {
            Log.e(TAG, "onUserGroupStatesChanged(), orgId or orgName is empty");
        }
    }

    /**
     * Creates a new BinderApiImpl for each call and hands the id and callback to its getBinder;
     * the result reaches the caller through the callback.
     */
    public static void queryBinder(String binderId, Callbacks.Callback<Board> onCompletedCallback) {
        BinderApi userBindersInteractor = new BinderApiImpl();
        userBindersInteractor.getBinder(binderId, onCompletedCallback);
    }

    /**
     * For a conversation with exactly one member left after the current user is taken out, returns
     * that member's joined first and last name, or the email when both names are empty. Anything
     * else gives an empty string.
     */
    public static String getOtherMemberName(Board binder) {
        if (binder.isConversation()) {
            ThumbnailItem innerBinder = binder.getBinder();
            if (innerBinder != null) {
                List<Member> users = innerBinder.getAllMembers();
                Member me = null;
                if (users != null) {
                    for (Member user : users) {
                        if (user != null && user.isMyself()) {
                            me = user;
                            break;
                        }
                    }

                    if (me != null) {
                        // Removes the current user from the list getAllMembers returned, so
                        // whether the board's own member list changes depends on that getter.
                        users.remove(me);
                    }

                    if (users.size() == 1) {
                        Member other = users.get(0);
                        // Both name parts must be empty to use the email; one non-empty part is
                        // enough to use the name pair.
                        return TextUtils.isEmpty(other.getFirstName()) && TextUtils.isEmpty(other.getLastName())
                                ? NameUtils.joinName(other.getEmail(), "")
                                : NameUtils.joinName(users.get(0).getFirstName(), users.get(0).getLastName());
                    }
                }
            }
        }

        return "";
    }

    /**
     * Returns a thumbnail Uri and a flag. More than one other member gives the default thumbnail
     * resource. A one-to-one conversation gives a null Uri with true when the other member is a
     * user, or the team avatar resource otherwise. Every other case falls back to the default
     * thumbnail with false.
     */
    public static Pair<Uri, Boolean> getBinderThumbnail(String packageName, Board binder) {
        // Entered for conversations and for any board with more than one member.
        if (binder.isConversation() || binder.getTotalMembers() > 1) {
            ThumbnailItem innerBinder = binder.getBinder();
            if (innerBinder != null) {
                List<Member> users = innerBinder.getAllMembers();
                Member me = null;
                if (users != null) {
                    for (Member user : users) {
                        if (user != null && user.isMyself()) {
                            me = user;
                            break;
                        }
                    }

                    if (me != null) {
                        // Same in-place removal of the current user as in getOtherMemberName.
                        users.remove(me);
                    }

                    if (users.size() > 1) { // group chat or people, other more than 1
                        return new Pair<>(Uri
                                .parse(ResourceUri.ANDROID_RESOURCE
                                        .toUri(
                                                packageName
                                                        + "/" + R.drawable.home_default_thumb_image)),
                                false);
                    } else if (users.size() == 1 && binder.isConversation()) { // one on one meet
                        Member other = users.get(0);
                        if (other != null) {
                            return other.isUser()
                                    ? new Pair<>(null, true)
                                    : new Pair<>(Uri.parse(
                                    ResourceUri.ANDROID_RESOURCE.toUri(
                                            packageName + "/" + R.drawable.mx_team_avatar)), false);
                        }
                    }
                }
            }
        }

        return new Pair<>(Uri.parse(
                ResourceUri.ANDROID_RESOURCE.toUri(packageName
                        + "/" + R.drawable.home_default_thumb_image)), false);
    }

    /**
     * For a meet flagged as ended, the recorded start is returned as is. Otherwise the recorded
     * start wins, with the scheduled start as the fallback when it is 0. Null gives 0.
     */
    public static long getMeetStartTime(Board meet) {
        if (meet == null)
            return 0;
        if (meet.isMeet()) {
            if (meet.isMeetEnded()) {
                return meet.getStartTime();
            }
        }
        long startTime = meet.getStartTime();
        if (startTime == 0) {
            return meet.getScheduledStartTime();
        }
        return startTime;
    }

    /**
     * End-time mirror of getMeetStartTime: the recorded end, with the scheduled end as the
     * fallback when it is 0.
     */
    public static long getMeetEndTime(Board meet) {
        if (meet == null)
            return 0;
        if (meet.isMeet()) {
            if (meet.isMeetEnded()) {
                return meet.getEndTime();
            }
        }
        long endTime = meet.getEndTime();
        if (endTime == 0) {
            return meet.getScheduledEndTime();
        }
        return endTime;
    }

    /**
     * Prefers the scheduled start, falling back to the recorded start when it is 0. An ended meet
     * still returns the recorded start.
     */
    public static long getMeetScheduledStartTime(Board meet) {
        if (meet == null)
            return 0;
        if (meet.isMeet()) {
            if (meet.isMeetEnded()) {
                return meet.getStartTime();
            }
        }
        long startTime = meet.getScheduledStartTime();
        if (startTime == 0) {
            return meet.getStartTime();
        }
        return startTime;
    }

    /**
     * End-time mirror of getMeetScheduledStartTime.
     */
    public static long getMeetScheduledEndTime(Board meet) {
        if (meet == null)
            return 0;
        if (meet.isMeet()) {
            if (meet.isMeetEnded()) {
                return meet.getEndTime();
            }
        }
        long endTime = meet.getScheduledEndTime();
        if (endTime == 0) {
            return meet.getEndTime();
        }
        return endTime;
    }

    /**
     * Daily uses the interval, with values of 1 or less read as every day. Weekly and monthly list
     * the days and return "" when there are none; monthly ignores the interval. The frequencies are
     * RepeatRule's values as RruleConverter reads them (FREQ_WEEKLY daily, FREQ_MONTHLY weekly,
     * FREQ_YEARLY monthly).
     */
    public static String getRecurrenceSummary(RepeatRule entity) {
        String des = "";
        if (entity == null)
            return des;
        if (entity.getFreqType() == RepeatRule.FREQ_WEEKLY) {
            if (entity.getInterval() <= 1) {
                des = BinderAppDelegate.getBrandedString(R.string.Msg_meet_recurring_daily);
            } else {
                des = BinderAppDelegate.getFormattedString(R.string.Msg_meet_recurring_number_days,
                        entity.getInterval());
            }
        } else if (entity.getFreqType() == RepeatRule.FREQ_MONTHLY || entity.getFreqType() == RepeatRule.FREQ_YEARLY) {
            // The selected days are rendered from their toString with the first and last
            // characters dropped and a space added after each comma. This runs before the empty
            // check below.
            String s = entity.getSelectDays().toString();
            s = s.substring(1, s.length() - 1).replaceAll(",", ", ");
            // An empty selection returns an empty string, even for a frequency that would
            // otherwise list days.
            if (entity.getSelectDays().size() <= 0) {
                return des;
            } else if (entity.getFreqType() == RepeatRule.FREQ_MONTHLY) {
                // An interval of 1 or less uses the plain weekly string; a larger interval, such
                // as 2, is passed as text along with the days.
                if (entity.getInterval() <= 1) {
                    des = BinderAppDelegate.getFormattedString(R.string.Msg_meet_recurring_weekly_days, s);
                } else {
                    des = BinderAppDelegate.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days,
                            String.valueOf(entity.getInterval()), s);
                }
            } else if (entity.getFreqType() == RepeatRule.FREQ_YEARLY) {
                des = BinderAppDelegate.getFormattedString(R.string.Msg_meet_recurring_monthly, s);
            }
        }

        return des;
    }

    /**
     * Same branching as getRecurrenceSummary, producing the _flow variant of each string. A null
     * rule or an empty day selection gives an empty string.
     */
    public static String getRecurrenceFlowSummary(RepeatRule entity) {
        String des = "";
        if (entity == null)
            return des;
        if (entity.getFreqType() == RepeatRule.FREQ_WEEKLY) {
            if (entity.getInterval() <= 1) {
                des = BinderAppDelegate.getBrandedString(R.string.Msg_meet_recurring_daily_flow);
            } else {
                des =
                        BinderAppDelegate.getFormattedString(R.string.Msg_meet_recurring_number_days_flow,
                                entity.getInterval());
            }
        } else if (entity.getFreqType() == RepeatRule.FREQ_MONTHLY || entity.getFreqType() == RepeatRule.FREQ_YEARLY) {
            String s = entity.getSelectDays().toString();
            s = s.substring(1, s.length() - 1).replaceAll(",", ", ");
            if (entity.getSelectDays().size() <= 0) {
                return des;
            } else if (entity.getFreqType() == RepeatRule.FREQ_MONTHLY) {
                if (entity.getInterval() <= 1) {
                    des = BinderAppDelegate.getFormattedString(R.string.Msg_meet_recurring_weekly_days_flow, s);
                } else {
                    des = BinderAppDelegate.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days_flow,
                            String.valueOf(entity.getInterval()), s);
                }
            } else if (entity.getFreqType() == RepeatRule.FREQ_YEARLY) {
                des = BinderAppDelegate.getFormattedString(R.string.Msg_meet_recurring_monthly_flow, s);
            }
        }

        return des;
    }

    /**
     * Two meets share a schedule when both are meets and are either the same object, or share a
     * non-empty item id with equal scheduled start and end times. So a copy of the same meet with
     * a moved start compares as different.
     */
    public static boolean isSameMeetSchedule(Board meet, Board meet2) {
        if (meet == null || meet2 == null || !meet.isMeet() || !meet2.isMeet()) {
            return false;
        }
        if (meet == meet2) {
            return true;
        }

        if (StringUtils.isEmpty(meet.getItemId()) || StringUtils.isEmpty(meet2.getItemId())) {
            return false;
        }

        if (!(meet.getItemId().equals(meet2.getItemId()))) {
            return false;
        } else {
            return meet.getScheduledStartTime() == meet2.getScheduledStartTime()
                    && meet.getScheduledEndTime() == meet2.getScheduledEndTime();
        }
    }

    /**
     * Two-way check: every invitee must match some member, and every member that is not pending
     * and is either a team or not the current user must match some invitee. Either list being null
     * counts as a match.
     */
    public static boolean hasSameMembers(List<Member> members, List<SortedContactItem<?>> invitees) {
        if (members == null || invitees == null)
            return true;

        for (SortedContactItem<?> invitee : invitees) {
            if (!containsInvitee(members, invitee)) {
                return false;
            }
        }

        for (Member member : members) {
            // Pending members and non-team entries for the current user are left out, so they need
            // not appear among the invitees.
            if ((member.isTeam() || !member.isMyself()) && !member.isPending()) {
                if (!containsMember(invitees, member)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Matches on the first identifier present on both sides, in this order: email (the item's
     * secondary name), user id (the group id for a team member), item id. When both emails exist
     * but differ, ids are not compared. For example, member x@a with user id 7 does not match item
     * y@b with user id 7.
     */
    public static boolean containsMember(List<SortedContactItem<?>> list, Member member) {
        if (member == null)
            return false;

        int size = list.size();
        final String email1 = member.getEmail();
        // A team member must carry a group, since its id is read without a check.
        final String userID1 = member.isTeam() ? member.getGroup().getId() : member.getUserId();
        final String itemID1 = member.getItemId();

        for (int i = 0; i < size; i++) {
            SortedContactItem<?> item = list.get(i);
            if (item == null)
                continue;

            final String email2 = item.getSecondaryName();
            final String userID2 = item.getUserId();
            String itemID2 = null;
            if (item.getUserObject() instanceof EntityBase) {
                itemID2 = ((EntityBase) item.getUserObject()).getItemId();
            }

            if (!TextUtils.isEmpty(email1) && !TextUtils.isEmpty(email2)) {
                if (TextUtils.equals(email1, email2))
                    return true;
            } else if (!TextUtils.isEmpty(userID1) && !TextUtils.isEmpty(userID2)) {
                if (TextUtils.equals(userID1, userID2))
                    return true;
            } else if (!TextUtils.isEmpty(itemID1) && !TextUtils.isEmpty(itemID2)) {
                if (TextUtils.equals(itemID1, itemID2))
                    return true;
            }

        }

        return false;
    }

    /**
     * Reverse of containsMember, with the same email, user id, item id order. The item's item id
     * comes from its user object only when that object is an EntityBase.
     */
    public static boolean containsInvitee(List<Member> list, SortedContactItem<?> item) {
        if (item == null)
            return false;

        int size = list.size();
        final String email1 = item.getSecondaryName();
        final String userID1 = item.getUserId();
        String itemID1 = null;
        if (item.getUserObject() instanceof EntityBase) {
            itemID1 = ((EntityBase) item.getUserObject()).getItemId();
        }

        for (int i = 0; i < size; i++) {
            Member member = list.get(i);
            if (member == null)
                continue;

            final String email2 = member.getEmail();
            final String userID2 = member.isTeam() ? member.getGroup().getId() : member.getUserId();
            final String itemID2 = member.getItemId();

            if (!TextUtils.isEmpty(email1) && !TextUtils.isEmpty(email2)) {
                if (TextUtils.equals(email1, email2))
                    return true;
            } else if (!TextUtils.isEmpty(userID1) && !TextUtils.isEmpty(userID2)) {
                if (TextUtils.equals(userID1, userID2))
                    return true;
            } else if (!TextUtils.isEmpty(itemID1) && !TextUtils.isEmpty(itemID2)) {
                if (TextUtils.equals(itemID1, itemID2))
                    return true;
            }

        }

        return false;
    }

    /**
     * True when the target URL contains the server host followed by a slash and exactly nine
     * digits at its end, for example the host then "/123456789". Empty input, a missing provider
     * or server URL, or a malformed server URL returns false.
     */
    public static boolean isMeetLink(String strTargetUrl) {
        if (TextUtils.isEmpty(strTargetUrl))
            return false;
        Log.d(TAG, "isMeetLink(), strTargetUrl={}", strTargetUrl);
        ProviderHolder factory = BinderAppDelegate.getInstance().getBizServerFactory();
        if (factory == null) {
            return false;
        }
        String strDomain = factory.getProvider().getServerUrl();
        Log.d(TAG, "isMeetLink(), strDomain={}", strDomain);
        if (TextUtils.isEmpty(strDomain))
            return false;
        try {
            URL domainUrl = new URL(strDomain);
            // The host is inserted as regex text. find searches anywhere in the URL, and $
            // requires the nine digits to end it.
            String regEx = domainUrl.getHost() + "/[0-9]{9}$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(strTargetUrl);
            boolean bFound = matcher.find();
            return bFound;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Opens MeetJoinFragment in the activity class mapped to 8. It passes meet type 2, disables
     * editing of the meet id, and supplies the board's meet session key as the id to join.
     */
    public static void openMeetCalendar(Context context, Board userBinder) {
        final Bundle args = new Bundle();
        args.putInt(MeetJoinFragment.ARG_MEET_TYPE, 2);
        args.putBoolean(MeetJoinFragment.ARG_MEET_ID_EDIT_ENABLE, false);
        args.putString(MeetJoinFragment.ARG_JOIN_MEET_ID, userBinder.getMeetSessionKey());

        ActivityUtils.startFragment(context, ActivityNavigator.getActivityClass(8),
                MeetJoinFragment.class.getName(), args, MeetJoinFragment.TAG);
    }

    /**
     * A Member is returned as is. A Team2 is resolved to the board's team member whose group id
     * equals the team's getGroupId2. Any other contact type, a null board or no match gives null.
     */
    public static Member getMemberForUser(Board2 binder, Contact userObject) {
        if (userObject instanceof Member)
            return (Member) userObject;

        // For Team
        if (binder == null || !(userObject instanceof Team2)) {
            return null;
        }
        List<Member> memberList = binder.getAllMembers();
        if (memberList == null || memberList.isEmpty()) {
            return null;
        }

        for (Member member : memberList) {
            if (member != null && member.isTeam()) {
                Group team = member.getGroup();
                if (team == null || !StringUtils.equals(team.getId(), ((Team2) userObject).getGroupId2())) {
                    continue;
                } else {
                    return member;
                }
            }
        }

        return null;
    }

    /**
     * Only for a meet with exactly two members in total: returns the first member that is neither
     * the current user nor a team, or null.
     */
    public static Member getOtherMeetMember(Board meet) {
        if (meet != null) {
            if (meet.isMeet()) {
                int members = meet.getTotalMembers();

                // The total comes from the meet itself, while the members scanned come from its
                // inner binder.
                if (members == 2) {
                    ThumbnailItem memberBinder = meet.getBinder();
                    List<Member> users = memberBinder.getAllMembers();
                    for (Member member : users) {
                        if (!member.isMyself() && !member.isTeam()) {
                            return member;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Converts the meet into a UserBinderVO, wraps it with Parceler under
     * "arg_meet_from_calendar", and starts MeetDetailsFragment for a result with request code 133
     * in the activity class mapped to 8. A null meet does nothing.
     */
    public static void openMeetDetails(Activity activity, Fragment fragment, Board meet) {
        if (meet == null) {
            return;
        }
        final UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.fromEntity(meet);

        final Bundle args = new Bundle();
        args.putParcelable("arg_meet_from_calendar", Parcels.wrap(userBinderVO));
        ActivityUtils.startFragmentForResult(activity, fragment, 133,
                ActivityNavigator.getActivityClass(8),
                MeetDetailsFragment.class.getName(), args, MeetDetailsFragment.TAG);

    }
}
