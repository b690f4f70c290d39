/*
 * Converts a board's binder data into SDK model objects: the last feed's actor, all members and
 * the category, each wrapped in an SDK implementation class.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.sdk.chat.impl.CategoryImpl;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A mapper between User binder and Chat
 */
public class DataMapper {
    private static final String logTag = DataMapper.class.getSimpleName();


    /**
     * Returns null when the binder has no last feed or that feed has no actor; userBinder itself
     * must not be null.
     */
    public static User getLastFeedMember(Board userBinder) {
        Feed feed = userBinder.getBinder().getLastFeed();
        if (feed != null) {
            Member member = feed.getActor();
            if (member != null) {
                return new UserImpl(member);
            }
        }
        return null;
    }

    /**
     * Gives the same result as getMembersFromUserBinder; no ordering or filtering by update time
     * is applied here.
     */
    public static List<User> getLatestUpdatedMembers(Board userBinder) {
        return getMembersFromUserBinder(userBinder);
    }

    public static List<User> getMembersFromUserBinder(Board userBinder) {
        List<User> users = new ArrayList<>();
        ThumbnailItem innerBinder = userBinder.getBinder();
        List<Member> members = innerBinder.getAllMembers();
        // Null members are skipped, so the result may be shorter than getAllMembers, and it is an
        // empty list rather than null when there are no members.
        for (Member member : members) {
            if (member != null) {
                users.add(new UserImpl(member));
            }
        }
        return users;
    }

    public static Category getCategory(Board userBinder) {
        BoardCategory boardCategory = userBinder.getCategory();
        // A board with no category maps to null rather than to an empty category.
        if (boardCategory == null) {
            return null;
        }
        return new CategoryImpl(boardCategory);
    }
}
