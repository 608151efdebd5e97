/*
 * Plain data holder for a video's URLs, duration, size, GIF flag and transcoding status.
 */
package com.zalvatro.omnigif.web.reddit;

public class RedditVideo {
    public String fallback_url = "";
    public boolean is_gif;
    public String scrubber_media_url = "";
    public String dash_url = "";
    public int duration;
    public String hls_url = "";
    public int height;
    public int width;
    public String transcoding_status = "";
}
