/*
 * Wraps a page of community results; getNumOfSubReddits returns 0 when data or children is null,
 * but getSubReddit and getListAfterVal read through data without checks.
 */
package com.zalvatro.omnigif.web.reddit;

public class SubRedditSearchResult {
    String kind;
    SubRedditInfoList data;

    public String getListAfterVal() {
        return data.after;
    }

    public int getNumOfSubReddits() {
        return (data != null && data.children != null) ? data.children.length : 0;
    }

    public SubRedditInfo getSubReddit(int item_id) {
        return data.children[item_id].data;
    }
}
