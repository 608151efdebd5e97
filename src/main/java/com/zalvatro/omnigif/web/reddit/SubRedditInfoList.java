/*
 * Plain data holder for one page of community entries, with before/after paging strings.
 */
package com.zalvatro.omnigif.web.reddit;

public class SubRedditInfoList {

    public String id;
    public String name;
    public String before;
    public String after;
    public String modhash;
    public SubRedditInfoPack[] children;
}
