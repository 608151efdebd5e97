/*
 * Holds optional video details for a link.
 */
package com.zalvatro.omnigif.web.reddit;

public class Media {
    public RedditVideo reddit_video;
}
