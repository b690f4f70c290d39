// Stand-in for the old Tencent lbssearch API (not served): place suggestion request.
package com.tencent.lbssearch.object.param;

public class SuggestionParam {
    private String keyword;

    public SuggestionParam keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }
}
