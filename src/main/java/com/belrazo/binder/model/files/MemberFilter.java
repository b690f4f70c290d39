package com.belrazo.binder.model.files;

import com.belrazo.binder.model.entity.Member;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to filter the member
 */
public class MemberFilter {
    /**
     * filter to return the binder members whose type is not 100
     *
     * @param binderMembers binder member
     * @return the remaining binder members
     */
    public static List<Member> filterNormalMembers(List<Member> binderMembers) {
        // Builds a new list and leaves the input unchanged. Members of type 100 are dropped and
        // the others keep their order. A null list throws NullPointerException.
        List<Member> normalMembers = new ArrayList<>();
        for (final Member binderMember : binderMembers) {
            int type = binderMember.getType();
            if (type != 100) {
                normalMembers.add(binderMember);
            }
        }
        return normalMembers;
    }
}
