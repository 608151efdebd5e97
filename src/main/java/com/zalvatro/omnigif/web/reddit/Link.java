package com.zalvatro.omnigif.web.reddit;

/**
 * One post from a Reddit listing; string fields start empty rather than null.
 */
public class Link {

    public String id = "";                  // Unique id
    public String title = "";               // Reddit title
    public String url = "";                 // Reddit URL
    public String thumbnail = "";           // Reddit thumbnail URI
    public String author = "";              // Reddit username of the author
    public long created_utc;                // Reddit UTC time of creation
    public int num_comments;                // Reddit number of comments
    public boolean stickied;                // Is this stickied
    public boolean over_18;                 // Is this nsfw
    public String domain = "";              // Source domain of reddit URL
    public int score;                       // Reddit score
    /**
     * Stays null unless media data is set.
     */
    public Media media;                     // Reddit media data
}
