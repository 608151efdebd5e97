/*
 * Pairs a kind string with one community's info.
 */
package com.zalvatro.omnigif.web.reddit;

public class SubRedditInfoPack {
    public String kind;
    public SubRedditInfo data;
}
