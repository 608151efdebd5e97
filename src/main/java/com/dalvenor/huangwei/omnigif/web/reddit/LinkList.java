/*
 * Holds an array of LinkPack entries plus string fields, all null until assigned.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class LinkList {
    public String modhash;
    public LinkPack[] children;
    public String after;
    public String before;
    public String id;
    public String name;
}
