/*
 * Wraps a page of links; getNumOfLinks returns 0 when data or children is null, but getLink and
 * getListAfterVal read through data without checks.
 */
package com.zalvatro.omnigif.web.reddit;

public class SubRedditLinkList {
    String kind;
    LinkList data;

    public Link getLink(int link_id) {
        return data.children[link_id].data;
    }

    public String getListAfterVal() { return data.after; }

    public int getNumOfLinks() {
        return (data != null && data.children != null) ? data.children.length : 0;
    }
}
