/*
 * Plain data holder for one page of link entries, with before/after paging strings.
 */
package com.zalvatro.omnigif.web.reddit;

public class LinkList {
    public String id;
    public String name;
    public String before;
    public String after;
    public String modhash;
    public LinkPack[] children;
}
