/*
 * Plain data holder for one link; every String field defaults to "" so an unset value reads as
 * empty, not null.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class Link {
    public String id = "";
    public String title = "";
    public String url = "";
    public String thumbnail = "";
    public String author = "";
    public int score;
    public int num_comments;
    public long created_utc;
    public boolean over_18;
    public String domain = "";
    public boolean stickied;
}
