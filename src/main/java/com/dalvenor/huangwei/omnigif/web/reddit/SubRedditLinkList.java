/*
 * Wraps a LinkList and gives indexed access to its links, plus its after value.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class SubRedditLinkList {
    String kind;
    LinkList data;

    /**
     * Index must be in 0 to getNumOfLinks() minus 1; data and children are not null-checked here.
     */
    public Link getLink(int index){
        return data.children[index].data;
    }

    public String getListAfterVal(){
        return data.after;
    }

    /**
     * Returns 0 when either data or its children array is missing, so callers can check this
     * before calling getLink.
     */
    public int getNumOfLinks(){
        return (data==null)?0:((data.children==null) ? 0 : data.children.length);
    }
}
