/*
 * Plain data holder for one community's id, names, description, subscriber count and adult flag.
 */
package com.zalvatro.omnigif.web.reddit;

public class SubRedditInfo {

    public String id;
    public String subreddit_type;
    public long subscribers;
    public String display_name;
    public String url;
    public String title;
    public String public_description;
    public long created_utc;
    public boolean over18;
}
