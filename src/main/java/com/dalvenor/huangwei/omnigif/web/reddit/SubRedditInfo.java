/*
 * Plain data holder describing one subreddit; strings start null, numbers zero and flags false.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class SubRedditInfo {
    public String id;
    public String display_name;
    public String title;
    public String public_description;
    public String url;
    public String subreddit_type;
    public long created_utc;
    public long subscribers;
    public boolean over18;
}
