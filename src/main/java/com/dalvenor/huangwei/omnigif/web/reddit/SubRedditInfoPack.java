/*
 * Pairs a kind string with one SubRedditInfo; both stay null until assigned.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class SubRedditInfoPack {
    public String kind;
    public SubRedditInfo data;
}
