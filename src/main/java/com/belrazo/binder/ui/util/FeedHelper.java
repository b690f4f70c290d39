package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.page.sign.SignFileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls share no state and may be made in any order from
 * any caller.
 */
public class FeedHelper {

    /**
     * True only when the feed's first page exists and has page type 60; a null feed or a missing
     * first page gives false. Unlike hasLinkPage, it ignores the feed type and the pinned content
     * type.
     */
    public static boolean isLinkFeed(Feed feedObject) {
        boolean isLink = false;
        if (feedObject != null) {
            Page page = feedObject.getFirstPage();
            if (page != null) {
                // 60: link page
                if (page.getPageType() == 60) {
                    isLink = true;
                }
            }
        }
        return isLink;
    }

    /**
     * Uses the actor's first name, whereas getActorDisplayName and getFeedTitle use the full name;
     * a null feed yields "".
     */
    public static String getActorName(Feed feedObject) {
        if (feedObject == null) {
            return "";
        }

        return NameUtils.getFirstName(feedObject.getActor());
    }

    /**
     * userBinder itself must be non-null; a missing binder thumbnail or a missing last feed each
     * yield "" before the actor's full name is read.
     */
    public static String getBinderLastActorName(Board userBinder) {
        ThumbnailItem binder = userBinder.getBinder();
        if (binder == null) {
            return "";
        }
        Feed feedObject = binder.getLastFeed();
        if (feedObject == null) {
            return "";
        }
        return getActorDisplayName(feedObject);
    }

    /**
     * No null check, so callers must pass a non-null feed; getBinderLastActorName,
     * getEffectUserName and getFeedTitle only reach this with a non-null feed.
     */
    public static String getActorDisplayName(Feed feedObject) {
        return NameUtils.getFullName(feedObject.getActor());
    }

    /**
     * get effected user name array.
     */
    public static List<String> getEffectUserNames(Feed feedObject) {
        if (feedObject == null) {
            // A fresh list is returned rather than a shared constant, so callers may add to the
            // result.
            return new ArrayList<String>();
        }

        List<String> effectUserNames = new ArrayList<String>();
        List<Member> users = feedObject.getEffectedUsers();
        if (users != null) {
            // Null members and members whose resolved name is empty are skipped, so the list can
            // be shorter than getEffectedUsers while keeping its order; with three users where one
            // is null, at most two names come back.
            for (Member user : users) {

                if (user == null) {
                    continue;
                }

                String name = "";
                // ViewMember name is Team name.
                if (user.isViewer()) {
                    name = user.getTeamName();
                } else {
                    name = NameUtils.getFirstName(user);
                }
                if (!TextUtils.isEmpty(name)) {
                    effectUserNames.add(name);
                }

            }
        }

        return effectUserNames;
    }

    /**
     * get the first effected user's name, or the actor's name if there is none.
     */
    public static String getEffectUserName(Feed feedObject) {
        String name = "";
        if (feedObject == null) {
            return name;
        }
        // Uses getFirstEffectedUser rather than element 0 of getEffectedUsers, and shows a
        // viewer's team name or a full name; with no affected user the actor's full name is used
        // instead.
        Member effectuser = feedObject.getFirstEffectedUser();
        if (effectuser != null) {
            if (effectuser.isViewer()) {
                name = effectuser.getTeamName();
            } else {
                name = NameUtils.getFullName(effectuser);
            }
        } else {
            name = getActorDisplayName(feedObject);
        }
        // Turns a null coming back from getTeamName or the name helpers into "", so callers never
        // see null from this method.
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        return name;
    }

    public static String getFirstEffectUserName(Feed feedObject) {
        if (feedObject == null) {
            return "";
        }
        String userName = "";
        List<Member> users = feedObject.getEffectedUsers();
        // Reads element 0 of the list directly and, unlike getEffectUserName, has no fallback to
        // the actor; an empty or missing list gives "". getFeedDescription uses this for types
        // 504, 505, 506 and 1110.
        if (users != null && !users.isEmpty()) {
            Member user = users.get(0);
            if (user.isViewer()) {
                userName = user.getTeamName();
            } else {
                userName = NameUtils.getFirstName(user);
            }
        }
        return userName;
    }

    /**
     * get effected user full name array.
     */
    public static List<String> getEffectUserFullNames(Feed feedObject) {
        // Same walk as getEffectUserNames, but produces full names and shows both viewers and
        // editors by team name; getFeedTitle joins this list for type 500.
        if (feedObject == null) {
            return new ArrayList<String>();
        }

        List<String> effectUserNames = new ArrayList<String>();
        List<Member> users = feedObject.getEffectedUsers();
        if (users != null) {
            for (Member user : users) {
                if (user == null) {
                    continue;
                }
                String name = "";
                // ViewMember name is Team name.
                if (user.isViewer() || user.isEditor()) {
                    name = user.getTeamName();
                } else {
                    name = NameUtils.getFullName(user);
                }
                if (!TextUtils.isEmpty(name)) {
                    effectUserNames.add(name);
                }
            }
        }

        return effectUserNames;
    }

    /**
     * return the sub type of the feed
     */
    public static int getFeedSubtype(Feed feed) {
        // Only feeds of type 200 get a nonzero code; every other type, a null feed, and a type-200
        // feed that has a first page but no resource all return 0.
        int feedsubtype = 0;
        if (feed == null) {
            // invalid feed
            return 0;
        }

        if (feed.getType() == 200) {
            // A type-200 feed with neither a resource nor a first page is coded 1.
            if (feed.getResource() == null && feed.getFirstPage() == null) {
                feedsubtype = 1;
            } else if (feed.getResource() != null) {
                Resource resource = feed.getResource();
                int resourceStatus = resource.getStatus();
                // Media resources: when the first page is absent but a nonzero page count is
                // reported, status 40 gives 6 and any other status gives 2; otherwise the code is
                // 1.
                if (FileUtils2.isMediaFile(FileUtils2.getExtension(resource.getName()))) {
                    if (feed.getFirstPage() == null && feed.getPagesCount() != 0) {
                        if (feed.getFirstPage() != null) {
                            feedsubtype = 6;
                        } else {
                            if (40 == resourceStatus) {
                                feedsubtype = 6;
                            } else {
                                feedsubtype = 2;
                            }
                        }
                    } else {
                        feedsubtype = 1;
                    }
                } else if (!FileUtils2.isConvertibleFile(resource.getName())) {
                    if (resource.getSequence() == 0) {
                        feedsubtype = 4;
                    } else {
                        feedsubtype = 5;
                    }
                } else {
                    // Convertible files: status 40 gives 6; status 20 or 30 gives 5 only when the
                    // reported page count is positive and matches the pages actually loaded, else
                    // 4. Example: status 30 with pagesCount 3 and three loaded pages gives 5, with
                    // two loaded pages gives 4; any other status gives 4.
                    if (40 == resourceStatus) {
                        feedsubtype = 6;
                    } else if (30 == resourceStatus || 20 == resourceStatus) {
                        int pagesCount = feed.getPagesCount();
                        if (pagesCount > 0 && pagesCount == feed.getPages().size()) {
                            feedsubtype = 5;
                        } else {
                            feedsubtype = 4;
                        }
                    } else {
                        feedsubtype = 4;
                    }
                }
            }
        }

        return feedsubtype;
    }

    /**
     * Picks the heading for a feed row; null feeds and null resolved names both end up as "".
     */
    public static String getFeedTitle(Feed feed) {
        if (feed == null) {
            return "";
        }

        String title = "";
        int feedType = feed.getType();
        switch (feedType) {
        case 500: {
            Member actorUser = feed.getActor();
            Member effectUser = feed.getFirstEffectedUser();
            // Type 500: when actor and first affected user are both present and their item ids
            // differ, the actor's full name is shown; otherwise, including when either member is
            // null, the affected users' full names are joined with ", ", e.g. "Ann Lee, Bo Chen".
            if (actorUser != null && effectUser != null
                    && !org.apache.commons.lang3.StringUtils.equals(actorUser.getItemId(), effectUser.getItemId())) {
                title = getActorDisplayName(feed);
            } else {
                title = org.apache.commons.lang3.StringUtils.join(getEffectUserFullNames(feed), ", ");
            }
            break;
        }
        case 501: {
            // Type 501 shows the first affected user, by team name for viewers and editors,
            // falling back to the actor when there is none.
            Member effectuser = feed.getFirstEffectedUser();
            if (effectuser != null) {
                if (effectuser.isViewer() || effectuser.isEditor()) {
                    title = effectuser.getTeamName();
                } else {
                    title = NameUtils.getFullName(effectuser);
                }
            } else {
                title = getActorDisplayName(feed);
            }
            break;
        }
        case 502:
        case 503:
        case 504:
        case 505:
        case 506:
            Member actor2User = feed.getActor();
            // Types 502 to 506 title by the actor, shown by team name when the actor is a viewer
            // or editor.
            if (actor2User != null && (actor2User.isViewer() || actor2User.isEditor())) {
                // shows team as title.
                title = actor2User.getTeamName();
            } else {
                title = getActorDisplayName(feed);
            }

            break;
        case 610:
            TodoItem2 todo = feed.getTodo();
            if (todo != null) {
                title = String.format("\"%s\"", todo.getTitle());
            } else {
                title = "\"\"";
            }
            break;
        default:
            title = getActorDisplayName(feed);
            break;
        }

        if (TextUtils.isEmpty(title)) {
            title = "";
        }

        return title;
    }

    /**
     * judge the feed has a link page.
     */
    public static boolean hasLinkPage(Feed feedObject) {
        // Only a feed of type 200, or a feed whose pinned content type is 200, is checked; unlike
        // getLinkPageUrl and getPageDisplayName, type 260 is not included here.
        if (feedObject == null) {
            return false;
        }

        Page page = null;
        // 外链的Feed有可能是Pinned.
        if (feedObject.getType() == 200
                || feedObject.getPinnedContentType() == 200) {
            page = feedObject.getFirstPage();
        }

        return (page != null && page.getPageType() == 60);
    }

    // Returns the URL of the link page, or "" if there is none.
    public static String getLinkPageUrl(Feed feedObject) {

        // The feed must be non-null. Direct or pinned types 200 and 260 are checked, and only a
        // first page of type 60 gives a URL; everything else gives "".
        if (feedObject.getType() == 200
                || feedObject.getPinnedContentType() == 200
                || (feedObject.getType() == 260)
                || (feedObject.getPinnedContentType() == 260)) {
            Page page = feedObject.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                return page.getUrl();
            }

        }
        return "";
    }

    // Returns the display name of the link page, or "" if there is none.
    private static String getPageDisplayName(Feed feedObject) {

        // Uses the same type gate and page-type-60 check as getLinkPageUrl; when the page has no
        // display name, its page type label is used. getFeedFileName is the only caller.
        if (feedObject.getType() == 200
                || feedObject.getPinnedContentType() == 200
                || (feedObject.getType() == 260)
                || (feedObject.getPinnedContentType() == 260)) {
            Page page = feedObject.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                String title = PageUtils.getEntityDisplayName(page);
                if (TextUtils.isEmpty(title)) {
                    // link page name.
                    title = PageUtils.getPageTypeLabel(page);
                }
                return title;
            }
        }
        return "";
    }

    /**
     * Follows the same binder-to-last-feed path as getBinderLastActorName but returns the full
     * description; userBinder must be non-null.
     */
    public static String getBinderLastFeedMessage(Board userBinder) {
        ThumbnailItem binder = userBinder.getBinder();
        if (binder == null) {
            return "";
        }
        Feed feedObject = binder.getLastFeed();
        if (feedObject == null) {
            return "";
        }
        return getFeedDescription(feedObject);
    }

    /**
     * Builds the one-line summary for a feed. The feed and its board must be non-null, because
     * getUserBoard is read before the type is checked. Type 0 yields ""; types the switch does not
     * list fall to undefine_feed_type formatted with the number; listed types whose data is
     * missing also leave "".
     */
    public static String getFeedDescription(Feed feedObject) {
        String desc = "";
        // userBinder is only used by the 1100 and 1110 branches, for the chat display title.
        Board userBinder = feedObject.getBoard().getUserBoard();
        int type = feedObject.getType();
        if (type == 0) {
            return desc;
        }

        // The actor appears by first name throughout the descriptions.
        String actorName = getActorName(feedObject);
        switch (type) {
        case 100:
            desc = BinderAppDelegate.getFormattedString(R.string.x_create_binder, actorName);
            break;
        case 101:
            desc = BinderAppDelegate.getFormattedString(R.string.x_renamed_this_binder_to,
                    actorName, feedObject.getTitle());
            break;

        case 102: {
            Message2 comment = feedObject.getComment();
            if (comment != null) {
                // A comment with media, or with a positive media duration, gets the media string;
                // otherwise its plain text is quoted, falling back to the rich text when the plain
                // text is empty. A missing comment leaves "".
                if (comment.hasMedia() || comment.getMediaDuration() > 0) {
                    desc = BinderAppDelegate.getFormattedString(R.string.BAM, actorName);
                } else {
                    String said = comment.getText();
                    if (TextUtils.isEmpty(said)) {
                        said = comment.getRichText();
                    }
                    desc = BinderAppDelegate.getFormattedString(R.string.xxx_said, actorName, said);
                }
            }
            break;
        }
        case 104:
            desc = BinderAppDelegate.getFormattedString(R.string.deleted_a_message_, actorName);
            break;
        case 200:
        case 201: {
            feedObject.getFileName();
            Page page = feedObject.getFirstPage();
            // Each known page type maps to its own string (0 whiteboard, 10 photo, 20 note, 30
            // video, 40 audio, 60 link, 70 clip, 90 location); any other type, or no page at all,
            // gives added_a_file.
            if (page != null) {
                int pageType = page.getPageType();
                if (pageType == 0) {
                    desc = BinderAppDelegate.getFormattedString(R.string.added_a_whiteboard,
                            actorName);
                } else if (pageType == 10) {
                    desc = BinderAppDelegate.getFormattedString(R.string.added_a_photo,
                            actorName);
                } else if (pageType == 20) {
                    desc = BinderAppDelegate.getFormattedString(R.string.added_a_note,
                            actorName);
                } else if (pageType == 30) {
                    desc = BinderAppDelegate.getFormattedString(R.string.added_a_video,
                            actorName);
                } else if (pageType == 40) {
                    desc = BinderAppDelegate.getFormattedString(R.string.added_an_audio,
                            actorName);
                } else if (pageType == 60) {
                    desc = BinderAppDelegate.getFormattedString(R.string.added_a_link,
                            actorName);
                } else if (pageType == 70) {
                    desc = BinderAppDelegate.getFormattedString(
                            R.string.recorded_a_video_clip, actorName);
                } else if (pageType == 90) {
                    desc = BinderAppDelegate.getFormattedString(R.string.shared_you_a_location,
                            actorName);
                } else {
                    desc = BinderAppDelegate.getFormattedString(R.string.added_a_file,
                            actorName);
                }
            } else {
                desc = BinderAppDelegate.getFormattedString(R.string.added_a_file,
                        actorName);
            }
            break;
        }
        case 230:
            desc = BinderAppDelegate.getFormattedString(R.string.Msg_Annotate_File, actorName);
            break;
        case 240:
            desc = BinderAppDelegate.getFormattedString(R.string.updated_a_Note, actorName);
            break;
        case 250: {
            // More than one file uses the plural string with the count, e.g. 3 gives
            // deleted_n_files with 3; a count of 0 or 1 uses the singular string.
            int fileCount = feedObject.getFilesCount();
            if (fileCount > 1) {
                desc = BinderAppDelegate.getFormattedString(R.string.deleted_n_files, actorName,
                        fileCount);
            } else {
                desc = BinderAppDelegate.getFormattedString(R.string.deleted_a_file, actorName);
            }
            break;
        }
        case 260:
        case 605:
        case 630:
        case 632:
        case 635:
        case 636:
        case 637: {
            Message2 mentionComment = getFeedComment(feedObject);
            if (null != mentionComment) {
                if (mentionComment.isDeleted()) {
                    desc = BinderAppDelegate.getFormattedString(R.string.deleted_a_message_,
                            actorName);
                } else {
                    if (mentionComment.hasMedia() || mentionComment.getMediaDuration() > 0) {
                        String msg = BinderAppDelegate.getBrandedString(R.string.feed_board_comment_voice_message);
                        desc = BinderAppDelegate.getFormattedString(R.string.commented, actorName,
                                msg);
                    } else {
                        String said = CommentUtils.getCommentText(mentionComment);
                        desc = BinderAppDelegate
                                .getFormattedString(R.string.commented, actorName, said);
                    }
                }
            }
            break;
        }
        case 270:
        case 1202: {
            // Types 270 and 1202 read the raw file name, while 272 reads getFileName; an empty
            // name selects the variant of the string that omits it.
            String name = feedObject.getRawFileName();
            if (!org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                desc = BinderAppDelegate.getFormattedString(R.string.x_renamed_a_file_, actorName,
                        name);
            } else {
                desc = BinderAppDelegate.getFormattedString(R.string.x_renamed_a_file, actorName);
            }
            break;
        }
        // These types produce "" instead of reaching the default undefined-type text.
        case 271:
        case 1000:
        case 1010: {

            break;
        }
        case 272: {
            String name = feedObject.getFileName();
            if (!org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                desc = BinderAppDelegate.getFormattedString(R.string.x_moved_a_file_, actorName,
                        name);
            } else {
                desc = BinderAppDelegate.getFormattedString(R.string.x_moved_a_file, actorName);
            }
            break;
        }

        case 300:
            desc = BinderAppDelegate.getFormattedString(R.string.x_sent_an_email, actorName);
            break;
        case 500:
            desc = BinderAppDelegate.getFormattedString(R.string.x_joined, actorName);
            break;
        case 501:
            desc = BinderAppDelegate.getFormattedString(R.string.x_left, actorName);
            break;
        case 502: {
            // Affected users appear by first name (team name for viewers) joined with ", ", e.g.
            // users Ann and Bo give "Ann, Bo".
            List<String> names = getEffectUserNames(feedObject);
            String effectNames = org.apache.commons.lang3.StringUtils.join(names, ", ");
            desc = BinderAppDelegate
                    .getFormattedString(R.string.x_invite_binder_member, actorName, effectNames);
            break;
        }
        case 503:
            desc = BinderAppDelegate.getFormattedString(R.string.x_declined_to_join, actorName);
            break;
        case 504:
            desc = BinderAppDelegate.getFormattedString(R.string.Msg_cancle_invitation, actorName,
                    getFirstEffectUserName(feedObject));
            break;
        case 505:
            desc = BinderAppDelegate.getFormattedString(R.string.x_remove_binder_member, actorName,
                    getFirstEffectUserName(feedObject));
            break;
        case 506: {
            // Role flags are tested in a fixed order: full control first, then edit access split
            // by whether the member is an owner delegate, then the generic role-change string; a
            // missing affected user also gets the generic string.
            Member effectuser = feedObject.getFirstEffectedUser();
            if (effectuser != null) {
                if (effectuser.isFullControl()) {
                    desc = BinderAppDelegate.getFormattedString(
                            R.string.x_changed_role_to_viewer, actorName,
                            getFirstEffectUserName(feedObject));
                } else {
                    if (effectuser.isEditAccess()) {
                        if (effectuser.isOwnerDelegate()) {
                            desc = BinderAppDelegate.getFormattedString(
                                    R.string.x_changed_role_to_delegate, actorName,
                                    getFirstEffectUserName(feedObject));
                        } else {
                            desc = BinderAppDelegate.getFormattedString(
                                    R.string.x_changed_role_to_editor, actorName,
                                    getFirstEffectUserName(feedObject));
                        }

                    } else {
                        desc = BinderAppDelegate.getFormattedString(R.string.x_changed_role,
                                actorName, getFirstEffectUserName(feedObject));
                    }
                }
            } else {
                desc = BinderAppDelegate.getFormattedString(R.string.x_changed_role, actorName,
                        getFirstEffectUserName(feedObject));
            }
            break;
        }
        case 600:
        case 627:
        case 740:
            desc = BinderAppDelegate.getFormattedString(R.string.added_a_to_do, actorName);
            break;
        case 602:
            desc = BinderAppDelegate.getFormattedString(R.string.updated_a_to_do, actorName);
            break;
        case 603:
        case 628:
        case 742:
            desc = BinderAppDelegate.getFormattedString(R.string.deleted_a_to_do, actorName);
            break;
        case 604:
        case 624: {
            // The assignee comes from the flow when the feed has one, even if that assignee is
            // null; only without a flow is the first affected user used. A null assignee gives the
            // removed-assignee text, the current user gives the to-you text, and anyone else
            // appears by full name.
            Flow flow = feedObject.getFlow();
            Member assignee = null;
            if (null != flow) {
                assignee = flow.getAssignee();
            } else {
                assignee = feedObject.getFirstEffectedUser();
            }
            if (null == assignee) {
                desc = BinderAppDelegate.getFormattedString(
                        R.string.removed_the_assignee_from_a_todo, actorName);
            } else if (assignee.isMyself()) {
                desc = BinderAppDelegate.getFormattedString(R.string.assigned_a_to_do_to_you,
                        actorName);
            } else {
                desc = BinderAppDelegate.getFormattedString(R.string.assigned_a_to_do_to, actorName,
                        NameUtils.getFullName(assignee));
            }
            break;
        }
        case 606:
        case 640:
        case 641:
        case 642:
        case 645:
        case 646:
        case 647: {
            String attachmentName = null;
            EntityBase rs;
            // 606 attaches to a todo, the others to a flow
            if (feedObject.getType() == 606) {
                rs = feedObject.getTodoReference();
            } else {
                rs = feedObject.getFlowReference();
            }
            if (rs != null) {
                if (rs instanceof ReferenceFileList) {
                    ReferenceFileList refList = ReferenceFileList.class.cast(rs);
                    attachmentName = ReferenceNames.getReferenceName(refList);
                } else if (rs instanceof Reference) {
                    Reference r = Reference.class.cast(rs);
                    attachmentName = ReferenceUtils.getReferenceDisplayName(r);
                }
            }

            if (feedObject.isFlowAttachmentDeleted() || feedObject.isTodoAttachmentDeleted()) {
                desc = BinderAppDelegate.getFormattedString(
                        R.string.x_removed_an_attachment_file_name, actorName, attachmentName);
            } else {
                if (feedObject.getType() == 606) {
                    desc = BinderAppDelegate.getFormattedString(R.string.TATM, actorName);
                } else {
                    desc = BinderAppDelegate.getFormattedString(R.string.Msg_Add_File, actorName,
                            attachmentName);
                }
            }
            break;
        }
        case 607:
        case 622:
            desc = BinderAppDelegate.getFormattedString(R.string.set_due_date_to_a_to_do,
                    actorName);
            break;
        case 608:
        case 625:
            desc = BinderAppDelegate.getFormattedString(R.string.completed_a_to_do, actorName);
            break;
        case 609:
        case 626:
            desc = BinderAppDelegate.getFormattedString(R.string.reopened_a_to_do, actorName);
            break;
        case 610:
        case 623: {
            TodoItem2 tmp = feedObject.getTodo();
            if (tmp != null) {
                desc = BinderAppDelegate.getFormattedString(R.string.To_do_due_today, tmp.getTitle());
            } else {
                desc = BinderAppDelegate.getFormattedString(R.string.To_do_due_today, "");
            }
            break;
        }
        case 650:
        case 651:
        case 652:
        case 656:
        case 657:
            desc = BinderAppDelegate.getFormattedString(R.string.x_added_a_checklist, actorName);
            break;
        // Folder events show the folder name from getFolderName for creation, rename and both
        // delete types.
        case 700:
            desc = BinderAppDelegate.getFormattedString(R.string.x_created_a_folder_, actorName,
                    feedObject.getFolderName());
            break;
        case 701:
            desc = BinderAppDelegate.getFormattedString(R.string.x_renamed_a_folder_to, actorName,
                    feedObject.getFolderName());
            break;
        case 702:
        case 703:
            desc = BinderAppDelegate.getFormattedString(R.string.x_deleted_a_folder_, actorName,
                    feedObject.getFolderName());
            break;
        case 720:
        case 721:
        case 722:
        case 724:
        case 726:
            desc = BinderAppDelegate.getFormattedString(R.string.x_created_a_clip, actorName);
            break;

        // Meeting events show the meeting topic; 804 omits the actor and shows only the topic.
        case 800:
            desc = BinderAppDelegate.getFormattedString(R.string.Msg_Schedule_to_Invite, actorName,
                    feedObject.getMeetTopic());
            break;
        case 801:
            desc = BinderAppDelegate.getFormattedString(R.string.Msg_Reschedule, actorName,
                    feedObject.getMeetTopic());
            break;
        case 802:
            desc = BinderAppDelegate.getFormattedString(R.string.Msg_Meet_Now_to_Started,
                    actorName, feedObject.getMeetTopic());
            break;
        case 803:
            desc = BinderAppDelegate.getFormattedString(R.string.Msg_Meet_Now_to_Ended, actorName,
                    feedObject.getMeetTopic());
            break;
        case 804:
            desc = BinderAppDelegate.getFormattedString(R.string.Msg_Recording_Ready,
                    feedObject.getMeetTopic());
            break;
        case 805:
            desc = BinderAppDelegate.getFormattedString(R.string.canceled_Meet, actorName,
                    feedObject.getMeetTopic());
            break;
        case 806:
            desc = BinderAppDelegate.getFormattedString(R.string.updated_Meet_name, actorName,
                    feedObject.getMeetTopic());
            break;

        case 900:
            // Pinned feeds use branded strings without the actor: pinned content type 102 means a
            // message, a first page of type 60 means a link, and anything else is treated as a
            // file.
            int pinFeedType = feedObject.getPinnedContentType();
            if (pinFeedType == 102) {
                desc = BinderAppDelegate.getBrandedString(R.string.Pinned_a_message);
            } else if (isLinkFeed(feedObject)) {
                desc = BinderAppDelegate.getBrandedString(R.string.Pinned_a_link);
            } else {
                desc = BinderAppDelegate.getBrandedString(R.string.Pinned_a_file);
            }
            break;
        case 1100: {
            // Invitees appear by first name joined with ", ", and the delegate's first name
            // becomes "" when there is no delegate. Status 10 leaves the delegate out, 20 and 30
            // include it, and any other status leaves the description "".
            List<String> user_names = getEffectUserNames(feedObject);
            String invitees = org.apache.commons.lang3.StringUtils.join(user_names, ", ");
            Member delegate = feedObject.getDelegate();
            String delegatedBy = null;
            if (null != delegate) {
                delegatedBy = NameUtils.getFirstName(delegate);
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(delegatedBy)) {
                delegatedBy = ""; // no delegate
            }
            switch (feedObject.getStatus()) {
            case 10:
                desc = BinderAppDelegate.getFormattedString(R.string.FR_invite_waiting_approval,
                        actorName, invitees, BinderUtils.getChatDisplayTitle(userBinder));
                break;

            case 20:
                desc = BinderAppDelegate.getFormattedString(R.string.FR_invite_approved,
                        actorName, invitees, BinderUtils.getChatDisplayTitle(userBinder), delegatedBy);
                break;
            case 30:
                desc = BinderAppDelegate.getFormattedString(R.string.FR_invite_rejected,
                        actorName, invitees, BinderUtils.getChatDisplayTitle(userBinder), delegatedBy);
                break;
            default:
                break;
            }
            break;
        }
        case 1110: {
            // Names the first affected user and the chat title of the board read at the start of
            // the method.
            desc = BinderAppDelegate.getFormattedString(R.string.FR_Msg_remove_approval, actorName,
                    getFirstEffectUserName(feedObject), BinderUtils.getChatDisplayTitle(userBinder));
        }
            break;

        case 1200: {
            // The signature file must be non-null here, and for status 0 so must the signee.
            // Status 0 gives text only once the signee has submitted; 20 and 40 name the actor; 30
            // names the actor for a self-sign and otherwise shows only the file name; other
            // statuses give "".
            SignatureFile file = feedObject.getFeedSignatureFile();
            String fileName = SignFileUtils.getFileName(feedObject);
            switch (file.getStatus2()) {
            case 0: {
                SignRequest signee = feedObject.getSignee();
                if (signee.isSubmitted()) {
                    desc = BinderAppDelegate.getFormattedString(R.string.signed_a_document_file_name,
                            actorName, fileName);
                }
                break;
            }
            case 20:
                desc = BinderAppDelegate.getFormattedString(R.string.SFM, actorName);
                break;
            case 30:
                if (feedObject.isFeedSelfSign()) {
                    desc = BinderAppDelegate.getFormattedString(R.string.Msg_Sign_Now, actorName);
                } else {
                    desc = BinderAppDelegate.getFormattedString(R.string.Msg_Sign_Completed, fileName);
                }
                break;
            case 40:
                desc = BinderAppDelegate.getFormattedString(
                        R.string.declined_to_sign_a_document_file_name, actorName);
                break;
            default:
                break;
            }
            break;
        }
        case 1201: {
            String fileName = SignFileUtils.getFileName(feedObject);
            desc = BinderAppDelegate.getFormattedString(R.string.deleted, actorName, fileName);
            break;
        }

        case 1220:
            desc = BinderAppDelegate.getFormattedString(R.string.Added_Transaction, actorName);
            break;
        case 1221:
            desc = BinderAppDelegate.getFormattedString(R.string.Last_Feed_Deleted_Transaction,
                    actorName);
            break;
        case 1222:
            // Without a transaction the description stays "". Text is built only when the feed is
            // no longer active or has no steps, from the "text" field of the display status, which
            // optString turns into "" when absent; an active feed with steps yields "".
            Transaction trans = feedObject.getTransaction();
            if (trans == null) {
                break;
            }
            List<Transaction.Step> steps = feedObject.getTransactionSteps();
            boolean isFinished = !feedObject.isActive();
            if (isFinished || steps == null) {
                // Get Current status.
                JSONObject status = feedObject.getDisplayStatus();
                if (status != null) {
                    String transStatus = status.optString("text");
                    desc = BinderAppDelegate.getFormattedString(R.string.Transaction_Updated,
                            transStatus);
                }
            }
            break;
        case 1225:
            // The message comes from getTransactionActionMessage and is quoted as the actor's
            // words, so an unmatched click shows an empty quote.
            desc = BinderAppDelegate.getFormattedString(R.string.xxx_said, actorName,
                    getTransactionActionMessage(feedObject));
            break;
        case 1227:
            desc = BinderAppDelegate.getBrandedString(R.string.Transaction_expired);
            break;

        default:
            desc = BinderAppDelegate.getFormattedString(R.string.undefine_feed_type, type);
            break;
        }

        return desc;
    }

    /**
     * Resolves the name shown for a feed's file. A first page of type 60 returns the link display
     * name, which is still "" unless the feed or pinned type is 200 or 260.
     */
    public static String getFeedFileName(Feed originalFeed) {

        if (originalFeed == null) {
            return "";
        }

        Page page = originalFeed.getFirstPage();
        if (page != null && page.getPageType() == 60) {
            return getPageDisplayName(originalFeed);

        }
        // The file is taken from the feed, then the resource's file, then the first page's file;
        // the first non-null one wins, and if all are null the result is "".
        BinderFile file = originalFeed.getFile();

        Resource resource = originalFeed.getResource();
        if (file == null && resource != null) {
            file = resource.getResourceFile();
        }
        if (file == null && page != null) {
            file = page.getFile();
        }
        if (file == null) {
            return "";
        }
        String name = file.getFileName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // A file with an empty name still gets a label when the first page is a whiteboard (type
        // 0); any other page type gives "".
        Page tmp = originalFeed.getFirstPage();
        if (tmp != null && tmp.getPageType() == 0) {
            return BinderAppDelegate.getBrandedString(R.string.Whiteboard);
        }

        return "";
    }

    /**
     * Returns the comment carried by a comment-type feed, or null.
     */
    public static Message2 getFeedComment(Feed feed) {
        // The feed must be non-null. Only the listed comment-bearing types return a comment, each
        // from its own accessor; every other type returns null, which getFeedDescription treats as
        // no description.
        Message2 comment = null;
        switch (feed.getType()) {
        case 102:
            comment = feed.getComment();
            break;
        case 260:
            comment = feed.getPageComment();
            break;
        case 605:
            comment = feed.getTodoComment();
            break;
        case 630:
        case 632:
        case 635:
        case 636:
        case 637:
            comment = feed.getFlowComment();
            break;
        default:
            break;
        }
        return comment;
    }

    /**
     * True only when currentFeed is a type-1200 feed, equals firstFeed by Feed.equals, and its
     * signature file has status 20; a null currentFeed or a missing signature file gives false.
     */
    public static boolean isFirstSignFeed(Feed firstFeed, Feed currentFeed) {
        boolean isSignFeed = false;
        if (currentFeed != null) {
            isSignFeed = (1200 == currentFeed.getType());
        }

        if (isSignFeed && currentFeed.equals(firstFeed)) {
            SignatureFile file = currentFeed.getFeedSignatureFile();
            if (file != null) {
                return file.getStatus2() == 20;
            }
        }
        return false;
    }

    /**
     * A null feed gives false. Type 1222 is displayable only when the feed reports it needs a
     * transaction step; the other types must appear in the fixed list, so 102 passes while 100,
     * 200 and 900 return false.
     */
    public static boolean isFeedTypeDisplayable(Feed feed) {
        boolean isValid = false;
        if (feed != null) {
            int type = feed.getType();
            if (type == 1222) {
                // Need to check for steps
                isValid = feed.needsTransactionStep();
            } else if (type == 630 || type == 632 || type == 636 || type == 635 || type == 637 || type == 640
                    || type == 642 || type == 641 || type == 646 || type == 645 || type == 647 || type == 622
                    || type == 623 || type == 624 || type == 625 || type == 626 || type == 627 || type == 628
                    || type == 780 || type == 781 || type == 650 || type == 657 || type == 651 || type == 652
                    || type == 656 || type == 660 || type == 667 || type == 661 || type == 662 || type == 666
                    || type == 670 || type == 677 || type == 671 || type == 672 || type == 676 || type == 720
                    || type == 721 || type == 722 || type == 724 || type == 726 || type == 230 || type == 604
                    || type == 608 || type == 609 || type == 602 || type == 605 || type == 606 || type == 607
                    || type == 610 || type == 802 || type == 803 || type == 806 || type == 805 || type == 801
                    || type == 804 || type == 1200 || type == 1202 || type == 1225 || type == 1227 || type == 260
                    || type == 262 || type == 270 || type == 240 || type == 638 || type == 102 || type == 104) {
                isValid = true;
            }
        }

        return isValid;
    }

    public static int getReplyCount(Feed feed) {
        int count = 0;
        if (feed != null) {
            Flow flow = feed.getFlow();
            TodoItem2 todo = feed.getTodo();
            if (flow != null) {
                EntityBase base = flow.getBaseObject();
                if (base instanceof Page) {
                    Page page = feed.getFirstPage();
                    if (page != null) {
                        count = page.getCommentsCount();
                    }
                } else {
                    count = flow.getTotalComments();
                }
            } else if (todo != null) {
                count = todo.getCommentCount();
            }
        }
        return count;
    }

    /**
     * The feed must be non-null; its resource, which may be null, is passed as-is to FileUtils3
     * for the check.
     */
    public static boolean isFeedResourceValid(Feed feed) {
        Resource resource = feed.getResource();
        return FileUtils3.isSupportedResource(resource);
    }

    /**
     * Builds the text for a transaction button click. Only the first step and the first click log
     * are used; a null feed, empty or missing lists, or null entries all return "".
     */
    public static String getTransactionActionMessage(Feed feed) {
        String msg = "";
        if (feed == null) {
            return msg;
        }

        List<Transaction.Step> steps = feed.getTransactionSteps();
        if (steps == null || steps.size() <= 0) {
            return msg;
        }
        Transaction.Step step = steps.get(0);
        if (step == null) {
            return msg;
        }

        List<Transaction.ClickLog> logs = feed.getTransactionStepLogs();
        if (logs == null || logs.size() <= 0) {
            return msg;
        }
        Transaction.ClickLog log = logs.get(0);
        JSONArray actions = step.getActions();
        if (actions == null || log == null) {
            return msg;
        }
        try {
            for (int i = 0; i < actions.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object; the
                // catch below then ends the loop and msg is still "".
                JSONObject obj = actions.getJSONObject(i);
                if (obj == null) {
                    continue;
                }

                // find the action the click log refers to
                if (org.apache.commons.lang3.StringUtils.equals(log.getClickButtonId(), obj.optString("id"))) {
                    // A non-empty feed_msg on the matched action wins; otherwise the default text
                    // names the actor by first name and the action's "text", or "" when it has
                    // none.
                    String action_msg = obj.optString("feed_msg");
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(action_msg)) {
                        msg = action_msg;
                    } else {
                        msg = BinderAppDelegate.getFormattedString(
                                R.string.Default_Transaction_Button_Clicked,
                                NameUtils.getFirstName(feed.getActor()),
                                obj.optString("text", ""));
                    }
                    // Stops at the first matching action, so a duplicate id later in the array is
                    // never used.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

}
