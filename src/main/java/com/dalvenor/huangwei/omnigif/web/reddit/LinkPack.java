/*
 * Pairs a kind string with one Link; both stay null until assigned.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class LinkPack {
    public String kind;
    public Link data;
}
