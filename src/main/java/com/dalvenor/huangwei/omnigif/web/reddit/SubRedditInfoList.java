/*
 * Holds an array of SubRedditInfoPack entries plus string fields, all null until assigned.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class SubRedditInfoList {
    public String modhash;
    public SubRedditInfoPack[] children;
    public String after;
    public String before;
    public String id;
    public String name;
}
