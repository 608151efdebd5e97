/*
 * Pairs a kind string with one Link's data.
 */
package com.zalvatro.omnigif.web.reddit;

public class LinkPack {
    public String kind;
    public Link data;
}
