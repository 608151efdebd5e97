/*
 * Wraps a Reddit link as a WebGif, keeping the whole link and its domain beside the fields the
 * base constructor sets.
 */
package com.dalvenor.huangwei.omnigif.web;

import com.dalvenor.huangwei.omnigif.web.reddit.Link;

public class RedditWebGif extends WebGif
{
    public int thumbnailRes;
    public String Domain;
    public Link RedditLinkInfo;

    public RedditWebGif(String url, String shortDesc, String thumbUrl, String uniqueId, Link redditLinkInfo)
    {
        super(url, shortDesc, thumbUrl, uniqueId);
        redditLinkInfo.title = Title;
        Domain = redditLinkInfo.domain;
        RedditLinkInfo = redditLinkInfo;
    }

}
