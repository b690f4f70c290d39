/*
 * Wraps a Feed for list display and, once in the constructor, maps the feed's type (for some types
 * also its subtype, first page, resource, comment or flow) to an integer view type kept in
 * viewType. The same pass sets flagged for some file feeds, which isPendingRetry combines with
 * whether the feed is still local, and that result in turn feeds canView. Other methods answer
 * questions about the feed's resource, comment and flow, cache a comment widget and hold an
 * optional vCard. Equality and hash code come from the wrapped feed alone.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.binder.ui.base.CommentItemState;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.FileUtils2;

import ezvcard.VCard;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DecoratedFeed {

    /**
     * May be null; most queries guard for that, but the resource methods, canView, isStatusActive,
     * equals and hashCode read it directly and assume a non-null feed.
     */
    private Feed feed;
    private int position = -1;
    /**
     * Chosen by initViewType and left at -1 when the feed is null or its type reaches the default
     * branch without being a meet feed; being public, wrapFeedWithType overwrites it directly.
     */
    public int viewType;
    private Object data = null;
    /**
     * Set only by initViewType for certain file feeds and never cleared; isPendingRetry is its
     * only reader.
     */
    private boolean flagged = false;
    /**
     * Only an item whose view type is 10 can hold true here; see setShowing.
     */
    private boolean showing = false;
    private VCard vCard;
    /**
     * Built lazily by getCommentWidget and dropped again when the feed's comment has no media.
     */
    private CommentItemState cachedCommentWidget;

    /**
     * viewType and flagged are computed here from the feed as it is now; later changes to the feed
     * do not recompute them.
     */
    public DecoratedFeed(Feed mFeed) {
        this.feed = mFeed;
        initViewType();
    }

    public Feed getFeed() {
        return feed;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * should not show this feed?
     *
     * @return Returns true if this feed should not show
     */
    public boolean isHidden() {
        // A null feed is never hidden.
        return feed != null && feed.isActorMyself();
    }

    /**
     * Reset to -1 first, so a null feed or an unmatched type keeps that value.
     */
    private void initViewType() {
        viewType = -1;
        if (feed != null) {
            int feedType = feed.getType();
            switch (feedType) {
                case 100:
                    // Type 100 depends on a feature flag: view type 14 when enabled, 3 otherwise.
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_beginning)) {
                        viewType = 14;
                    } else {
                        viewType = 3;
                    }
                    break;
                case 101:
                case 104:
                case 250:
                case 270:
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                case 603:
                case 628:
                case 701:
                case 703:
                case 742:
                case 1201:
                case 1202:
                case 1221:
                    // All these types share view type 3, the same value that several conditional
                    // branches below fall back to.
                    viewType = 3;
                    break;
                // Checked in order: a flow reply wins with 24 even if its comment has media, a
                // comment with media gives 0, and anything else gives 1, which isPlainType tests
                // for.
                case 102:
                    if (isFlowReply()) {
                        viewType = 24;
                    } else if (hasValidComment()) {
                        viewType = 0;
                    } else {
                        viewType = 1;
                    }
                    break;
                case 200:
                case 201:
                    // Subtype 6 is routed to 3 before the first page or resource is looked at, so
                    // flagged stays false for it.
                    if ((feedType == 200 || feedType == 201) && FeedHelper.getFeedSubtype(feed) == 6) {
                        viewType = 3;
                        break;
                    }
                    Page page = feed.getFirstPage();
                    // Each later test runs only when the earlier ones fail: annotatable page, then
                    // unsupported non-folder resource, then page kind 60, then kind 20, then the
                    // default 8.
                    if (page != null && page.isAnnotatable()) {
                        viewType = 5;
                        flagged = true;
                    } else if (isUnsupportedResource() && !isFolderResource()) {
                        if (FeedHelper.isFeedResourceValid(feed)) {
                            viewType = 28;
                            flagged = true;
                        } else {
                            viewType = 8;
                            flagged = true;
                        }
                    } else if (isFirstPageKind60(feed)) {
                        viewType = 7;
                    } else if (isFirstPageKind20(feed)) {
                        viewType = 12;
                    } else {
                        // Example: a type 200 feed whose non-annotatable first page has type 10
                        // and which has no resource fails kinds 60 and 20, so it gets 8 with
                        // flagged true; with a page of another type and no resource, flagged stays
                        // false.
                        viewType = 8;
                        if (page != null && (page.getPageType() == 10 || page.getPageType() == 50)) {
                            flagged = true;
                        } else if (feed.getResource() != null) {
                            flagged = true;
                        }
                    }
                    break;
                case 230:
                    viewType = 6;
                    break;
                case 240:
                    viewType = 26;
                    break;
                case 260:
                    // Position comments map to 15, their replies to 24 (the same value as flow
                    // replies), and other type 260 feeds to 2.
                    if (feed.isPositionComment())
                        viewType = 15;
                    else if (feed.isPositionCommentReply()) {
                        viewType = 24;
                    } else {
                        viewType = 2;
                    }
                    break;
                case 271:
                case 272:
                case 610:
                case 623:
                case 700:
                case 702:
                    viewType = 18;
                    break;
                case 300:
                    viewType = 10;
                    break;
                case 600:
                case 601:
                case 602:
                case 604:
                case 608:
                case 609:
                    viewType = 11;
                    break;
                case 605:
                    viewType = 25;
                    break;
                case 606:
                    if (feed.isTodoAttachmentDeleted()) {
                        viewType = 3;
                    } else {
                        viewType = 25;
                    }
                    break;
                case 624:
                case 625:
                case 626:
                case 627:
                case 650:
                case 651:
                case 652:
                case 656:
                case 657:
                case 740:
                case 780:
                case 781:
                    viewType = 27;
                    break;
                case 630:
                case 632:
                case 635:
                case 636:
                case 637:
                case 640:
                case 641:
                case 642:
                case 645:
                case 646:
                case 647:
                case 720:
                case 721:
                case 722:
                case 724:
                case 726:
                    viewType = 24;
                    break;
                case 805:
                    viewType = 3;
                    break;
                case 900:
                    viewType = 17;
                    break;
                case 1000:
                case 1010:
                    viewType = 19;
                    break;
                case 1100:
                    viewType = 20;
                    break;
                case 1110:
                    viewType = 21;
                    break;
                case 1200:
                    SignatureFile file = feed.getFeedSignatureFile();
                    // A signature file with status 30 shows as 3 to a viewer without signature
                    // access; a missing file or any other status gives 22.
                    if (file != null && file.getStatus() == 30 && !feed.hasSignatureAccess()) {
                        viewType = 3;
                    } else {
                        viewType = 22;
                    }
                    break;
                case 1210:
                case 1211:
                    viewType = 23;
                    break;
                case 1220:
                    viewType = 29;
                    break;
                case 1222:
                case 1225:
                case 1227:
                    viewType = 31;
                    break;

                default:
                    // Types without a case land here: only meet feeds get a view type, 30 for a
                    // missed call (isMissedCall also requires type 803) and 9 otherwise, while
                    // every other feed keeps -1.
                    if (feed.isMeetFeed()) {
                        if (isMissedCall(feed)) {
                            viewType = 30;
                        } else {
                            viewType = 9;
                        }
                    }
                    break;
            }
        }
    }

    private boolean isFirstPageKind60(Feed feed) {
        return getFirstPageKind(feed) == 60;
    }

    private boolean isFirstPageKind20(Feed feed) {
        return getFirstPageKind(feed) == 20;
    }

    /**
     * Stays 1 when the feed is null, its type is neither 200 nor 240, or it has no first page.
     */
    private int getFirstPageKind(Feed feed) {
        int kind = 1;
        if (feed != null &&
                (200 == feed.getType() || 240 == feed.getType())) {
            Page page = feed.getFirstPage();
            if (page != null) {
                kind = page.getPageType();
            }
        }
        return kind;
    }

    public Object getData() {
        return data;
    }

    /**
     * Only an item with view type 10 keeps the argument; every other item is forced to false.
     */
    public void setShowing(boolean showing) {
        if (viewType == 10) {
            this.showing = showing;
        } else {
            this.showing = false;
        }
    }

    /**
     * A feed without a resource is not unsupported. With a resource, an empty display name leaves
     * extension null and counts as unsupported; otherwise the lowercased extension must pass
     * FileUtils2.isSupportedExtension. Needs a non-null feed.
     */
    public boolean isUnsupportedResource() {
        Resource res = feed.getResource();
        if (res != null) {
            String extension = null;
            String resName = res.getDisplayName();
            if (!TextUtils.isEmpty(resName)) {
                extension = FileUtils2.getExtension(resName).toLowerCase();
            }

            if (extension == null || !FileUtils2.isSupportedExtension(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by initViewType for type 102; a null feed or a comment without media gives false.
     */
    private boolean hasValidComment() {
        if (feed != null) {
            Message2 comment = feed.getComment();
            return (comment != null && comment.hasMedia());

        }
        return false;
    }

    private boolean isFlowReply() {
        if (feed != null) {
            return feed.isFlowReply();
        }
        return false;
    }

    public boolean isPlainType() {
        return viewType == 1;
    }

    /**
     * A null feed is not local, so isPendingRetry is false for it.
     */
    private boolean isLocalFeed() {
        return feed != null && !feed.isServerFeed();
    }

    /**
     * Returns 0 when there is no feed.
     */
    public int getFeedType() {
        if (feed == null) {
            return 0;
        }
        return feed.getType();
    }

    /**
     * A null feed counts as a system feed, alongside types 603, 742 and 628.
     */
    public boolean isSystemFeed() {
        return (feed == null) || feed.getType() == 603 || feed.getType() == 742
                || feed.getType() == 628;
    }

    public static DecoratedFeed wrapFeed(Feed f) {
        return new DecoratedFeed(f);
    }

    /**
     * The constructor still computes a view type and flagged first; only viewType is replaced
     * afterwards, so flagged keeps the value from the computed path.
     */
    public static DecoratedFeed wrapFeedWithType(Feed f, int type) {
        DecoratedFeed e = new DecoratedFeed(f);
        e.viewType = type;
        return e;
    }

    /**
     * A null list gives an empty list; every element, including a null one, is wrapped.
     */
    public static List<DecoratedFeed> wrapFeeds(List<Feed> list) {
        List<DecoratedFeed> newList = new ArrayList<>();
        if (list != null) {
            for (Feed m : list) {
                newList.add(wrapFeed(m));
            }
        }
        return newList;
    }

    /**
     * True only when the resource exists and its item id is non-empty; an empty or null id counts
     * as having no resource.
     */
    public boolean hasValidResource() {
        Resource r = getFeed().getResource();
        return !(r == null || (r != null && StringUtils.isEmpty(r.getItemId())));
    }

    private boolean isPreviewable() {
        return isLinkResource() || isFolderResource() || isArchiveResource();
    }

    private boolean isLinkResource() {
        return hasValidResource() && getFeed().getResource().getStatus() == 40;
    }

    /**
     * A feed without a valid resource counts as a folder, as does a resource with status 30.
     */
    private boolean isFolderResource() {
        return !hasValidResource() || getFeed().getResource().getStatus() == 30;
    }

    /**
     * Without a valid resource this returns true. With one, it is false only when the display name
     * contains no ".zip" in any letter case and the status is not 50.
     */
    private boolean isArchiveResource() {
        if (hasValidResource()) {
            String resName = getFeed().getResource().getDisplayName();
            if (resName.toLowerCase().indexOf(".zip") == -1 && getFeed().getResource().getStatus() != 50) {
                return false;
            }
        }
        return true;
    }

    /**
     * Server feeds can always be viewed. For a local feed with a valid resource the answer is
     * isPreviewable; without one, isAccessible reduces to not pending retry, because its status
     * check is reached only with a valid resource.
     */
    public boolean canView() {
        if (getFeed().isServerFeed()) {
            return true;
        }
        return hasValidResource() ? isPreviewable() : isAccessible();
    }

    private boolean isAccessible() {
        if (!hasValidResource()) {
            return !isPendingRetry();
        }

        int resourceStatus = getFeed().getResource().getStatus();
        return resourceStatus == 10
                || resourceStatus == 20
                || resourceStatus == 30
                || resourceStatus == 40;
    }

    /**
     * True only for a feed that initViewType marked flagged and that is not a server feed; false
     * for a null feed.
     */
    public boolean isPendingRetry() {
        return flagged && isLocalFeed();
    }

    /**
     * Looks the comment up through FeedHelper rather than feed.getComment. The widget is built on
     * the first call that finds a comment with media and reused after that; a call that finds none
     * clears the cache, so the next media comment gets a new widget.
     */
    public CommentItemState getCommentWidget() {
        Message2 cw = FeedHelper.getFeedComment(getFeed());
        if (cw != null && cw.hasMedia()) {
            if (cachedCommentWidget == null) {
                cachedCommentWidget = CommentItemState.newInstance(cw);
            }
        } else {
            cachedCommentWidget = null;
        }
        return cachedCommentWidget;
    }

    /**
     * True when a flow stands behind the feed, so the row can open it.
     */
    public boolean isFlowAvailable() {
        return feed != null && feed.getFlow() != null;
    }

    /**
     * True when the flow behind the feed has been deleted.
     */
    public boolean isDeleted() {
        return feed != null && feed.getFlow() != null && feed.getFlow().isDeleted();
    }

    /**
     * Chat scope shows the comment feeds (type 102), the messages people write in the chat.
     */
    public boolean isChatFeed() {
        return feed != null && feed.getType() == 102;
    }

    /**
     * Only resource statuses 20 and 10 count; a missing resource gives false. Needs a non-null
     * feed.
     */
    public boolean isStatusActive() {
        Resource r = getFeed().getResource();
        if (r != null) {
            int status = getFeed().getResource().getStatus();
            if (status == 20 || status == 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two wrappers are equal when their feeds are equal, whatever their view types or flags; this
     * method and hashCode both need a non-null feed on this side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DecoratedFeed that = (DecoratedFeed) o;
        return feed.equals(that.feed);
    }

    @Override
    public int hashCode() {
        return feed.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("DecoratedFeed{");
        sb.append("mFeed=").append(feed);
        sb.append(", mType=").append(viewType);
        sb.append('}');
        return sb.toString();
    }

    public VCard getVCard() {
        return vCard;
    }

    public void setVCard(VCard vcard) {
        vCard = vcard;
    }

    /**
     * Static so it can test a bare Feed; the feed must be non-null. The scan stops at the first
     * matching member, and a missing meet, binder or member list gives false.
     */
    public static boolean isMissedCall(Feed feed) {
        boolean isMissedCall = false;
        // Missed call means a meet feed of type 803 with an actor other than myself, where my own
        // membership without view-only access has status 10.
        if (feed.isMeetFeed() && !feed.isActorMyself() && feed.getType() == 803) {
            Board meet = feed.getMeet();
            if (meet != null) {
                ThumbnailItem binder = meet.getBinder();
                if (binder != null) {
                    List<Member> members = binder.getAllMembers();
                    if (members != null) {
                        for (Member member : members) {
                            if (member.isMyself() && !member.isViewAccess()) {
                                if (member.getStatus() == 10) {
                                    isMissedCall = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return isMissedCall;
    }

}
